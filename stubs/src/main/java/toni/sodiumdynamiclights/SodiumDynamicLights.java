// Replacement for Sodium Dynamic Lights (small working replacement): holds the light sources and
// computes the dynamic light level of a block and the lightmap it raises.
package toni.sodiumdynamiclights;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;

public class SodiumDynamicLights
{
    private static final SodiumDynamicLights INSTANCE = new SodiumDynamicLights();

    public final DynamicLightsConfig config = new DynamicLightsConfig();
    private final Set<DynamicLightSource> dynamicLightSources = new HashSet<>();
    private final ReentrantReadWriteLock lightSourcesLock = new ReentrantReadWriteLock();
    private long lastUpdate;

    public static SodiumDynamicLights get()
    {
        return INSTANCE;
    }

    /** Called every frame: while dynamic lights are on it stamps lastUpdate; these sources stand still, so nothing else changes. */
    public void updateAll(final LevelRenderer renderer)
    {
        if(this.config.getDynamicLightsMode().isEnabled())
            this.lastUpdate = System.currentTimeMillis();
    }

    public double getDynamicLightLevel(final BlockPos pos)
    {
        double level = 0.0D;
        final Lock lock = this.lightSourcesLock.readLock();
        lock.lock();
        try
        {
            for(final DynamicLightSource source : this.dynamicLightSources)
                level = maxDynamicLightLevel(pos, source, level);
        }
        finally
        {
            lock.unlock();
        }
        return level;
    }

    /** A source lights a block with its luminance less the distance between them, if that beats the level so far. */
    public static double maxDynamicLightLevel(final BlockPos pos, final DynamicLightSource source, final double currentLightLevel)
    {
        final BlockPos at = source.position();
        final double dx = pos.m_123341_() - at.m_123341_();
        final double dy = pos.m_123342_() - at.m_123342_();
        final double dz = pos.m_123343_() - at.m_123343_();
        return Math.max(currentLightLevel, source.luminance() - Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    /** Raises the block part of the lightmap to the dynamic level, never lowers it. */
    public int getLightmapWithDynamicLight(final double dynamicLightLevel, final int lightmap)
    {
        if(dynamicLightLevel <= LightTexture.m_109883_(lightmap))
            return lightmap;
        return lightmap & ~0xFFFFF | (int)(dynamicLightLevel * 16.0D) & 0xFFFFF;
    }

    public void addLightSource(final DynamicLightSource source)
    {
        this.changeSources(() -> this.dynamicLightSources.add(source));
    }

    public void removeLightSource(final DynamicLightSource source)
    {
        this.changeSources(() -> this.dynamicLightSources.remove(source));
    }

    public void clearLightSources()
    {
        this.changeSources(this.dynamicLightSources::clear);
    }

    public void removeLightSources(final Predicate<DynamicLightSource> filter)
    {
        this.changeSources(() -> this.dynamicLightSources.removeIf(filter));
    }

    private void changeSources(final Runnable change)
    {
        final Lock lock = this.lightSourcesLock.writeLock();
        lock.lock();
        try
        {
            change.run();
        }
        finally
        {
            lock.unlock();
        }
    }
}
