/*
 * Maps threads to dynamic-light build states through a fixed 256-slot open-addressed table keyed
 * by thread identity. bind claims a slot by linear probing from a hash of the thread id; active
 * and unbind probe the same way and stop at an empty slot. Slots of dead threads are reclaimed by
 * bind, so the table needs no explicit release beyond clear.
 */
package cn.renralia.lightstar.client;

public final class EmbeddiumDynamicLightRegistry
{
    private static final int SLOT_COUNT = 256;
    private static final int SLOT_MASK = SLOT_COUNT - 1;
    private static final Slot[] SLOTS = createSlots();

    private EmbeddiumDynamicLightRegistry() {}

    /**
     * If all 256 slots are held by live threads, the loop ends without binding and active keeps
     * returning null for this thread.
     */
    public static void bind(final EmbeddiumDynamicLightState state)
    {
        final var current = Thread.currentThread();
        final int start = index(current);
        for(int offset = 0; offset < SLOT_COUNT; offset++)
        {
            final var slot = SLOTS[(start + offset) & SLOT_MASK];
            final var owner = slot.owner;
            // A thread's own slot is found before any free one, so rebinding replaces the state in
            // place rather than claiming a second slot.
            if(owner == current)
            {
                slot.state = state;
                return;
            }
            if(owner != null && owner.isAlive())
                continue;

            // Two threads may both see the slot free; the lock plus the re-read of owner ensures
            // only one claims it and the other keeps probing.
            synchronized(slot)
            {
                final var reusable = slot.owner;
                if(reusable == null || !reusable.isAlive())
                {
                    slot.state = state;
                    slot.owner = current;
                    return;
                }
            }
        }
    }

    public static EmbeddiumDynamicLightState active()
    {
        final var current = Thread.currentThread();
        final int start = index(current);
        for(int offset = 0; offset < SLOT_COUNT; offset++)
        {
            final var slot = SLOTS[(start + offset) & SLOT_MASK];
            final var owner = slot.owner;
            if(owner == current)
                return slot.state;
            // A free slot ends the chain, because bind would have claimed it before probing
            // further. A dead one does not, as a later slot may have been claimed while it lived.
            if(owner == null)
                return null;
        }

        return null;
    }

    /**
     * The state is cleared only when it is the one passed in, so an unbind for a state replaced by
     * a later bind leaves the newer one in place; the slot stays owned by the thread.
     */
    public static void unbind(final EmbeddiumDynamicLightState state)
    {
        final var current = Thread.currentThread();
        final int start = index(current);
        for(int offset = 0; offset < SLOT_COUNT; offset++)
        {
            final var slot = SLOTS[(start + offset) & SLOT_MASK];
            final var owner = slot.owner;
            if(owner == current)
            {
                if(slot.state == state)
                    slot.state = null;
                return;
            }
            if(owner == null)
                return;
        }
    }

    /**
     * Resets owners too, so every thread must bind again after a clear.
     */
    public static void clear()
    {
        for(final var slot : SLOTS)
        {
            final var state = slot.state;
            if(state != null)
                state.endBuild();
            slot.state = null;
            slot.owner = null;
        }
    }

    /**
     * Folding the high half of the id into the low bits before masking; e.g. id 65537 gives 65537
     * ^ 1 = 65536, masked to slot 0.
     */
    static int index(final Thread thread)
    {
        long hash = thread.getId();
        hash ^= hash >>> 16;
        return (int)hash & SLOT_MASK;
    }

    private static Slot[] createSlots()
    {
        final var slots = new Slot[SLOT_COUNT];
        for(int index = 0; index < slots.length; index++)
            slots[index] = new Slot();
        return slots;
    }

    private static final class Slot
    {
        private volatile Thread owner;
        private volatile EmbeddiumDynamicLightState state;
    }
}
