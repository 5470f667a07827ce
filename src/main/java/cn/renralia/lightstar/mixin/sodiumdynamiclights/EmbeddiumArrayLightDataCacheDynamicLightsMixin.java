/*
 * Gives each Embeddium light data cache its own dynamic light state and ties that state to the
 * cache's lifecycle. reset starts a new build with the current source epoch and a snapshot of the
 * dynamic light sources. Every get then records the queried coordinates in the state and binds it
 * through EmbeddiumDynamicLightRegistry, whose active() the dynamic light hooks query.
 */
package cn.renralia.lightstar.mixin.sodiumdynamiclights;

import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightState;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightStateAccess;
import cn.renralia.lightstar.client.SodiumDynamicLightsCompat;

import me.jellysquid.mods.sodium.client.model.light.data.ArrayLightDataCache;

import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ArrayLightDataCache.class, priority = 900)
public abstract class EmbeddiumArrayLightDataCacheDynamicLightsMixin implements EmbeddiumDynamicLightStateAccess {
    @Unique
    private EmbeddiumDynamicLightState lightstar$dynamicLightState;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void lightstar$allocateDynamicLightState(final CallbackInfo ci) {
        // Created once per cache and reused across builds; reset refreshes its contents instead of
        // replacing it.
        this.lightstar$dynamicLightState = new EmbeddiumDynamicLightState();
    }

    @Inject(method = "reset", at = @At("HEAD"), remap = false)
    private void lightstar$beginDynamicLightBuild(final SectionPos origin, final CallbackInfo ci) {
        // Runs at HEAD, so the epoch and source snapshot are taken before reset's own body runs.
        this.lightstar$dynamicLightState.beginBuild(
                SodiumDynamicLightsCompat.currentSourceEpoch(),
                SodiumDynamicLightsCompat.captureSourceSnapshot()
        );
    }

    @Inject(method = "get", at = @At("HEAD"), remap = false)
    private void lightstar$bindDynamicLightState(final int x, final int y, final int z,
                                                 final CallbackInfoReturnable<Integer> cir) {
        // Done at HEAD of each get, so the state already carries this lookup's coordinates before
        // any dynamic light hook can run inside it.
        this.lightstar$dynamicLightState.position().m_122178_(x, y, z);
        EmbeddiumDynamicLightRegistry.bind(this.lightstar$dynamicLightState);
    }

    @Override
    public EmbeddiumDynamicLightState lightstar$getDynamicLightState() {
        return this.lightstar$dynamicLightState;
    }
}
