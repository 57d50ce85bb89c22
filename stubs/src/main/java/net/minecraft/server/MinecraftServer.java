// Stand-in for Minecraft's dedicated server: the three vanilla levels with a spawn ticket each, the
// registered SERVER configs, a tick loop of 20 ticks a second, autosave, and console commands.
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int AUTOSAVE_INTERVAL = 6000;

    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    /** Runs on the thread that becomes the server thread. */
    public void startServer() {
        serverThread = Thread.currentThread();
        LOGGER.info("Starting server on {}", worldFolder);
        ModConfig.loadConfigs(ModConfig.Type.SERVER, worldFolder.resolve("serverconfig"));
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            ServerLevel level = new ServerLevel(this, key, worldFolder.resolve(key.location().path()));
            levels.put(key, level);
            // Each of the three levels gets a start ticket at chunk 0, 0 here, while vanilla adds
            // its start ticket only to the overworld, around the spawn point.
            level.getChunkSource().addTicket(ServerChunkCache.START, new ChunkPos(0, 0), 31);
            level.getChunkSource().tick();
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Done! Type \"stop\" to stop the server");
    }

    /** Ticks 20 times a second until halted, then stops. */
    public void runServer() {
        while (running) {
            long next = System.nanoTime() + 50_000_000L;
            tickServer();
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
        stopServer();
    }

    public void tickServer() {
        tickCount++;
        // Queued tasks all run at the start of the tick, while vanilla runs them in the wait
        // between ticks.
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        for (ServerLevel level : levels.values()) level.getChunkSource().tick();
        if (tickCount % AUTOSAVE_INTERVAL == 0) saveAllChunks();
        // Only ServerTickEvent.Post is posted; NeoForge also posts ServerTickEvent.Pre before the
        // tick's work.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void halt() {
        running = false;
    }

    public void stopServer() {
        LOGGER.info("Stopping server");
        saveAllChunks();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public void saveAllChunks() {
        // Only chunk data is saved, while vanilla's saveAllChunks also writes level and player
        // data.
        for (ServerLevel level : levels.values()) level.getChunkSource().chunkMap.saveAllChunks();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack(CommandSource source, int permissionLevel) {
        return new CommandSourceStack(source, permissionLevel, this);
    }

    /** The console: permission 4, feedback to the log. */
    public CommandSourceStack createCommandSourceStack() {
        return createCommandSourceStack(message -> LOGGER.info(message.getString()), 4);
    }
}
