// Stand-in for Minecraft's SectionPos (plain stand-in): the position of a 16x16x16 section.
package net.minecraft.core;

public class SectionPos
{
    private final int x;
    private final int y;
    private final int z;

    public SectionPos(final int x, final int y, final int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(final BlockPos pos)
    {
        return new SectionPos(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    public int m_123229_()
    {
        return this.x << 4;
    }

    public int m_123234_()
    {
        return this.y << 4;
    }

    public int m_123239_()
    {
        return this.z << 4;
    }

    /** Packs the section into one long: 22 bits of x, 22 bits of z, 20 bits of y. */
    public long m_123252_()
    {
        return ((long)this.x & 0x3FFFFFL) << 42 | ((long)this.z & 0x3FFFFFL) << 20 | (long)this.y & 0xFFFFFL;
    }
}
