/*
 * Ties persistence in the Embeddium light data cache to the block render cache's lifecycle. The
 * world id is captured once at construction, persistent data is loaded when init returns for a
 * render context, and the data is stored at the start of cleanup. Cleanup also ends and unbinds
 * the dynamic light state when the light cache exposes one.
 */
package cn.renralia.lightstar.mixin.embeddium;

import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightState;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightStateAccess;
import cn.renralia.lightstar.client.EmbeddiumLightDataCacheAccess;
import cn.renralia.lightstar.client.PersistentLightCache;

import me.jellysquid.mods.sodium.client.model.light.data.ArrayLightDataCache;
import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;
import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Loads and stores persistent light data of the Embeddium light cache around each build. */
@Mixin(value = BlockRenderCache.class, priority = 1200)
public abstract class EmbeddiumBlockRenderCacheMixin {

    @Shadow(remap = false) @Final private ArrayLightDataCache lightDataCache;

    @Unique private long lightstar$worldId;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void lightstar$captureWorld(
            final Minecraft minecraft,
            final ClientLevel world,
            final CallbackInfo ci) {
        // This id is computed once per render cache, and every later load and store uses it.
        this.lightstar$worldId = PersistentLightCache.worldId(world);
    }

    /**
     * Runs only after init has finished with the context.
     */
    @Inject(method = "init", at = @At("RETURN"), remap = false)
    private void lightstar$restorePersistentLightData(final ChunkRenderContext context,
            final CallbackInfo ci) {
        ((EmbeddiumLightDataCacheAccess) this.lightDataCache)
                .lightstar$loadPersistentData(this.lightstar$worldId, context);
    }

    /**
     * Injected at HEAD, so the store reads the light cache before the original cleanup body runs.
     * The dynamic light state is ended before it is unbound.
     */
    @Inject(method = "cleanup", at = @At("HEAD"), remap = false)
    private void lightstar$storePersistentLightData(final CallbackInfo ci) {
        ((EmbeddiumLightDataCacheAccess) this.lightDataCache)
                .lightstar$storePersistentData();
        if (this.lightDataCache instanceof EmbeddiumDynamicLightStateAccess access) {
            final EmbeddiumDynamicLightState state = access.lightstar$getDynamicLightState();
            state.endBuild();
            EmbeddiumDynamicLightRegistry.unbind(state);
        }
    }
}
