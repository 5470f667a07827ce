// Stand-in for Minecraft's LightEngine (plain stand-in): section data is queued, published by
// runLightUpdates, and read per block.
package net.minecraft.world.level.lighting;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LightEngine
{
    private final LayerLightSectionStorage<?> storage;
    private final Map<Long, DataLayer> queued = new LinkedHashMap<>();

    public LightEngine(final LightChunkGetter chunkSource, final LayerLightSectionStorage<?> storage)
    {
        this.storage = storage;
    }

    public int getLightValue(final BlockPos pos)
    {
        final DataLayer layer = this.storage.getDataLayer(SectionPos.of(pos).m_123252_());
        return layer == null ? 0 : layer.m_62560_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    public void queueSectionData(final long sectionPos, final DataLayer dataLayer)
    {
        this.queued.put(sectionPos, dataLayer);
    }

    /** Publishes the queued section data and answers how many sections changed. */
    public int runLightUpdates()
    {
        final int updates = this.queued.size();
        this.queued.forEach(this.storage::setDataLayer);
        this.queued.clear();
        return updates;
    }
}
