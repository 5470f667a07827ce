package cn.renralia.lightstar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PersistentLightCacheTest
{
    private static final long[] REVISIONS = {1L, 2L};

    @BeforeEach
    void clear()
    {
        PersistentLightCache.clear();
    }

    private static void store(final long world, final long origin, final long[] revisions, final int... values)
    {
        PersistentLightCache.store(world, origin, revisions, new short[values.length], values);
    }

    @Test
    void anotherWorldOrAChangedRevisionMissesAndDropsTheEntry()
    {
        store(1L, 10L, REVISIONS, 5);
        assertNull(PersistentLightCache.find(2L, 10L, REVISIONS));
        assertEquals(0, PersistentLightCache.entryCount());

        store(1L, 10L, REVISIONS, 5);
        assertNull(PersistentLightCache.find(1L, 10L, new long[] {1L, 3L}));
        assertEquals(0, PersistentLightCache.entryCount());
        assertEquals(0L, PersistentLightCache.retainedBytes());

        store(1L, 10L, REVISIONS, 5);
        assertEquals(5, PersistentLightCache.find(1L, 10L, REVISIONS.clone()).value(0));
    }

    @Test
    void aSmallerStoreNeverReplacesARicherValidEntry()
    {
        store(1L, 10L, REVISIONS, 5, 6);
        store(1L, 10L, REVISIONS, 7);
        assertEquals(2, PersistentLightCache.find(1L, 10L, REVISIONS).size());

        final long[] changed = {1L, 3L};
        store(1L, 10L, changed, 7);
        assertEquals(7, PersistentLightCache.find(1L, 10L, changed).value(0));
    }

    @Test
    void theBudgetEvictsTheLeastRecentlyUsedAndNeverHoldsAnEntryHeavierThanItself()
    {
        // Each entry weighs a little over 40% of the budget, so two fit and a third evicts one.
        final int length = (int)(PersistentLightCache.MAX_RETAINED_BYTES / 15);
        final short[] indices = new short[length];
        final int[] values = new int[length];
        PersistentLightCache.store(1L, 1L, REVISIONS, indices, values);
        PersistentLightCache.store(1L, 2L, REVISIONS, indices, values);
        PersistentLightCache.find(1L, 1L, REVISIONS);
        PersistentLightCache.store(1L, 3L, REVISIONS, indices, values);
        assertNull(PersistentLightCache.find(1L, 2L, REVISIONS));
        assertNotNull(PersistentLightCache.find(1L, 1L, REVISIONS));
        assertNotNull(PersistentLightCache.find(1L, 3L, REVISIONS));

        final int heavy = (int)(PersistentLightCache.MAX_RETAINED_BYTES / 5);
        PersistentLightCache.store(1L, 4L, REVISIONS, new short[heavy], new int[heavy]);
        assertNull(PersistentLightCache.find(1L, 4L, REVISIONS));
        assertEquals(2, PersistentLightCache.entryCount());
    }
}
