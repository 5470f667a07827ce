// Replacement for Embeddium's BlockRenderCache (small working replacement): a chunk builder's world slice
// and light cache, made ready for each build by init and released by cleanup.
package me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline;

import me.jellysquid.mods.sodium.client.model.light.data.ArrayLightDataCache;
import me.jellysquid.mods.sodium.client.world.WorldSlice;
import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class BlockRenderCache
{
    private final WorldSlice worldSlice;
    private final ArrayLightDataCache lightDataCache;

    public BlockRenderCache(final Minecraft client, final ClientLevel world)
    {
        // Both arguments go unused; Embeddium builds its slice and renderers from them.
        this.worldSlice = new WorldSlice();
        this.lightDataCache = new ArrayLightDataCache(this.worldSlice);
    }

    public WorldSlice getWorldSlice()
    {
        return this.worldSlice;
    }

    public ArrayLightDataCache getLightDataCache()
    {
        return this.lightDataCache;
    }

    public void init(final ChunkRenderContext context)
    {
        this.lightDataCache.reset(context.getOrigin());
        this.worldSlice.copyData(context);
    }

    public void cleanup()
    {
        this.worldSlice.reset();
    }
}
