/*
 * Caches computed dynamic-light levels per packed block position in a 4-way set-associative table
 * tagged with a source epoch. Bumping the epoch makes every older entry miss and lets put treat it
 * as a free way, so nothing is ever cleared explicitly. One extra "recent" slot short-circuits
 * repeated queries for the same position.
 */
package cn.renralia.lightstar.client;

public final class DynamicLightValueCache
{
    static final int WAYS = 4;
    static final int SET_COUNT = 1024;
    static final int CAPACITY = WAYS * SET_COUNT;

    private static final int SET_MASK = SET_COUNT - 1;
    /**
     * Returned by get on a miss; stored values are levels gathered from zero upward, so they are
     * never negative.
     */
    public static final double MISS = -1.0;

    private final long[] positions = new long[CAPACITY];
    private final int[] epochs = new int[CAPACITY];
    private final double[] values = new double[CAPACITY];
    private final byte[] nextVictims = new byte[SET_COUNT];

    /**
     * The last entry read or written, checked before hashing so that back-to-back lookups of one
     * position skip the set scan.
     */
    private long recentPosition;
    private int recentEpoch;
    private double recentValue;

    public double get(final int epoch, final long position)
    {
        if(this.recentEpoch == epoch && this.recentPosition == position)
            return this.recentValue;

        final int base = setBase(position);
        for(int offset = 0; offset < WAYS; offset++)
        {
            final int index = base + offset;
            if(this.epochs[index] != epoch || this.positions[index] != position)
                continue;

            final double result = this.values[index];
            this.recentPosition = position;
            this.recentEpoch = epoch;
            this.recentValue = result;
            return result;
        }

        return MISS;
    }

    public void put(final int epoch, final long position, final double value)
    {
        final int base = setBase(position);
        // Takes the first way that holds this position or whose epoch differs from the current one
        // (stale). Only when all four ways hold other positions of the current epoch does the
        // round-robin victim apply.
        int target = -1;
        for(int offset = 0; offset < WAYS; offset++)
        {
            final int index = base + offset;
            if(this.epochs[index] == epoch && this.positions[index] != position)
                continue;

            target = index;
            break;
        }

        if(target < 0)
        {
            final int set = base / WAYS;
            final int victim = this.nextVictims[set] & (WAYS - 1);
            target = base + victim;
            // The per-set counter cycles 0,1,2,3,0, so a full set evicts its ways in turn rather
            // than always the first.
            this.nextVictims[set] = (byte)((victim + 1) & (WAYS - 1));
        }

        this.positions[target] = position;
        this.values[target] = value;
        this.epochs[target] = epoch;
        this.recentPosition = position;
        this.recentEpoch = epoch;
        this.recentValue = value;
    }

    private static int setBase(final long position)
    {
        long mixed = position;
        // A 64-bit finalizer-style mix spreads neighbouring packed positions across sets; the low
        // 10 bits pick one of 1024 sets, times 4 giving the first way index.
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        return ((int)mixed & SET_MASK) * WAYS;
    }
}
