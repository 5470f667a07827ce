// Stand-in for Minecraft's DataLayer (plain stand-in): one section's light levels, a nibble a block,
// or one default level while no array has been written.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

public class DataLayer
{
    protected byte[] f_62551_;
    private int f_279645_;

    public DataLayer()
    {
        this(0);
    }

    public DataLayer(final int defaultValue)
    {
        this.f_279645_ = defaultValue;
    }

    public int m_62560_(final int x, final int y, final int z)
    {
        if(this.f_62551_ == null)
            return this.f_279645_;
        final int index = y << 8 | z << 4 | x;
        return this.f_62551_[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(final int x, final int y, final int z, final int value)
    {
        if(this.f_62551_ == null)
        {
            this.f_62551_ = new byte[2048];
            Arrays.fill(this.f_62551_, (byte)(this.f_279645_ * 0x11));
        }
        final int index = y << 8 | z << 4 | x;
        final int shift = (index & 1) << 2;
        this.f_62551_[index >> 1] = (byte)(this.f_62551_[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    /** True while the layer has no array, so every position holds the default level. */
    public boolean m_280098_()
    {
        return this.f_62551_ == null;
    }
}
