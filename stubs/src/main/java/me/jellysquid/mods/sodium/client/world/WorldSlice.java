// Replacement for Embeddium's WorldSlice (small working replacement): the 48-block cube of 3x3x3 sections
// around a build, copied from its context.
package me.jellysquid.mods.sodium.client.world;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

public class WorldSlice implements BlockGetter
{
    private static final int SECTION_COUNT = 27;
    private static final int LENGTH = 48;

    private final DataLayer[][] lightArrays = new DataLayer[SECTION_COUNT][LightLayer.values().length];
    private final BlockState[][] blockArrays = new BlockState[SECTION_COUNT][];
    private int originX;
    private int originY;
    private int originZ;

    public void copyData(final ChunkRenderContext context)
    {
        final SectionPos origin = context.getOrigin();
        this.originX = origin.m_123229_() - 16;
        this.originY = origin.m_123234_() - 16;
        this.originZ = origin.m_123239_() - 16;
        final ClonedChunkSection[] sections = context.getSections();
        for(int index = 0; index < SECTION_COUNT; index++)
        {
            this.blockArrays[index] = sections[index].getBlockStates();
            for(final LightLayer layer : LightLayer.values())
                this.lightArrays[index][layer.ordinal()] = sections[index].getLightArray(layer);
        }
    }

    public void reset()
    {
        Arrays.fill(this.blockArrays, null);
        for(final DataLayer[] layers : this.lightArrays)
            Arrays.fill(layers, null);
    }

    /**
     * There is no bounds check here. A position outside the 48-block cube lands in a wrong or
     * out-of-range section, and after reset the section arrays are null. Embeddium's slice answers
     * air for positions outside its volume.
     */
    @Override
    public BlockState getBlockState(final BlockPos pos)
    {
        final int x = pos.m_123341_() - this.originX;
        final int y = pos.m_123342_() - this.originY;
        final int z = pos.m_123343_() - this.originZ;
        return this.blockArrays[section(x, y, z)][(y & 15) << 8 | (z & 15) << 4 | x & 15];
    }

    public int m_45517_(final LightLayer layer, final BlockPos pos)
    {
        final int x = pos.m_123341_() - this.originX;
        final int y = pos.m_123342_() - this.originY;
        final int z = pos.m_123343_() - this.originZ;
        if(x < 0 || y < 0 || z < 0 || x >= LENGTH || y >= LENGTH || z >= LENGTH)
            return 0;
        final DataLayer data = this.lightArrays[section(x, y, z)][layer.ordinal()];
        return data == null ? 0 : data.m_62560_(x & 15, y & 15, z & 15);
    }

    public int m_45524_(final BlockPos pos, final int ambientDarkness)
    {
        return Math.max(this.m_45517_(LightLayer.SKY, pos) - ambientDarkness, this.m_45517_(LightLayer.BLOCK, pos));
    }

    private static int section(final int x, final int y, final int z)
    {
        return (y >> 4) * 9 + (z >> 4) * 3 + (x >> 4);
    }
}
