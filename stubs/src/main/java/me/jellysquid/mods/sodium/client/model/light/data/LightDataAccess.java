// Replacement for Embeddium's LightDataAccess (small working replacement): computes a block's light word
// from the world slice and turns words into lightmaps.
package me.jellysquid.mods.sodium.client.model.light.data;

import me.jellysquid.mods.sodium.client.world.WorldSlice;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LightDataAccess
{
    /** Set in the word of a block that gives off light of its own; such blocks are drawn full bright. */
    private static final int EMISSIVE = 1 << 30;

    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    protected WorldSlice world;

    public abstract int get(int x, int y, int z);

    /** The word holds block light in bits 0-3 (at least the block's own emission) and sky light in bits 4-7. */
    protected int compute(final int x, final int y, final int z)
    {
        final BlockPos pos = this.pos.m_122178_(x, y, z);
        final BlockState state = this.world.getBlockState(pos);
        final int emission = state.getLightEmission(this.world, pos);
        final int blockLight = Math.max(emission, this.world.m_45517_(LightLayer.BLOCK, pos));
        // Unlike Embeddium's word, this one has no opacity, occlusion or full-cube flags.
        return blockLight | this.world.m_45517_(LightLayer.SKY, pos) << 4 | (emission > 0 ? EMISSIVE : 0);
    }

    public static int getLightmap(final int word)
    {
        return (word & EMISSIVE) != 0 ? LightTexture.FULL_BRIGHT : LightTexture.pack(word & 15, word >>> 4 & 15);
    }
}
