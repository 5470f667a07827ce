// Stand-in for Minecraft's LevelRenderer (plain stand-in): handed to SDL's per-frame update.
package net.minecraft.client.renderer;

public class LevelRenderer
{
}
