// Stand-in for Minecraft's LightTexture (plain stand-in): packed lightmaps hold block light times 16 in
// bits 0-19 and sky light times 16 from bit 20.
package net.minecraft.client.renderer;

public final class LightTexture
{
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightTexture() {}

    public static int pack(final int blockLight, final int skyLight)
    {
        return blockLight << 4 | skyLight << 20;
    }

    public static int m_109883_(final int packed)
    {
        return packed >> 4 & 0xFFFF;
    }
}
