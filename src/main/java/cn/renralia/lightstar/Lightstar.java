/*
 * Clears the dynamic-light slot registry and the persistent light cache whenever the client logs
 * in or out, so per-thread build states and cached section light never outlive a connection. The
 * constructor only registers those two listeners and writes startup log lines.
 */
package cn.renralia.lightstar;

import cn.renralia.lightstar.client.EmbeddiumDynamicLightRegistry;
import cn.renralia.lightstar.client.PersistentLightCache;

import com.mojang.logging.LogUtils;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(Lightstar.MOD_ID)
public final class Lightstar
{
    public static final String MOD_ID = "lightstar";
    private static final Logger LOGGER = LogUtils.getLogger();

    public Lightstar()
    {
        MinecraftForge.EVENT_BUS.addListener(this::lightstar$onClientLogin);
        MinecraftForge.EVENT_BUS.addListener(this::lightstar$onClientLogout);

        // Only logs; no other behaviour in this class depends on whether Distant Horizons is
        // present.
        if(ModList.get().isLoaded("distanthorizons"))
        {
            LOGGER.info("Distant Horizons detected; preserving all vanilla light packets and update semantics");
        }

        LOGGER.info("Lightstar client lighting cache initialized");
    }

    private void lightstar$onClientLogin(final ClientPlayerNetworkEvent.LoggingIn event)
    {
        // Clearing the registry first calls endBuild on any bound state before its slot is
        // released, and the persistent cache drops every entry; world ids stay assigned.
        EmbeddiumDynamicLightRegistry.clear();
        PersistentLightCache.clear();
    }

    private void lightstar$onClientLogout(final ClientPlayerNetworkEvent.LoggingOut event)
    {
        EmbeddiumDynamicLightRegistry.clear();
        PersistentLightCache.clear();
    }
}
