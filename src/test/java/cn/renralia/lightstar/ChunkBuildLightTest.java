package cn.renralia.lightstar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renralia.lightstar.TestWorld.CountingBlock;
import cn.renralia.lightstar.client.PersistentLightCache;

import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;
import me.jellysquid.mods.sodium.client.world.WorldSlice;
import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

class ChunkBuildLightTest
{
    private static final BlockPos POS = new BlockPos(1, 65, 1);

    private static int build(final BlockRenderCache cache, final ClonedChunkSection[] sections)
    {
        TestWorld.init(cache, sections);
        final int word = TestWorld.get(cache, POS);
        cache.cleanup();
        return word;
    }

    @Test
    void aPositionIsComputedOncePerBuild()
    {
        final CountingBlock block = new CountingBlock();
        final BlockRenderCache cache = TestWorld.cache(new ClientLevel());
        TestWorld.init(cache, TestWorld.sections(new BlockState(block, 0), new DataLayer(), new DataLayer()));
        TestWorld.get(cache, POS);
        TestWorld.get(cache, new BlockPos(2, 65, 1));
        TestWorld.get(cache, POS);
        assertEquals(2, block.calls);
        cache.cleanup();

        build(cache, TestWorld.sections(new BlockState(block, 0), new DataLayer(), new DataLayer()));
        assertEquals(3, block.calls);
    }

    @Test
    void aRebuildOfTheSameClonesInTheSameWorldRestoresTheFirstBuildsLight()
    {
        PersistentLightCache.clear();
        final CountingBlock block = new CountingBlock();
        final ClonedChunkSection[] sections = TestWorld.sections(new BlockState(block, 0), new DataLayer(6), new DataLayer(9));
        final ClientLevel level = new ClientLevel();
        final BlockRenderCache cache = TestWorld.cache(level);
        final int word = build(cache, sections);
        assertEquals(0x96, word);
        assertEquals(word, build(TestWorld.cache(level), sections.clone()));
        assertEquals(1, block.calls);

        final ClonedChunkSection[] recloned = sections.clone();
        recloned[0] = new ClonedChunkSection(new BlockState[4096], null, null);
        assertEquals(word, build(cache, recloned));
        assertEquals(2, block.calls);
        build(TestWorld.cache(new ClientLevel()), sections);
        assertEquals(3, block.calls);
    }

    /** A state of a block that inherits the context-free emission, counting how often its emission is read. */
    private static final class CountingState extends BlockState
    {
        private int reads;

        CountingState()
        {
            super(new Block(), 4);
        }

        @Override
        public int m_60791_()
        {
            this.reads++;
            return super.m_60791_();
        }
    }

    @Test
    void emissionIsCachedPerStateUnlessTheBlockOverridesIt()
    {
        final CountingState inherited = new CountingState();
        final CountingBlock overriding = new CountingBlock();
        for(final BlockState state : new BlockState[] {inherited, new BlockState(overriding, 0)})
        {
            final BlockRenderCache cache = TestWorld.cache(new ClientLevel());
            TestWorld.init(cache, TestWorld.sections(state, new DataLayer(), new DataLayer()));
            for(int x = 0; x < 3; x++)
                TestWorld.get(cache, new BlockPos(x, 70, 3));
        }
        assertEquals(1, inherited.reads);
        assertEquals(3, overriding.calls);
    }

    @Test
    void worldSliceAnswersUniformAndVariedSectionsAndNothingOutside() throws NoSuchMethodException
    {
        final DataLayer varied = new DataLayer();
        varied.set(3, 4, 5, 9);
        final ClonedChunkSection[] sections = TestWorld.sections(new BlockState(new Block(), 0), varied, new DataLayer(15));
        sections[0] = new ClonedChunkSection(new BlockState[4096], new DataLayer(2), new DataLayer(12));
        final BlockRenderCache cache = TestWorld.cache(new ClientLevel());
        TestWorld.init(cache, sections);
        final WorldSlice slice = cache.getWorldSlice();

        final BlockPos inVaried = new BlockPos(3, 68, 5);
        assertEquals(9, slice.m_45517_(LightLayer.BLOCK, inVaried));
        assertEquals(15, slice.m_45517_(LightLayer.SKY, inVaried));
        assertEquals(0, slice.m_45517_(LightLayer.BLOCK, new BlockPos(4, 68, 5)));
        assertEquals(9, slice.m_45524_(inVaried, 11));
        final BlockPos inUniform = new BlockPos(-16, 48, -1);
        assertEquals(2, slice.m_45517_(LightLayer.BLOCK, inUniform));
        assertEquals(12, slice.m_45517_(LightLayer.SKY, inUniform));
        assertEquals(8, slice.m_45524_(inUniform, 4));
        final BlockPos outside = new BlockPos(-17, 48, -1);
        assertEquals(0, slice.m_45517_(LightLayer.SKY, outside));
        assertEquals(0, slice.m_45524_(outside, 0));

        slice.m_45517_(LightLayer.BLOCK, inVaried);
        slice.copyData(new ChunkRenderContext(TestWorld.ORIGIN, TestWorld.sections(new BlockState(new Block(), 0), new DataLayer(), new DataLayer())));
        assertEquals(0, slice.m_45517_(LightLayer.BLOCK, inVaried));
        assertEquals(0, slice.m_45517_(LightLayer.BLOCK, inUniform));
        assertTrue(WorldSlice.class.getMethod("m_45517_", LightLayer.class, BlockPos.class).isAnnotationPresent(MixinMerged.class));
    }
}
