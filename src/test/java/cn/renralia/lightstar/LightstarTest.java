package cn.renralia.lightstar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightState;
import cn.renralia.lightstar.client.PersistentLightCache;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

class LightstarTest
{
    @Test
    void loggingInAndOutClearDynamicLightStatesAndPersistentLight() throws ReflectiveOperationException
    {
        Class.forName("cn.renralia.lightstar.Lightstar").getConstructor().newInstance();
        for(final Object event : new Object[] {new ClientPlayerNetworkEvent.LoggingIn(), new ClientPlayerNetworkEvent.LoggingOut()})
        {
            final EmbeddiumDynamicLightState state = new EmbeddiumDynamicLightState();
            state.beginBuild(1, new Object[0]);
            EmbeddiumDynamicLightRegistry.bind(state);
            PersistentLightCache.store(1L, 2L, new long[] {3L}, new short[] {4}, new int[] {5});
            MinecraftForge.EVENT_BUS.post(event);
            assertNull(EmbeddiumDynamicLightRegistry.active());
            assertNull(state.sourceSnapshot());
            assertEquals(0, PersistentLightCache.entryCount());
        }
    }
}
