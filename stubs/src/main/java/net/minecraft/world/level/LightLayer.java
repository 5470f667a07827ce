// Stand-in for Minecraft's LightLayer (plain stand-in).
package net.minecraft.world.level;

public enum LightLayer
{
    SKY,
    BLOCK
}
