/*
 * Caches light values per packed position in a 4-way, 1024-set table tagged by an owner and a
 * generation combined into one long context. Changing generation invalidates an owner's entries
 * without clearing them. get returns -1 on a miss and records the generation looked up, which a
 * caller can read back through missedGeneration and pass to put.
 */
package cn.renralia.lightstar.client;

public final class LightValueCache
{
    static final int WAYS = 4;
    static final int SET_COUNT = 1024;
    static final int CAPACITY = SET_COUNT * WAYS;

    private static final int SET_MASK = SET_COUNT - 1;

    private final long[] positions = new long[CAPACITY];
    private final long[] contexts = new long[CAPACITY];
    /**
     * Values are stored as bytes and read back with & 0xFF, so 0..255 round-trips; e.g. 200 is
     * stored as -56 and returned as 200.
     */
    private final byte[] values = new byte[CAPACITY];
    private final byte[] nextVictims = new byte[SET_COUNT];

    private long recentPosition;
    private long recentContext;
    private byte recentValue;
    /** The generation of the last lookup that missed, under which its computed value is stored. */
    private int missedGeneration;

    public int get(final int owner, final int generation, final long position)
    {
        final long context = context(owner, generation);
        // Checks the last entry read or written before hashing, so back-to-back lookups of one
        // position and context skip the set scan.
        if(this.recentContext == context && this.recentPosition == position)
            return this.recentValue & 0xFF;

        final int base = setBase(owner, position);
        for(int offset = 0; offset < WAYS; offset++)
        {
            final int index = base + offset;
            if(this.contexts[index] != context || this.positions[index] != position)
                continue;

            final byte cached = this.values[index];
            this.recentPosition = position;
            this.recentValue = cached;
            this.recentContext = context;
            return cached & 0xFF;
        }

        this.missedGeneration = generation;
        return -1;
    }

    public int missedGeneration()
    {
        return this.missedGeneration;
    }

    public void put(final int owner, final int generation, final long position, final int value)
    {
        final long context = context(owner, generation);
        final int base = setBase(owner, position);
        int target = -1;
        for(int offset = 0; offset < WAYS; offset++)
        {
            final int index = base + offset;
            // A way is reused when it already holds this key, or when its context is 0L, which a
            // zero-filled new table has in every way.
            if(this.contexts[index] == context && this.positions[index] == position
                || this.contexts[index] == 0L)
            {
                target = index;
                break;
            }
        }

        // All four ways hold other keys: evict in round-robin order kept per set.
        if(target < 0)
        {
            final int set = base / WAYS;
            final int victim = this.nextVictims[set] & (WAYS - 1);
            target = base + victim;
            this.nextVictims[set] = (byte)((victim + 1) & (WAYS - 1));
        }

        this.positions[target] = position;
        this.values[target] = (byte)value;
        this.contexts[target] = context;
        this.recentPosition = position;
        this.recentValue = (byte)value;
        this.recentContext = context;
    }

    private static long context(final int owner, final int generation)
    {
        // Owner in the high 32 bits, generation in the low, both unsigned; e.g. owner 3,
        // generation 5 gives 0x0000000300000005.
        return (Integer.toUnsignedLong(owner) << 32)
            | Integer.toUnsignedLong(generation);
    }

    private static int setBase(final int owner, final long position)
    {
        // Mixing the owner in with a golden-ratio multiply keeps equal positions of different
        // owners from landing in the same set.
        long mixed = position ^ (Integer.toUnsignedLong(owner) * 0x9e3779b97f4a7c15L);
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        return ((int)mixed & SET_MASK) * WAYS;
    }
}
