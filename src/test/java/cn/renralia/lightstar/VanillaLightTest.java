package cn.renralia.lightstar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

class VanillaLightTest
{
    private static final BlockPos POS = new BlockPos(1, 2, 3);

    @Test
    void dataLayerReadsBothNibblesOfAByteAndItsDefaultWithoutAnArray() throws NoSuchMethodException
    {
        final DataLayer layer = new DataLayer(7);
        assertEquals(7, layer.m_62560_(1, 0, 0));
        layer.set(0, 0, 0, 3);
        layer.set(1, 0, 0, 12);
        assertEquals(3, layer.m_62560_(0, 0, 0));
        assertEquals(12, layer.m_62560_(1, 0, 0));
        assertEquals(7, layer.m_62560_(2, 0, 0));
        assertTrue(DataLayer.class.getMethod("m_62560_", int.class, int.class, int.class).isAnnotationPresent(MixinMerged.class));
    }

    private static LightEngine engine(final DataLayer layer)
    {
        final LightEngine engine = new LightEngine(null, new LayerLightSectionStorage<>());
        engine.queueSectionData(SectionPos.of(POS).m_123252_(), layer);
        engine.runLightUpdates();
        return engine;
    }

    @Test
    void lightEngineReadsAreCachedUntilUpdatesRunOrSectionDataIsQueued()
    {
        final DataLayer layer = new DataLayer(5);
        final LightEngine engine = engine(layer);
        assertEquals(5, engine.getLightValue(POS));
        layer.set(1, 2, 3, 9);
        assertEquals(5, engine.getLightValue(POS));
        assertEquals(2, engine(new DataLayer(2)).getLightValue(POS));

        engine.runLightUpdates();
        assertEquals(9, engine.getLightValue(POS));
        layer.set(1, 2, 3, 4);
        assertEquals(9, engine.getLightValue(POS));
        engine.queueSectionData(new SectionPos(5, 5, 5).m_123252_(), new DataLayer());
        assertEquals(4, engine.getLightValue(POS));
    }

    @Test
    void aReadThatLightUpdatesOvertakeIsNotCachedAsCurrent()
    {
        final LightEngine[] engine = new LightEngine[1];
        final DataLayer layer = new DataLayer(5)
        {
            @Override
            public int m_62560_(final int x, final int y, final int z)
            {
                engine[0].queueSectionData(SectionPos.of(POS).m_123252_(), new DataLayer(9));
                engine[0].runLightUpdates();
                return super.m_62560_(x, y, z);
            }
        };
        engine[0] = engine(layer);
        assertEquals(5, engine[0].getLightValue(POS));
        assertEquals(9, engine[0].getLightValue(POS));
    }
}
