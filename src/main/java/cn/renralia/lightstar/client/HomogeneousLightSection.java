/*
 * Detects light sections whose data layer holds one value throughout and packs the block and sky
 * levels into one int, with -1 when either layer is not uniform.
 */
package cn.renralia.lightstar.client;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public final class HomogeneousLightSection
{
    private HomogeneousLightSection() {}

    public static int pack(final DataLayer blockLayer, final DataLayer skyLayer)
    {
        final int blockLight = value(blockLayer);
        final int skyLight = value(skyLayer);
        // Block in the low nibble, sky in the next; e.g. block 7, sky 15 gives 7 | 240 = 247.
        return blockLight < 0 || skyLight < 0 ? -1 : blockLight | (skyLight << 4);
    }

    public static int unpack(final int packedLight, final LightLayer lightLayer)
    {
        return lightLayer == LightLayer.BLOCK
            ? packedLight & 0x0F
            : (packedLight >>> 4) & 0x0F;
    }

    private static int value(final DataLayer layer)
    {
        // A missing layer counts as level 0; when layer.m_280098_() is false the layer is not
        // treated as uniform and yields -1.
        if(layer == null)
            return 0;
        if(!layer.m_280098_())
            return -1;

        return layer.m_62560_(0, 0, 0);
    }
}
