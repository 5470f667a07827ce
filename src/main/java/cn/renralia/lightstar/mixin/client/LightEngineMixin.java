/*
 * Gives each LightEngine a nonzero owner id and a volatile generation. At HEAD, getLightValue
 * consults a per-thread cache under that owner and generation; on a miss, the vanilla result is
 * stored at RETURN. Invalidation only bumps the generation, so older entries stop matching without
 * being removed.
 */
package cn.renralia.lightstar.mixin.client;

import cn.renralia.lightstar.client.LightValueCache;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches light values per thread, keyed by the owning engine and an invalidation generation.
 * Running light updates or queueing section data advances the generation to prevent stale reads.
 */
@Mixin(LightEngine.class)
public abstract class LightEngineMixin {

    /**
     * Starts at 1, so the owner ids handed out are nonzero.
     */
    @Unique
    private static final AtomicInteger LIGHTSTAR$NEXT_OWNER = new AtomicInteger(1);

    @Unique
    private static final ThreadLocal<LightValueCache> LIGHTSTAR$CACHE =
            ThreadLocal.withInitial(LightValueCache::new);

    @Unique
    private int lightstar$owner;

    /**
     * Starts at 1, and lightstar$invalidate skips 0, so the generation is never 0. It is volatile
     * because invalidation writes it while lookups on other threads read it.
     */
    @Unique
    private volatile int lightstar$generation = 1;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void lightstar$initializeCacheIdentity(
            final LightChunkGetter chunkSource,
            final LayerLightSectionStorage<?> storage,
            final CallbackInfo ci) {
        this.lightstar$owner = lightstar$nextOwner();
    }

    @Inject(method = "getLightValue", at = @At("HEAD"), cancellable = true)
    private void lightstar$readCachedLight(
            final BlockPos pos,
            final CallbackInfoReturnable<Integer> cir) {
        final int cached = LIGHTSTAR$CACHE.get()
                .get(this.lightstar$owner, this.lightstar$generation, pos.m_121878_());
        // A negative result counts as a miss, and the vanilla lookup runs.
        if (cached >= 0) {
            // Cancelling here skips the vanilla lookup and the RETURN injection, which stores only
            // a missed value.
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getLightValue", at = @At("RETURN"))
    private void lightstar$cacheLight(
            final BlockPos pos,
            final CallbackInfoReturnable<Integer> cir) {
        // The value is stored under the generation its lookup missed in, so a value read while
        // another thread ran light updates is not served as current.
        final LightValueCache cache = LIGHTSTAR$CACHE.get();
        cache.put(
                this.lightstar$owner,
                cache.missedGeneration(),
                pos.m_121878_(),
                cir.getReturnValueI());
    }

    /**
     * Invalidating at both ends of runLightUpdates drops values read during the update. With
     * generation 5, HEAD moves it to 6, and a value that misses during the update is stored under
     * 6. RETURN then moves it to 7, so that entry is never served.
     */
    @Inject(method = "runLightUpdates", at = @At("HEAD"))
    private void lightstar$beforeLightPublication(
            final CallbackInfoReturnable<Integer> cir) {
        this.lightstar$invalidate();
    }

    @Inject(method = "runLightUpdates", at = @At("RETURN"))
    private void lightstar$afterLightPublication(
            final CallbackInfoReturnable<Integer> cir) {
        this.lightstar$invalidate();
    }

    /**
     * Queued section data can change what getLightValue returns, so the cache is invalidated
     * first.
     */
    @Inject(method = "queueSectionData", at = @At("HEAD"))
    private void lightstar$onSectionDataQueued(
            final long sectionPos,
            final DataLayer dataLayer,
            final CallbackInfo ci) {
        this.lightstar$invalidate();
    }

    @Unique
    private void lightstar$invalidate() {
        int next = this.lightstar$generation + 1;
        // After overflow the count runs through negative values; when it reaches 0, it is set to 1
        // instead.
        if (next == 0) {
            next = 1;
        }
        this.lightstar$generation = next;
    }

    @Unique
    private static int lightstar$nextOwner() {
        final int owner = LIGHTSTAR$NEXT_OWNER.getAndIncrement();
        // If the counter wrapped to 0, that value is skipped and the next one is taken.
        return owner == 0 ? LIGHTSTAR$NEXT_OWNER.getAndIncrement() : owner;
    }
}
