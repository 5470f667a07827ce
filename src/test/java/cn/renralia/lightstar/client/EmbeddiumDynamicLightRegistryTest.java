package cn.renralia.lightstar.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.Semaphore;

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
    void aStateStaysBoundAfterTheThreadBeforeItInItsProbeChainDies() throws InterruptedException
    {
        EmbeddiumDynamicLightRegistry.clear();
        final Semaphore bound = new Semaphore(0);
        final Semaphore end = new Semaphore(0);
        Thread earlier;
        // Both threads' probe chains start at the same slot.
        do
        {
            earlier = new Thread(() ->
            {
                EmbeddiumDynamicLightRegistry.bind(new EmbeddiumDynamicLightState());
                bound.release();
                end.acquireUninterruptibly();
            });
        }
        while(EmbeddiumDynamicLightRegistry.index(earlier)
            != EmbeddiumDynamicLightRegistry.index(Thread.currentThread()));
        earlier.start();
        bound.acquire();
        final EmbeddiumDynamicLightState state = new EmbeddiumDynamicLightState();
        EmbeddiumDynamicLightRegistry.bind(state);
        end.release();
        earlier.join();
        assertSame(state, EmbeddiumDynamicLightRegistry.active());
        EmbeddiumDynamicLightRegistry.unbind(state);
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
