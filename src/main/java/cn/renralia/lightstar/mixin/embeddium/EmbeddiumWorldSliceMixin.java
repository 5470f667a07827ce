/*
 * Answers a render slice's light queries from its 3×3×3 grid of light sections. Both light
 * accessors are replaced by one shared lookup that returns block light in bits 0–3 and sky light
 * in bits 4–7. After copyData loads the sections, each section whose block/sky pair is uniform is
 * cached as one short. The lookup also remembers its last position, and copyData and reset clear
 * both caches first.
 */
package cn.renralia.lightstar.mixin.embeddium;

import cn.renralia.lightstar.client.HomogeneousLightSection;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.world.WorldSlice;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the original 27-section block/sky access semantics after compact light sections are sampled.
 */
@Mixin(value = WorldSlice.class, priority = 1200)
public abstract class EmbeddiumWorldSliceMixin {
    /**
     * Slice edge in blocks: three 16-block sections per axis, matching the three-per-axis section
     * index below.
     */
    private static final int LIGHTSTAR$SLICE_LENGTH = 48;

    @Shadow(remap = false)
    @Final
    private DataLayer[][] lightArrays;

    @Shadow(remap = false)
    private int originX;

    @Shadow(remap = false)
    private int originY;

    @Shadow(remap = false)
    private int originZ;

    /**
     * Single-entry memo of the last looked-up position and its packed light, with a flag saying
     * whether it may be used; it is cleared at the start of copyData and reset.
     */
    @Unique
    private long lightstar$recentLightPosition;

    @Unique
    private int lightstar$recentPackedLight;

    @Unique
    private boolean lightstar$recentLightValid;

    /**
     * Uniform light pair per section, indexed like lightArrays; -1 marks a section that must be
     * read block by block.
     */
    @Unique
    private short[] lightstar$constantSectionLight;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void lightstar$allocateConstantSectionCache(final CallbackInfo ci) {
        // Allocated after the constructor so its length matches lightArrays; every entry stays -1
        // until copyData finds uniform sections.
        this.lightstar$constantSectionLight = new short[this.lightArrays.length];
        Arrays.fill(this.lightstar$constantSectionLight, (short) -1);
    }

    @Inject(method = {"copyData", "reset"}, at = @At("HEAD"), remap = false)
    private void lightstar$invalidatePairedLight(final CallbackInfo ci) {
        this.lightstar$recentLightValid = false;
        // Cleared at HEAD so constants from previously loaded sections never outlive them. After
        // reset nothing is rebuilt, so every section is read per block until the next copyData.
        Arrays.fill(this.lightstar$constantSectionLight, (short) -1);
    }

    @Inject(method = "copyData", at = @At("RETURN"), remap = false)
    private void lightstar$rebuildConstantSectionCache(final CallbackInfo ci) {
        for (int index = 0; index < this.lightArrays.length; ++index) {
            final DataLayer[] layers = this.lightArrays[index];
            if (layers == null) {
                continue;
            }
            // A non-negative result means the whole section has one block/sky light pair.
            final int packedLight = HomogeneousLightSection.pack(
                    layers[LightLayer.BLOCK.ordinal()],
                    layers[LightLayer.SKY.ordinal()]
            );
            // A negative pack result leaves -1, which sends lookups in that section to the
            // per-block read.
            if (packedLight >= 0) {
                this.lightstar$constantSectionLight[index] = (short) packedLight;
            }
        }
    }

    /**
     * @reason Preserve Embeddium's original block/sky slice bounds after using compact light sections.
     */
    @Overwrite
    public int m_45517_(final LightLayer lightLayer, final BlockPos position) {
        // The requested layer is pulled out of the shared pair by HomogeneousLightSection.unpack,
        // so block and sky queries at one position share a single read.
        return HomogeneousLightSection.unpack(this.lightstar$getPackedLight(position), lightLayer);
    }

    /**
     * @reason Preserve Embeddium's original light value and darkness semantics using compact light sections.
     */
    @Overwrite
    public int m_45524_(final BlockPos position, final int ambientDarkness) {
        final int packedLight = this.lightstar$getPackedLight(position);
        // Example: packed 0xA3 with ambientDarkness 4 gives block 3 and sky 10 - 4 = 6, so 6 is
        // returned. If the darkness exceeds the sky light, the block light wins because it is
        // never below 0.
        final int blockLight = packedLight & 0xF;
        final int skyLight = ((packedLight >>> 4) & 0xF) - ambientDarkness;
        return Math.max(skyLight, blockLight);
    }

    @Unique
    private int lightstar$getPackedLight(final BlockPos position) {
        final long packedPosition = position.m_121878_();
        // Repeated queries at the same packed position, such as a block query followed by a sky
        // query, return the remembered pair without re-reading.
        if (this.lightstar$recentLightValid && this.lightstar$recentLightPosition == packedPosition) {
            return this.lightstar$recentPackedLight;
        }

        final int x = position.m_123341_() - this.originX;
        final int y = position.m_123342_() - this.originY;
        final int z = position.m_123343_() - this.originZ;
        // Positions outside the slice read as 0 light and are remembered like any other result.
        if (!lightstar$inside(x, y, z)) {
            return lightstar$rememberPairedLight(packedPosition, 0);
        }

        // Example: slice-relative (20, 35, 5) lies in section 2*9 + 0*3 + 1 = 19, at local (4, 3,
        // 5).
        final int sectionIndex = lightstar$sectionIndex(x, y, z);
        final int constantLight = this.lightstar$constantSectionLight[sectionIndex];
        if (constantLight >= 0) {
            return lightstar$rememberPairedLight(packedPosition, constantLight);
        }

        final DataLayer[] layers = this.lightArrays[sectionIndex];
        // Masking with 15 gives the offset within the 16-block section; x, y and z are
        // non-negative here, so this equals x - 16 * (x >> 4).
        final int localX = x & 15;
        final int localY = y & 15;
        final int localZ = z & 15;
        final DataLayer sky = layers[LightLayer.SKY.ordinal()];
        final DataLayer block = layers[LightLayer.BLOCK.ordinal()];
        // A missing layer counts as 0 for its half of the pair.
        final int blockLight = block == null ? 0 : block.m_62560_(localX, localY, localZ);
        final int skyLight = sky == null ? 0 : sky.m_62560_(localX, localY, localZ);
        return lightstar$rememberPairedLight(packedPosition, blockLight | (skyLight << 4));
    }

    @Unique
    private int lightstar$rememberPairedLight(final long position, final int value) {
        this.lightstar$recentLightPosition = position;
        this.lightstar$recentPackedLight = value;
        this.lightstar$recentLightValid = true;
        return value;
    }

    private static boolean lightstar$inside(final int x, final int y, final int z) {
        // OR-ing the three values sets the sign bit if any of them is negative, so one test
        // rejects all negative coordinates.
        return (x | y | z) >= 0
                && x < LIGHTSTAR$SLICE_LENGTH
                && y < LIGHTSTAR$SLICE_LENGTH
                && z < LIGHTSTAR$SLICE_LENGTH;
    }

    private static int lightstar$sectionIndex(final int x, final int y, final int z) {
        // Orders sections y first, then z, then x, giving indexes 0 to 26 for in-bounds
        // coordinates.
        return (y >> 4) * 9 + (z >> 4) * 3 + (x >> 4);
    }
}
