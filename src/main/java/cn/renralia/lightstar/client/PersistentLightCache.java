/*
 * Keeps per-section light data across rebuilds in an LRU map keyed by section origin, bounded to
 * 64 MiB of estimated size. Each entry records the world id and the revision array it was built
 * from; find returns it only when both still match and otherwise evicts it. store replaces or
 * inserts entries and evicts oldest first to stay under the limit. All access is synchronized on
 * the class.
 */
package cn.renralia.lightstar.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

public final class PersistentLightCache
{
    public static final long MAX_RETAINED_BYTES = 64L << 20;

    private static final int ENTRY_OVERHEAD_BYTES = 256;
    private static final Long2ObjectLinkedOpenHashMap<Entry> ENTRIES =
        new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Weak keys let an unloaded level be collected; its id is never reissued because the counter
     * only advances.
     */
    private static final WeakHashMap<ClientLevel, Long> WORLD_IDS = new WeakHashMap<>();

    private static long retainedBytes;
    private static long nextWorldId = 1L;
    private static long nextSectionRevision = 1L;

    private PersistentLightCache() {}

    public static synchronized long worldId(final ClientLevel world)
    {
        final Long existing = WORLD_IDS.get(world);
        if(existing != null)
            return existing;

        final long id = nextNonZeroWorldId();
        WORLD_IDS.put(world, id);
        return id;
    }

    public static synchronized long nextSectionRevision()
    {
        // Revision 0 is skipped once the counter wraps.
        long revision = nextSectionRevision++;
        if(revision == 0L)
            revision = nextSectionRevision++;
        return revision;
    }

    public static synchronized Entry find(final long worldId, final long origin,
        final long[] revisions)
    {
        // A lookup counts as use and moves the entry to the most-recent end even when it is about
        // to be dropped.
        final Entry entry = ENTRIES.getAndMoveToLast(origin);
        if(entry == null)
            return null;
        if(entry.worldId == worldId && entry.matches(revisions))
            return entry;

        ENTRIES.remove(origin);
        retainedBytes -= entry.weight;
        return null;
    }

    public static synchronized void store(final long worldId, final long origin,
        final long[] revisions, final short[] indices, final int[] values)
    {
        if(indices.length != values.length || indices.length == 0)
            return;

        final Entry previous = ENTRIES.get(origin);
        // An equally valid previous entry with at least as many indices is kept and only
        // refreshed, so a smaller store cannot shrink cached data.
        if(previous != null && previous.worldId == worldId && previous.matches(revisions)
            && previous.indices.length >= indices.length)
        {
            ENTRIES.getAndMoveToLast(origin);
            return;
        }

        final Entry entry = new Entry(worldId, revisions, indices, values);
        // An entry too large for the whole budget is discarded without disturbing the others.
        if(entry.weight > MAX_RETAINED_BYTES)
            return;

        if(previous != null)
        {
            ENTRIES.remove(origin);
            retainedBytes -= previous.weight;
        }

        // Evicts from the least-recently-used end until the new entry fits.
        while(!ENTRIES.isEmpty() && retainedBytes + entry.weight > MAX_RETAINED_BYTES)
            retainedBytes -= ENTRIES.removeFirst().weight;

        ENTRIES.putAndMoveToLast(origin, entry);
        retainedBytes += entry.weight;
    }

    public static synchronized void clear()
    {
        ENTRIES.clear();
        retainedBytes = 0L;
    }

    public static synchronized long retainedBytes()
    {
        return retainedBytes;
    }

    public static synchronized int entryCount()
    {
        return ENTRIES.size();
    }

    private static long nextNonZeroWorldId()
    {
        long id = nextWorldId++;
        if(id == 0L)
            id = nextWorldId++;
        return id;
    }

    public static final class Entry
    {
        private final long worldId;
        private final long[] revisions;
        private final short[] indices;
        private final int[] values;
        private final long weight;

        private Entry(final long worldId, final long[] revisions, final short[] indices,
            final int[] values)
        {
            this.worldId = worldId;
            this.revisions = revisions;
            this.indices = indices;
            this.values = values;
            // A size estimate, not a measured one; e.g. 4 revisions and 100 indices and values
            // give 256 + 32 + 200 + 400 = 888 bytes. The arrays are held as given, not copied.
            this.weight = ENTRY_OVERHEAD_BYTES
                + revisions.length * 8L
                + indices.length * 2L
                + values.length * 4L;
        }

        private boolean matches(final long[] otherRevisions)
        {
            if(this.revisions.length != otherRevisions.length)
                return false;
            for(int i = 0; i < this.revisions.length; i++)
                if(this.revisions[i] != otherRevisions[i])
                    return false;
            return true;
        }

        public int size()
        {
            return this.indices.length;
        }

        public int index(final int entryIndex)
        {
            // Indices are read unsigned, giving 0..65535.
            return this.indices[entryIndex] & 0xFFFF;
        }

        public int value(final int entryIndex)
        {
            return this.values[entryIndex];
        }
    }
}
