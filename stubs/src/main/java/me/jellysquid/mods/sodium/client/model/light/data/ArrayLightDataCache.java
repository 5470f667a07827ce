// Replacement for Embeddium's ArrayLightDataCache (small working replacement): the light words of a
// section and two blocks around it, cleared by reset and computed on first read.
package me.jellysquid.mods.sodium.client.model.light.data;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.world.WorldSlice;

import net.minecraft.core.SectionPos;

public class ArrayLightDataCache extends LightDataAccess
{
    private static final int LENGTH = 20;

    private final int[] light = new int[LENGTH * LENGTH * LENGTH];
    private int xOffset;
    private int yOffset;
    private int zOffset;

    public ArrayLightDataCache(final WorldSlice world)
    {
        this.world = world;
    }

    public void reset(final SectionPos origin)
    {
        this.xOffset = origin.m_123229_() - 2;
        this.yOffset = origin.m_123234_() - 2;
        this.zOffset = origin.m_123239_() - 2;
        Arrays.fill(this.light, 0);
    }

    @Override
    public int get(final int x, final int y, final int z)
    {
        final int index = ((z - this.zOffset) * LENGTH + y - this.yOffset) * LENGTH + x - this.xOffset;
        int word = this.light[index];
        // A word of 0 (dark, no emission) is computed again; it is cheap and keeps 0 free as "empty".
        if(word == 0)
            word = this.light[index] = this.compute(x, y, z);
        return word;
    }
}
