// Stand-in for the dedicated server's Main and the mod loader's part in it: builds the mod event bus
// and container, constructs the mod, posts common setup, then runs the server on a world folder
// (run/world by default) with console lines from standard input run as commands until "stop".
package net.minecraft.server;

import com.dradalor.DradaLor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

public final class Main {
    private static boolean modsLoaded;

    private Main() {
    }

    /** Loads the mod once per JVM, as the loader does before any server starts. */
    public static synchronized void loadMods() {
        if (modsLoaded) return;
        modsLoaded = true;
        IEventBus modEventBus = new EventBus();
        new DradaLor(modEventBus, new ModContainer(DradaLor.MODID));
        modEventBus.post(new FMLCommonSetupEvent());
    }

    public static void main(String[] args) throws InterruptedException {
        loadMods();
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run/world"));
        Thread serverThread = new Thread(() -> {
            server.startServer();
            server.runServer();
        }, "Server thread");
        serverThread.start();
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String command = line.trim();
                    if (!command.isEmpty()) server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        serverThread.join();
    }
}
