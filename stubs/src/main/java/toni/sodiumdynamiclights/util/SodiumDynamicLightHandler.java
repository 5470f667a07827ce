// Replacement for Sodium Dynamic Lights' Embeddium pipeline hook (small working replacement): the position
// being lit on this thread, and the lightmap of a light word raised by the dynamic light there.
package toni.sodiumdynamiclights.util;

import net.minecraft.core.BlockPos;

import toni.sodiumdynamiclights.SodiumDynamicLights;

public interface SodiumDynamicLightHandler
{
    ThreadLocal<BlockPos.MutableBlockPos> lightPos = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /** Words with bit 30 set keep their lightmap. */
    static int getLightmap(final BlockPos pos, final int word, final int lightmap)
    {
        final SodiumDynamicLights lights = SodiumDynamicLights.get();
        if(!lights.config.getDynamicLightsMode().isEnabled() || (word >>> 30 & 1) != 0)
            return lightmap;
        return lights.getLightmapWithDynamicLight(lights.getDynamicLightLevel(pos), lightmap);
    }
}
