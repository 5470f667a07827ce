package cn.renralia.lightstar;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;
import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

/** The 27 sections around the section at ORIGIN (blocks 0-15, 64-79, 0-15), built as Embeddium's chunk builder does. */
final class TestWorld
{
    static final SectionPos ORIGIN = new SectionPos(0, 4, 0);

    private TestWorld() {}

    /** Fresh clones, every block in one state; the section built takes the given layers, the others are dark under open sky. */
    static ClonedChunkSection[] sections(final BlockState state, final DataLayer blockLight, final DataLayer skyLight)
    {
        final BlockState[] states = new BlockState[4096];
        Arrays.fill(states, state);
        final ClonedChunkSection[] sections = new ClonedChunkSection[27];
        for(int index = 0; index < sections.length; index++)
            sections[index] = new ClonedChunkSection(states, new DataLayer(), new DataLayer(15));
        sections[13] = new ClonedChunkSection(states, blockLight, skyLight);
        return sections;
    }

    static BlockRenderCache cache(final ClientLevel level)
    {
        return new BlockRenderCache(new Minecraft(), level);
    }

    static void init(final BlockRenderCache cache, final ClonedChunkSection[] sections)
    {
        cache.init(new ChunkRenderContext(ORIGIN, sections));
    }

    static int get(final BlockRenderCache cache, final BlockPos pos)
    {
        return cache.getLightDataCache().get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** A modded block whose emission depends on where it stands: it is asked on every compute. */
    static class CountingBlock extends Block
    {
        int calls;

        @Override
        public int getLightEmission(final BlockState state, final BlockGetter level, final BlockPos pos)
        {
            this.calls++;
            return 0;
        }
    }
}
