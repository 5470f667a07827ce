// Stand-in for Minecraft's BlockState (plain stand-in): a block and its own light emission.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

public class BlockState
{
    private final Block block;
    private final int lightEmission;

    public BlockState(final Block block, final int lightEmission)
    {
        this.block = block;
        this.lightEmission = lightEmission;
    }

    public Block m_60734_()
    {
        return this.block;
    }

    public int m_60791_()
    {
        return this.lightEmission;
    }

    /** Forge's context-aware emission: the block decides. */
    public int getLightEmission(final BlockGetter level, final BlockPos pos)
    {
        return this.block.getLightEmission(this, level, pos);
    }
}
