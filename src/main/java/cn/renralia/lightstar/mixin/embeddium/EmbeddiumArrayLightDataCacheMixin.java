/*
 * Turns Embeddium's light array into a lazily filled cache. reset moves the window and advances a
 * 16-bit generation, and get computes an entry only when its tag differs from that generation.
 * Each newly tagged index is appended to a touched list. lightstar$loadPersistentData fills tagged
 * entries from a PersistentLightCache entry keyed on world, origin and section revisions, and
 * lightstar$storePersistentData saves the touched entries back. Loading must follow the reset for
 * the same build, because reset advances the generation and clears the active flag.
 */
package cn.renralia.lightstar.mixin.embeddium;

import cn.renralia.lightstar.client.ClonedSectionRevisionAccess;
import cn.renralia.lightstar.client.EmbeddiumLightDataCacheAccess;
import cn.renralia.lightstar.client.PersistentLightCache;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.model.light.data.ArrayLightDataCache;
import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;
import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;

import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the eagerly cleared light array with generation-tagged entries that are computed on
 * demand, and records the touched entries so they can be stored in the persistent light cache.
 */
@Mixin(value = ArrayLightDataCache.class, priority = 1200)
public abstract class EmbeddiumArrayLightDataCacheMixin extends LightDataAccess
        implements EmbeddiumLightDataCacheAccess {

    /**
     * One row holds 20 entries, one slice holds 400 (20 × 20), and the window holds 8000 (20 × 20
     * × 20), which is the length of each metadata array.
     */
    private static final int LIGHTSTAR$ROW_LENGTH = 20;
    private static final int LIGHTSTAR$SLICE_LENGTH = 400;
    private static final int LIGHTSTAR$CACHE_LENGTH = 8000;

    @Shadow(remap = false) @Final private int[] light;
    @Shadow(remap = false) private int xOffset;
    @Shadow(remap = false) private int yOffset;
    @Shadow(remap = false) private int zOffset;

    @Unique private short[] lightstar$generations;
    @Unique private short[] lightstar$touchedIndices;
    @Unique private short lightstar$generation;
    @Unique private int lightstar$touchedCount;
    @Unique private int lightstar$indexBase;
    /**
     * A one-entry memo of the last index and value that get returned; -1 marks it empty.
     */
    @Unique private int lightstar$recentIndex = -1;
    @Unique private int lightstar$recentValue;

    @Unique private long lightstar$persistentWorldId;
    @Unique private long lightstar$persistentOrigin;
    @Unique private long[] lightstar$persistentRevisions;
    @Unique private boolean lightstar$persistentActive;
    @Unique private boolean lightstar$persistentDirty;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void lightstar$allocateMetadata(final CallbackInfo ci) {
        this.lightstar$generations = new short[LIGHTSTAR$CACHE_LENGTH];
        this.lightstar$touchedIndices = new short[LIGHTSTAR$CACHE_LENGTH];
        // This is the initial length; lightstar$loadPersistentData replaces the array when the
        // context has a different number of sections.
        this.lightstar$persistentRevisions = new long[27];
    }

    /**
     * @reason Advance an invalidation generation instead of filling the entire array. Values are
     * computed only when they are requested.
     */
    @Overwrite(remap = false)
    public void reset(final SectionPos origin) {
        this.xOffset = origin.m_123229_() - 2;
        this.yOffset = origin.m_123234_() - 2;
        this.zOffset = origin.m_123239_() - 2;
        // Folding the offsets into one base lets get compute index = (z - zOffset) * 400 + (y -
        // yOffset) * 20 + (x - xOffset) with a single subtraction. For example, x = xOffset + 3, y
        // = yOffset and z = zOffset + 1 give 403.
        this.lightstar$indexBase = this.zOffset * LIGHTSTAR$SLICE_LENGTH
                + this.yOffset * LIGHTSTAR$ROW_LENGTH
                + this.xOffset;

        int nextGeneration = (this.lightstar$generation & 0xFFFF) + 1;
        // The generation is treated as unsigned. After 0xFFFF, every tag is cleared to 0 and
        // counting restarts at 1, so no tag from a previous cycle can equal a reused generation.
        if (nextGeneration > 0xFFFF) {
            Arrays.fill(this.lightstar$generations, (short) 0);
            nextGeneration = 1;
        }
        this.lightstar$generation = (short) nextGeneration;
        this.lightstar$touchedCount = 0;
        // Without this reset, the memo and persistent flags would serve or store data for the
        // previous origin.
        this.lightstar$recentIndex = -1;
        this.lightstar$persistentActive = false;
        this.lightstar$persistentDirty = false;
    }

    /**
     * @reason Return the cached value when its generation tag is current, otherwise compute it,
     * tag it and record it as touched.
     */
    @Overwrite(remap = false)
    public int get(final int x, final int y, final int z) {
        final int index = z * LIGHTSTAR$SLICE_LENGTH + y * LIGHTSTAR$ROW_LENGTH + x
                - this.lightstar$indexBase;
        if (index == this.lightstar$recentIndex) {
            return this.lightstar$recentValue;
        }

        final short generation = this.lightstar$generation;
        final int value;
        if (this.lightstar$generations[index] == generation) {
            value = this.light[index];
        } else {
            value = this.compute(x, y, z);
            this.light[index] = value;
            this.lightstar$generations[index] = generation;
            // get appends an index only when its tag is stale, so get adds each index at most once
            // per generation. Indices fit in a short because they stay below 8000.
            this.lightstar$touchedIndices[this.lightstar$touchedCount++] = (short) index;
            // This flag is set only when get computes a value the persistent cache did not supply;
            // without it, the store is skipped.
            this.lightstar$persistentDirty = true;
        }

        this.lightstar$recentValue = value;
        this.lightstar$recentIndex = index;
        return value;
    }

    @Override
    public void lightstar$loadPersistentData(final long worldId, final ChunkRenderContext context) {
        // Key the persistent entry on the revisions of the cloned sections of this context.
        final ClonedChunkSection[] sections = context.getSections();
        if (this.lightstar$persistentRevisions.length != sections.length) {
            this.lightstar$persistentRevisions = new long[sections.length];
        }
        for (int i = 0; i < sections.length; i++) {
            this.lightstar$persistentRevisions[i] =
                    ((ClonedSectionRevisionAccess) sections[i]).lightstar$getRevision();
        }

        this.lightstar$persistentWorldId = worldId;
        this.lightstar$persistentOrigin = context.getOrigin().m_123252_();
        this.lightstar$persistentActive = true;
        this.lightstar$persistentDirty = false;

        final PersistentLightCache.Entry entry = PersistentLightCache.find(
                worldId,
                this.lightstar$persistentOrigin,
                this.lightstar$persistentRevisions);
        if (entry == null) {
            return;
        }

        final short generation = this.lightstar$generation;
        for (int i = 0; i < entry.size(); i++) {
            final int index = entry.index(i);
            this.light[index] = entry.value(i);
            // Restored values are tagged and listed as touched, so get serves them without
            // computing them, and a later store includes them.
            this.lightstar$generations[index] = generation;
            this.lightstar$touchedIndices[this.lightstar$touchedCount++] = (short) index;
        }
    }

    @Override
    public void lightstar$storePersistentData() {
        // Nothing is stored unless data was loaded for this build and get computed at least one
        // new value. The active flag is cleared on every path, so a second call does nothing.
        if (!this.lightstar$persistentActive
                || !this.lightstar$persistentDirty
                || this.lightstar$touchedCount == 0) {
            this.lightstar$persistentActive = false;
            return;
        }

        final int count = this.lightstar$touchedCount;
        // The indices and revisions are copied, so later builds that reuse these arrays cannot
        // alter the stored entry; & 0xFFFF reads each index back as unsigned.
        final short[] indices = Arrays.copyOf(this.lightstar$touchedIndices, count);
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = this.light[indices[i] & 0xFFFF];
        }

        PersistentLightCache.store(
                this.lightstar$persistentWorldId,
                this.lightstar$persistentOrigin,
                Arrays.copyOf(
                        this.lightstar$persistentRevisions,
                        this.lightstar$persistentRevisions.length),
                indices,
                values);
        this.lightstar$persistentActive = false;
        this.lightstar$persistentDirty = false;
    }
}
