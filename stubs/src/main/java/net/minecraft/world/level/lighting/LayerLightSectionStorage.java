// Stand-in for Minecraft's LayerLightSectionStorage (plain stand-in): the light layers of sections by
// packed section position.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.DataLayer;

public class LayerLightSectionStorage<M>
{
    private final Map<Long, DataLayer> sections = new HashMap<>();

    public DataLayer getDataLayer(final long sectionPos)
    {
        return this.sections.get(sectionPos);
    }

    public void setDataLayer(final long sectionPos, final DataLayer layer)
    {
        this.sections.put(sectionPos, layer);
    }
}
