// Replacement for Embeddium's ChunkRenderContext (small working replacement): the section to build and the
// 27 cloned sections around it, indexed y * 9 + z * 3 + x from the lowest corner.
package me.jellysquid.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;

public class ChunkRenderContext
{
    private final SectionPos origin;
    private final ClonedChunkSection[] sections;

    public ChunkRenderContext(final SectionPos origin, final ClonedChunkSection[] sections)
    {
        this.origin = origin;
        this.sections = sections;
    }

    public SectionPos getOrigin()
    {
        return this.origin;
    }

    public ClonedChunkSection[] getSections()
    {
        return this.sections;
    }
}
