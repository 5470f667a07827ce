/*
 * Replaces the handler's static getLightmap so that lightmaps built under an active dynamic light
 * state go through SodiumDynamicLightsCompat.applyBuildLightmap. With no active state, dynamic
 * light is added only when the mode is enabled and bit 30 of word is clear; otherwise lightmap is
 * returned unchanged.
 */
package cn.renralia.lightstar.mixin.sodiumdynamiclights;

import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightState;
import cn.renralia.lightstar.client.SodiumDynamicLightsCompat;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;

import toni.sodiumdynamiclights.SodiumDynamicLights;
import toni.sodiumdynamiclights.util.SodiumDynamicLightHandler;

@Pseudo
@Mixin(SodiumDynamicLightHandler.class)
public interface SodiumDynamicLightHandlerMixin {
    @Overwrite(remap = false)
    static int getLightmap(final BlockPos position, final int word, final int lightmap) {
        final EmbeddiumDynamicLightState state = EmbeddiumDynamicLightRegistry.active();
        // The build path never reads position; the bound state holds the coordinates recorded by
        // the cache's get.
        if (state != null) {
            return SodiumDynamicLightsCompat.applyBuildLightmap(state, word, lightmap);
        }

        final SodiumDynamicLights lights = SodiumDynamicLights.get();
        if (lights.config.getDynamicLightsMode().isEnabled() && ((word >>> 30) & 1) == 0) {
            return lights.getLightmapWithDynamicLight(lights.getDynamicLightLevel(position), lightmap);
        }
        return lightmap;
    }
}
