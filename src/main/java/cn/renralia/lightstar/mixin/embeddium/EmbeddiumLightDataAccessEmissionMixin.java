/*
 * Brackets each compute call of LightDataAccess with begin and end notices to the registry's
 * active dynamic light state, if there is one. It also redirects compute's
 * BlockState.getLightEmission calls to a cache owned by the instance. The redirect receives the
 * same state, level and position the original call would get, and returns the cache's answer in
 * its place.
 */
package cn.renralia.lightstar.mixin.embeddium;

import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightState;
import cn.renralia.lightstar.client.LightEmissionCache;

import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes light-emission lookups in compute through a per-instance cache and marks static light
 * computation for the active dynamic light state.
 */
@Mixin(LightDataAccess.class)
public abstract class EmbeddiumLightDataAccessEmissionMixin {

    /**
     * Each LightDataAccess instance gets its own emission cache.
     */
    @Unique private final LightEmissionCache lightstar$lightEmissionCache = new LightEmissionCache();

    @Inject(method = "compute", at = @At("HEAD"), remap = false)
    private void lightstar$beginStaticLightCompute(final int x, final int y, final int z,
            final CallbackInfoReturnable<Integer> cir) {
        final EmbeddiumDynamicLightState state = EmbeddiumDynamicLightRegistry.active();
        // With no active state, compute runs without any dynamic light bookkeeping.
        if (state != null) {
            state.beginStaticLightCompute();
        }
    }

    @Inject(method = "compute", at = @At("RETURN"), remap = false)
    private void lightstar$endStaticLightCompute(final int x, final int y, final int z,
            final CallbackInfoReturnable<Integer> cir) {
        // The state is looked up again rather than reused from HEAD, so the end notice goes to
        // whichever state is active when compute returns.
        final EmbeddiumDynamicLightState state = EmbeddiumDynamicLightRegistry.active();
        if (state != null) {
            state.endStaticLightCompute();
        }
    }

    @Redirect(
            method = "compute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;"
                            + "getLightEmission(Lnet/minecraft/world/level/BlockGetter;"
                            + "Lnet/minecraft/core/BlockPos;)I",
                    remap = false),
            remap = false)
    private int lightstar$getLightEmission(final BlockState state, final BlockGetter level,
            final BlockPos pos) {
        return this.lightstar$lightEmissionCache.get(state, level, pos);
    }
}
