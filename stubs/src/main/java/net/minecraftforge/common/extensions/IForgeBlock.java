// Stand-in for Forge's IForgeBlock (plain stand-in).
package net.minecraftforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface IForgeBlock
{
    /** Blocks that do not override this emit the state's own level wherever they stand. */
    default int getLightEmission(final BlockState state, final BlockGetter level, final BlockPos pos)
    {
        return state.m_60791_();
    }
}
