/*
 * Mod entry point that registers the server config, subscribes itself, the shared
 * ChunkCompressionManager and the command class to the NeoForge game bus, and forwards server
 * start, every post-tick and server stop to the manager. Start and stop give each server session
 * fresh cache, tracker and stub state.
 */
package com.dradalor;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(DradaLor.MODID)
public class DradaLor {
    public static final String MODID = "dradalor";
    public static final Logger LOGGER = LogUtils.getLogger();

    public DradaLor(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);

        // Registered as a SERVER config, so the manager's Config reads belong to the running
        // server.
        modContainer.registerConfig(ModConfig.Type.SERVER, Config.SPEC);

        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(ChunkCompressionManager.getInstance());

        // Registering the class rather than an instance subscribes only its static handlers.
        NeoForge.EVENT_BUS.register(CompactorCommands.class);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("[DradaLor] Chunk Compressor-inator initialized!");
    }

    // The work is done in the shared ChunkCompressionManager instance; these handlers hook the
    // server lifecycle to drive it.
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        ChunkCompressionManager.getInstance().onServerStart(event.getServer());
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // The Post phase runs the compression scan after the server's own work for that tick.
        ChunkCompressionManager.getInstance().tick(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        ChunkCompressionManager.getInstance().onServerStop();
    }
}
