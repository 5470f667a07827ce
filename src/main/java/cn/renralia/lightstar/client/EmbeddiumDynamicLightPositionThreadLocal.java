/*
 * Wraps a per-thread mutable position so that a thread with a dynamic-light state bound in the
 * registry gets that state's position object instead of its own. Threads without a bound state,
 * and all set or remove calls, go to the wrapped fallback.
 */
package cn.renralia.lightstar.client;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

public final class EmbeddiumDynamicLightPositionThreadLocal extends ThreadLocal<BlockPos.MutableBlockPos>
{
    private final ThreadLocal<BlockPos.MutableBlockPos> fallback;

    public EmbeddiumDynamicLightPositionThreadLocal(final ThreadLocal<BlockPos.MutableBlockPos> fallback)
    {
        this.fallback = fallback;
    }

    public static ThreadLocal<BlockPos.MutableBlockPos> create(final Supplier<? extends BlockPos.MutableBlockPos> supplier)
    {
        return new EmbeddiumDynamicLightPositionThreadLocal(ThreadLocal.withInitial(supplier));
    }

    @Override
    public BlockPos.MutableBlockPos get()
    {
        // Looked up on every get, so binding or unbinding a state changes the result immediately
        // without touching the fallback.
        final var state = EmbeddiumDynamicLightRegistry.active();
        return state == null ? this.fallback.get() : state.position();
    }

    @Override
    public void set(final BlockPos.MutableBlockPos value)
    {
        this.fallback.set(value);
    }

    @Override
    public void remove()
    {
        this.fallback.remove();
    }
}
