package cn.renralia.lightstar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.EmbeddiumDynamicLightStateAccess;
import cn.renralia.lightstar.client.SodiumDynamicLightsCompat;

import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;
import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.DynamicLightsMode;
import toni.sodiumdynamiclights.SodiumDynamicLights;
import toni.sodiumdynamiclights.util.SodiumDynamicLightHandler;

class DynamicLightsTest
{
    private static final SodiumDynamicLights LIGHTS = SodiumDynamicLights.get();
    private static final DynamicLightSource TORCH = new DynamicLightSource(new BlockPos(8, 72, 8), 14);
    private static final BlockPos NEAR = new BlockPos(8, 72, 9);
    private static final BlockPos BRIGHT = new BlockPos(8, 72, 10);
    private static final BlockPos FAR = new BlockPos(-2, 64, -2);

    private final BlockRenderCache cache = TestWorld.cache(new ClientLevel());

    @BeforeEach
    void reset()
    {
        LIGHTS.config.setDynamicLightsMode(DynamicLightsMode.REALTIME);
        LIGHTS.clearLightSources();
        LIGHTS.addLightSource(TORCH);
    }

    /** Starts a build whose section holds block light 13 at BRIGHT and none elsewhere, under sky light 0. */
    private void build(final Block block)
    {
        final DataLayer blockLight = new DataLayer();
        blockLight.set(8, 8, 10, 13);
        TestWorld.init(this.cache, TestWorld.sections(new BlockState(block, 0), blockLight, new DataLayer()));
    }

    /** Reads the lightmap at a position of the build as SDL's pipeline hook does. */
    private int read(final BlockPos pos)
    {
        final int word = TestWorld.get(this.cache, pos);
        return SodiumDynamicLightHandler.getLightmap(SodiumDynamicLightHandler.lightPos.get(), word, LightDataAccess.getLightmap(word));
    }

    @Test
    void buildLightmapsAreOnlyRaisedToNearbySources()
    {
        this.build(new Block());
        assertEquals(LightTexture.pack(13, 0), this.read(NEAR));
        assertEquals(LightTexture.pack(0, 15), this.read(FAR));
        assertEquals(LightTexture.pack(13, 0), this.read(BRIGHT));
        TestWorld.get(this.cache, NEAR);
        assertEquals(0, SodiumDynamicLightHandler.getLightmap(SodiumDynamicLightHandler.lightPos.get(), 1 << 30, 0));
        this.cache.cleanup();

        LIGHTS.config.setDynamicLightsMode(DynamicLightsMode.OFF);
        this.build(new Block());
        assertEquals(0, this.read(NEAR));
        this.cache.cleanup();
    }

    private static void assertAdvances(final Runnable change)
    {
        final int epoch = SodiumDynamicLightsCompat.currentSourceEpoch();
        change.run();
        assertNotEquals(epoch, SodiumDynamicLightsCompat.currentSourceEpoch());
    }

    @Test
    void sourceChangesAndRealUpdatesAdvanceTheEpochSoTheNextBuildSeesThem() throws InterruptedException
    {
        this.build(new Block());
        assertEquals(LightTexture.pack(13, 0), this.read(NEAR));
        this.cache.cleanup();
        assertAdvances(() -> LIGHTS.removeLightSource(TORCH));
        this.build(new Block());
        assertEquals(0, this.read(NEAR));
        this.cache.cleanup();

        assertAdvances(() -> LIGHTS.addLightSource(TORCH));
        assertAdvances(() -> LIGHTS.removeLightSources(source -> source == TORCH));
        assertAdvances(LIGHTS::clearLightSources);
        Thread.sleep(2);
        assertAdvances(() -> LIGHTS.updateAll(new LevelRenderer()));
        LIGHTS.config.setDynamicLightsMode(DynamicLightsMode.OFF);
        final int epoch = SodiumDynamicLightsCompat.currentSourceEpoch();
        LIGHTS.updateAll(new LevelRenderer());
        assertEquals(epoch, SodiumDynamicLightsCompat.currentSourceEpoch());
    }

    @Test
    void staticLightComputedInABuildHasNoDynamicLightWhileSdlComputesAsBeforeOutside()
    {
        final double[] seen = new double[2];
        this.build(new Block()
        {
            @Override
            public int getLightEmission(final BlockState state, final BlockGetter level, final BlockPos pos)
            {
                seen[0] = LIGHTS.getDynamicLightLevel(pos);
                seen[1] = LIGHTS.getLightmapWithDynamicLight(12.0, 0);
                return 0;
            }
        });
        TestWorld.get(this.cache, NEAR);
        assertEquals(0.0, seen[0]);
        assertEquals(0.0, seen[1]);
        this.cache.cleanup();
        assertEquals(13.0, LIGHTS.getDynamicLightLevel(NEAR));
        assertEquals(LightTexture.pack(12, 0), LIGHTS.getLightmapWithDynamicLight(12.0, 0));
    }

    @Test
    void cleanupEndsAndUnbindsTheBuildSoLaterReadsAreSdlsOwn()
    {
        this.build(new Block());
        TestWorld.get(this.cache, NEAR);
        final BlockPos buildPosition = SodiumDynamicLightHandler.lightPos.get();
        this.cache.cleanup();
        assertNull(EmbeddiumDynamicLightRegistry.active());
        assertNull(((EmbeddiumDynamicLightStateAccess)this.cache.getLightDataCache()).lightstar$getDynamicLightState().sourceSnapshot());
        assertNotSame(buildPosition, SodiumDynamicLightHandler.lightPos.get());
        LIGHTS.addLightSource(new DynamicLightSource(FAR, 15));
        assertEquals(LightTexture.pack(15, 0), SodiumDynamicLightHandler.getLightmap(FAR, 0, 0));
    }
}
