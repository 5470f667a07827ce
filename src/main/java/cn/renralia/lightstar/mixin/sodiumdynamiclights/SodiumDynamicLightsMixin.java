/*
 * Makes SodiumDynamicLights work with the per-build state bound by EmbeddiumDynamicLightRegistry.
 * While a state is active, getDynamicLightLevel yields 0 during static light computation, and
 * otherwise a per-position cached maximum over the build's source snapshot. During static
 * computation, getLightmapWithDynamicLight passes the lightmap through unchanged. Every add,
 * removal or clear of sources, and each updateAll that sees a new lastUpdate, advances the source
 * epoch that new builds record in beginBuild.
 */
package cn.renralia.lightstar.mixin.sodiumdynamiclights;

import cn.renralia.lightstar.client.DynamicLightValueCache;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightState;
import cn.renralia.lightstar.client.SodiumDynamicLightsCompat;

import java.util.function.Predicate;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

@Pseudo
@Mixin(SodiumDynamicLights.class)
public abstract class SodiumDynamicLightsMixin {
    /**
     * The lastUpdate value already published as an epoch. MIN_VALUE makes the first updateAll
     * publish, unless lastUpdate is itself MIN_VALUE.
     */
    @Unique
    private long lightstar$publishedLastUpdate = Long.MIN_VALUE;

    @Accessor(value = "lastUpdate", remap = false)
    protected abstract long lightstar$getLastUpdate();

    @Inject(
            method = "getDynamicLightLevel(Lnet/minecraft/core/BlockPos;)D",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void lightstar$readCachedDynamicLight(final BlockPos position, final CallbackInfoReturnable<Double> cir) {
        final EmbeddiumDynamicLightState state = EmbeddiumDynamicLightRegistry.active();
        // With no bound state the original method runs unchanged.
        if (state == null) {
            return;
        }

        // While static light is computed, dynamic light must contribute nothing, so the level is
        // forced to 0.
        if (state.computingStaticLight()) {
            cir.setReturnValue(0.0D);
            return;
        }

        final Object[] sourceSnapshot = state.sourceSnapshot();
        // A build without a snapshot falls back to the original method and its live sources.
        if (sourceSnapshot == null) {
            return;
        }

        // beginQuery is keyed by the packed position; finishQuery below receives the same key.
        final double cached = state.beginQuery(position.m_121878_());
        // MISS is the miss marker; any other value is the result cached for this position.
        if (cached != DynamicLightValueCache.MISS) {
            cir.setReturnValue(cached);
            return;
        }

        // Each source receives the value so far and returns the next one, starting from 0; an
        // empty snapshot therefore yields 0.
        double value = 0.0D;
        for (final Object source : sourceSnapshot) {
            value = SodiumDynamicLights.maxDynamicLightLevel(position, (DynamicLightSource) source, value);
        }
        // Handed to the state under the same key, so later beginQuery calls for this position can
        // return it instead of MISS.
        state.finishQuery(position.m_121878_(), value);
        cir.setReturnValue(value);
    }

    @Inject(
            method = "getLightmapWithDynamicLight(DI)I",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void lightstar$keepStaticBuildLightmap(final double dynamicLight, final int lightmap,
                                                   final CallbackInfoReturnable<Integer> cir) {
        final EmbeddiumDynamicLightState state = EmbeddiumDynamicLightRegistry.active();
        // Only static computation is intercepted; with no state, or outside static computation,
        // the original method blends in the dynamic level.
        if (state != null && state.computingStaticLight()) {
            cir.setReturnValue(lightmap);
        }
    }

    @Inject(method = "updateAll", at = @At("RETURN"), remap = false)
    private void lightstar$publishSourceUpdate(final LevelRenderer renderer, final CallbackInfo ci) {
        final long lastUpdate = this.lightstar$getLastUpdate();
        // Compared against the value seen at the previous publish, so an updateAll that leaves
        // lastUpdate unchanged does not advance the epoch.
        if (this.lightstar$publishedLastUpdate != lastUpdate) {
            this.lightstar$publishedLastUpdate = lastUpdate;
            SodiumDynamicLightsCompat.advanceSourceEpoch();
        }
    }

    @Inject(method = "addLightSource", at = @At("RETURN"), remap = false)
    private void lightstar$sourceAdded(final DynamicLightSource source, final CallbackInfo ci) {
        // Changes to the source set advance the epoch unconditionally, each at RETURN so that the
        // change is complete first.
        SodiumDynamicLightsCompat.advanceSourceEpoch();
    }

    @Inject(method = "removeLightSource", at = @At("RETURN"), remap = false)
    private void lightstar$sourceRemoved(final DynamicLightSource source, final CallbackInfo ci) {
        SodiumDynamicLightsCompat.advanceSourceEpoch();
    }

    @Inject(method = "clearLightSources", at = @At("RETURN"), remap = false)
    private void lightstar$sourcesCleared(final CallbackInfo ci) {
        SodiumDynamicLightsCompat.advanceSourceEpoch();
    }

    @Inject(method = "removeLightSources", at = @At("RETURN"), remap = false)
    private void lightstar$sourcesRemoved(final Predicate<DynamicLightSource> predicate,
                                          final CallbackInfo ci) {
        SodiumDynamicLightsCompat.advanceSourceEpoch();
    }
}
