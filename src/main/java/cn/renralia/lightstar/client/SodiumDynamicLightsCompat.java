/*
 * Bridges Sodium Dynamic Lights into chunk builds: it snapshots the active light sources under
 * their read lock, keeps an epoch that invalidates cached per-position levels, and raises a vertex
 * lightmap's block component when a dynamic source is brighter.
 */
package cn.renralia.lightstar.client;

import cn.renralia.lightstar.mixin.sodiumdynamiclights.SodiumDynamicLightsAccess;

import java.util.concurrent.locks.Lock;

import net.minecraft.client.renderer.LightTexture;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

public final class SodiumDynamicLightsCompat
{
    private static volatile int sourceEpoch = 1;

    private SodiumDynamicLightsCompat() {}

    public static int currentSourceEpoch()
    {
        return sourceEpoch;
    }

    public static void advanceSourceEpoch()
    {
        // Epoch 0 is skipped on wrap.
        int next = sourceEpoch + 1;
        if(next == 0)
            next = 1;
        sourceEpoch = next;
    }

    public static Object[] captureSourceSnapshot()
    {
        final var lights = SodiumDynamicLights.get();
        // A null snapshot when dynamic lights are disabled makes applyBuildLightmap return
        // lightmaps unchanged.
        if(!lights.config.getDynamicLightsMode().isEnabled())
            return null;

        final SodiumDynamicLightsAccess access = (SodiumDynamicLightsAccess)lights;
        final Lock lock = access.lightstar$getLightSourcesLock().readLock();
        lock.lock();
        try
        {
            // Copying to an array lets the build iterate sources after the lock is released.
            return access.lightstar$getDynamicLightSources().toArray();
        }
        finally
        {
            lock.unlock();
        }
    }

    public static int applyBuildLightmap(final EmbeddiumDynamicLightState state,
        final int word, final int lightmap)
    {
        final Object[] sourceSnapshot = state.sourceSnapshot();
        // Bit 30 of the word set also leaves the lightmap untouched.
        if(sourceSnapshot == null || ((word >>> 30) & 1) != 0)
            return lightmap;

        final long packedPosition = state.position().m_121878_();
        double dynamicLight = state.beginQuery(packedPosition);
        if(dynamicLight == DynamicLightValueCache.MISS)
        {
            dynamicLight = 0.0D;
            // The level is the running maximum across every source in the snapshot, starting from
            // 0.
            for(final Object source : sourceSnapshot)
                dynamicLight = SodiumDynamicLights.maxDynamicLightLevel(
                    state.position(), (DynamicLightSource)source, dynamicLight);
            state.finishQuery(packedPosition, dynamicLight);
        }

        final int block = LightTexture.m_109883_(lightmap);
        // Only a dynamic level above the block level read by m_109883_ changes anything.
        if(dynamicLight <= block)
            return lightmap;
        // Replaces the low 20 bits with the level in sixteenths, keeping the rest; e.g. 12.5
        // becomes 200.
        return (lightmap & ~0x000FFFFF) | ((int)(dynamicLight * 16.0D) & 0x000FFFFF);
    }
}
