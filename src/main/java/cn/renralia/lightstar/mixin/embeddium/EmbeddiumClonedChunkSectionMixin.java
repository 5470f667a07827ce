/*
 * Gives each cloned chunk section a revision from PersistentLightCache at construction. The
 * Embeddium light data cache reads it through lightstar$getRevision to key its persistent light
 * entries.
 */
package cn.renralia.lightstar.mixin.embeddium;

import cn.renralia.lightstar.client.ClonedSectionRevisionAccess;
import cn.renralia.lightstar.client.PersistentLightCache;

import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClonedChunkSection.class, priority = 1200)
public abstract class EmbeddiumClonedChunkSectionMixin implements ClonedSectionRevisionAccess {

    /**
     * Set once in the constructor hook and never changed afterwards.
     */
    @Unique private long lightstar$revision;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void lightstar$assignRevision(final CallbackInfo ci) {
        this.lightstar$revision = PersistentLightCache.nextSectionRevision();
    }

    @Override
    public long lightstar$getRevision() {
        return this.lightstar$revision;
    }
}
