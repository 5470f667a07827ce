package cn.renralia.lightstar.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class EmbeddiumDynamicLightRegistryTest
{
    @Test
    void unbindingAStaleStateLeavesTheNewerOneBound()
    {
        final EmbeddiumDynamicLightState stale = new EmbeddiumDynamicLightState();
        final EmbeddiumDynamicLightState newer = new EmbeddiumDynamicLightState();
        EmbeddiumDynamicLightRegistry.bind(stale);
        EmbeddiumDynamicLightRegistry.bind(newer);
        EmbeddiumDynamicLightRegistry.unbind(stale);
        assertSame(newer, EmbeddiumDynamicLightRegistry.active());
        EmbeddiumDynamicLightRegistry.unbind(newer);
        assertNull(EmbeddiumDynamicLightRegistry.active());
    }

    @Test
    void clearEndsInProgressBuilds()
    {
        final EmbeddiumDynamicLightState state = new EmbeddiumDynamicLightState();
        state.beginBuild(1, new Object[0]);
        EmbeddiumDynamicLightRegistry.bind(state);
        EmbeddiumDynamicLightRegistry.clear();
        assertNull(state.sourceSnapshot());
        assertNull(EmbeddiumDynamicLightRegistry.active());
    }
}
