// Stand-in for Minecraft's Block (plain stand-in); Forge's IForgeBlock gives it getLightEmission.
package net.minecraft.world.level.block;

import net.minecraftforge.common.extensions.IForgeBlock;

public class Block implements IForgeBlock
{
}
