/*
 * Holds one thread's dynamic-light build context: the source snapshot and epoch for the current
 * build, a reusable query position, and a value cache. beginBuild must precede queries; beginQuery
 * and finishQuery form a pair, and finishQuery stores only when the immediately preceding
 * beginQuery missed for the same position.
 */
package cn.renralia.lightstar.client;

import net.minecraft.core.BlockPos;

public final class EmbeddiumDynamicLightState
{
    private final DynamicLightValueCache values = new DynamicLightValueCache();
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

    private int sourceEpoch = 1;
    private Object[] sourceSnapshot;
    private long pendingPosition;
    private boolean pendingQuery;
    private boolean computingStaticLight;

    public BlockPos.MutableBlockPos position()
    {
        return this.position;
    }

    /**
     * Resets pending and static-compute flags so nothing left from an unfinished previous build
     * leaks in; cached values from older epochs simply stop matching.
     */
    public void beginBuild(final int sourceEpoch, final Object[] sourceSnapshot)
    {
        this.sourceEpoch = sourceEpoch;
        this.sourceSnapshot = sourceSnapshot;
        this.pendingQuery = false;
        this.computingStaticLight = false;
    }

    public Object[] sourceSnapshot()
    {
        return this.sourceSnapshot;
    }

    /**
     * A null snapshot makes applyBuildLightmap return lightmaps unchanged until the next
     * beginBuild.
     */
    public void endBuild()
    {
        this.sourceSnapshot = null;
        this.pendingQuery = false;
        this.computingStaticLight = false;
    }

    public void beginStaticLightCompute()
    {
        this.computingStaticLight = true;
    }

    public void endStaticLightCompute()
    {
        this.computingStaticLight = false;
    }

    public boolean computingStaticLight()
    {
        return this.computingStaticLight;
    }

    /**
     * Returns the cached level or MISS; on a miss it remembers the position so the matching
     * finishQuery can store the computed value.
     */
    public double beginQuery(final long packedPosition)
    {
        final double cached = this.values.get(this.sourceEpoch, packedPosition);
        this.pendingQuery = cached == DynamicLightValueCache.MISS;
        if(this.pendingQuery)
            this.pendingPosition = packedPosition;
        return cached;
    }

    public void finishQuery(final long packedPosition, final double value)
    {
        // Ignores the call when there was no miss, or the position differs, e.g. another query ran
        // in between.
        if(!this.pendingQuery || this.pendingPosition != packedPosition)
            return;

        this.values.put(this.sourceEpoch, packedPosition, value);
        this.pendingQuery = false;
    }
}
