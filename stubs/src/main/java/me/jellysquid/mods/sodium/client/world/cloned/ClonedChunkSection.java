// Replacement for Embeddium's ClonedChunkSection (small working replacement): a copy of one section's
// block states and light layers taken for a build.
package me.jellysquid.mods.sodium.client.world.cloned;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

public class ClonedChunkSection
{
    private final BlockState[] blockStates;
    private final DataLayer[] lightDataArrays = new DataLayer[LightLayer.values().length];

    /** Block states are indexed y << 8 | z << 4 | x; a null layer reads as 0. */
    public ClonedChunkSection(final BlockState[] blockStates, final DataLayer blockLight, final DataLayer skyLight)
    {
        this.blockStates = blockStates.clone();
        this.lightDataArrays[LightLayer.BLOCK.ordinal()] = blockLight;
        this.lightDataArrays[LightLayer.SKY.ordinal()] = skyLight;
    }

    public BlockState[] getBlockStates()
    {
        return this.blockStates;
    }

    public DataLayer getLightArray(final LightLayer layer)
    {
        return this.lightDataArrays[layer.ordinal()];
    }
}
