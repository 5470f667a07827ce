// Stand-in for Minecraft's LightChunkGetter (plain stand-in): the chunk source a light engine is made with.
package net.minecraft.world.level.chunk;

public interface LightChunkGetter
{
}
