/*
 * Memoizes each block state's light emission in a 4096-entry direct-mapped table indexed by
 * identity hash. Block classes that do not override the context-taking getLightEmission get their
 * fixed emission stored; others are marked context-sensitive and are recomputed on every call.
 */
package cn.renralia.lightstar.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeBlock;

public final class LightEmissionCache
{
    static final int CAPACITY = 4096;

    private static final int MASK = CAPACITY - 1;
    private static final byte CONTEXT_SENSITIVE = -1;
    /**
     * Reflection per block class runs once; ClassValue caches the answer per class.
     */
    private static final ClassValue<Boolean> CONTEXT_FREE = new ClassValue<>()
    {
        @Override
        protected Boolean computeValue(final Class<?> type)
        {
            return isContextFree(type);
        }
    };

    private final BlockState[] keys = new BlockState[CAPACITY];
    private final byte[] values = new byte[CAPACITY];

    public int get(final BlockState state, final BlockGetter level, final BlockPos pos)
    {
        // A collision simply overwrites the slot, so two states sharing an index evict each other
        // on alternating lookups.
        final int index = System.identityHashCode(state) & MASK;
        if(this.keys[index] == state)
        {
            final byte cached = this.values[index];
            // Sensitive states still call through with level and position, since their emission
            // can depend on them.
            return cached == CONTEXT_SENSITIVE ? state.getLightEmission(level, pos) : cached;
        }

        if(CONTEXT_FREE.get(state.m_60734_().getClass()))
        {
            final int value = state.m_60791_();
            this.values[index] = (byte)value;
            this.keys[index] = state;
            return value;
        }

        this.values[index] = CONTEXT_SENSITIVE;
        this.keys[index] = state;
        return state.getLightEmission(level, pos);
    }

    /**
     * True only when the (BlockState, BlockGetter, BlockPos) overload public to this class is
     * declared by IForgeBlock itself, i.e. not overridden; any reflection failure counts as
     * context-sensitive.
     */
    static boolean isContextFree(final Class<?> type)
    {
        try
        {
            return type.getMethod("getLightEmission", BlockState.class, BlockGetter.class, BlockPos.class)
                .getDeclaringClass() == IForgeBlock.class;
        }
        catch(final ReflectiveOperationException | SecurityException ignored)
        {
            return false;
        }
    }
}
