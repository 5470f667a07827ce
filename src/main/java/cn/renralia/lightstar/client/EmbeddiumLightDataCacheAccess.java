/*
 * Loads persistent light data for a world id and render context into a cache, and stores it back.
 */
package cn.renralia.lightstar.client;

import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;

public interface EmbeddiumLightDataCacheAccess
{
    void lightstar$loadPersistentData(long worldId, ChunkRenderContext context);

    void lightstar$storePersistentData();
}
