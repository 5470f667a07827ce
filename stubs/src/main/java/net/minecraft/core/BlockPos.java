// Stand-in for Minecraft's BlockPos (plain stand-in): a block position, with the runtime names the mod calls.
package net.minecraft.core;

public class BlockPos
{
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(final int x, final int y, final int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_()
    {
        return this.x;
    }

    public int m_123342_()
    {
        return this.y;
    }

    public int m_123343_()
    {
        return this.z;
    }

    /** Packs the position into one long: 26 bits of x, 26 bits of z, 12 bits of y. */
    public long m_121878_()
    {
        return ((long)this.x & 0x3FFFFFFL) << 38 | ((long)this.z & 0x3FFFFFFL) << 12 | (long)this.y & 0xFFFL;
    }

    public static class MutableBlockPos extends BlockPos
    {
        public MutableBlockPos()
        {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(final int x, final int y, final int z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
