/*
 * Runs the mod on a MinecraftServer in a temporary world folder and drives it one tick and one
 * command line at a time, to check idle-chunk compression from end to end. A test that needs a
 * config writes serverconfig/dradalor-server.toml first. start then builds and starts the server
 * and turns compression on in the shared ChunkCompressionManager. Commands go through run, which
 * returns every feedback line in order. saveAndStub saves, sets a delay and ticks one past it, and
 * the assertions read loaded chunks, stub counts and cache sizes.
 */
package com.dradalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.dradalor.mixin.ChunkMapAccessor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loaded and run as the example starts it, on a server ticked by the test. */
class ServerJobsTest {
    /**
     * JUnit gives each test a fresh folder, so every server starts on a new world.
     */
    @TempDir
    Path world;
    private MinecraftServer server;
    /**
     * One instance serves the whole JVM, so its state carries over between tests; start sets its
     * enabled flag and delay override on every run.
     */
    private final ChunkCompressionManager manager = ChunkCompressionManager.getInstance();

    @BeforeEach
    void loadMod() {
        Main.loadMods();
    }

    @AfterEach
    void stopServer() {
        // server stays null when a test fails before start, and then there is nothing to stop.
        if (server != null) server.stopServer();
    }

    private void start(String config) throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/dradalor-server.toml"), config);
        start();
    }

    private void start() {
        server = new MinecraftServer(world);
        server.startServer();
        manager.setEnabled(true);
        manager.setDelayOverride(-1);
    }

    private List<String> run(String command, int permission) {
        List<String> feedback = new ArrayList<>();
        // The permission level decides which requires checks pass; the lambda appends each
        // feedback message's text in the order sent.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(m -> feedback.add(m.getString()), permission), command);
        return feedback;
    }

    private List<String> run(String command) {
        // Level 4 passes the check of every command the tests run. Level 2 already allows
        // compactor and forceload, and save-all needs 4.
        return run(command, 4);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    private ServerLevel level(ResourceKey<Level> dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension() == dimension) return level;
        }
        throw new IllegalArgumentException(dimension.toString());
    }

    private boolean loaded(ResourceKey<Level> dimension, int x, int z) {
        // A chunk counts as loaded only when getChunkNow finds it, and the tests expect a stubbed
        // chunk to give null.
        return level(dimension).getChunkSource().getChunkNow(x, z) != null;
    }

    /** Saves the spawn rings and lets them sit idle for the given delay. */
    private void saveAndStub(int delay) {
        run("save-all");
        run("compactor delay " + delay);
        // One tick past the delay: with a delay of 20 that is 21 ticks, the point where the idle
        // test first sees chunks stubbed.
        tick(delay + 1);
    }

    @Test
    void loadWritesTheServerConfigWithCommentsAndRegistersTheCommands() throws IOException {
        start();
        String config = Files.readString(world.resolve("serverconfig/dradalor-server.toml"));
        assertTrue(config.contains("# How long (in ticks, 20 = 1 second)"));
        assertTrue(config.contains("compressionDelayTicks = 400"));
        assertEquals(List.of("[DradaLor] Delay: 400 ticks (20.0s)"), run("compactor delay"));
    }

    @Test
    void configValuesOutOfRangeOrRefusedFallBackToTheirDefaults() throws IOException {
        // A delay of 5 and the short name nether are refused, so they fall back to 400 and the
        // end; a level of 9 is accepted as written.
        start("compressionDelayTicks = 5\ncompressionLevel = 9\nexemptDimensions = [\"nether\"]\n");
        assertEquals(400, Config.COMPRESSION_DELAY_TICKS.getAsInt());
        assertEquals(9, Config.COMPRESSION_LEVEL.getAsInt());
        assertEquals(List.of("minecraft:the_end"), Config.EXEMPT_DIMENSIONS.get());
    }

    @Test
    void idleSavedChunksAtFullLevelAreCompressedAndStubbed() {
        start();
        run("compactor delay 0");
        // Delay 0 and two ticks still stub nothing, because no chunk has been saved yet.
        tick(2);
        assertEquals(0, manager.getStubbedCount(), "fresh chunks are unsaved");
        assertEquals(0, manager.getCacheChunkCount());
        run("save-all");
        run("compactor delay 20");
        // The cache is filled by save-all itself, before any chunk is stubbed.
        assertEquals(50, manager.getCacheChunkCount(), "saves of the overworld and nether, not of the exempt end");
        tick(19);
        assertEquals(0, manager.getStubbedCount(), "still within the delay");
        tick(2);
        assertEquals(28, manager.getStubbedCount());
        assertFalse(loaded(Level.OVERWORLD, 2, 2));
        assertFalse(loaded(Level.NETHER, -2, 0));
        assertTrue(loaded(Level.OVERWORLD, 1, 2), "holds a block entity");
        assertTrue(loaded(Level.OVERWORLD, 1, 1), "level 32 is below minTicketLevel");
        assertTrue(loaded(Level.END, 2, 2), "exempt");
    }

    @Test
    void anExemptDimensionFromTheConfigIsLeftAlone() throws IOException {
        start("exemptDimensions = [\"minecraft:the_nether\"]\n");
        // Block x 48 >> 4 is chunk 3, so this forceloads overworld chunk [3, 0] with a level-31
        // ticket.
        run("forceload add 48 0");
        tick(1);
        saveAndStub(0);
        assertTrue(loaded(Level.NETHER, 2, 2));
        // The config's list replaces the default, so the end is no longer exempt and its chunks
        // are stubbed like the overworld's.
        assertFalse(loaded(Level.END, 2, 2));
        assertFalse(loaded(Level.OVERWORLD, 5, 0));
        // This is the same level-31 ticket that forceload gives, placed in the nether, where
        // nothing was stubbed.
        level(Level.NETHER).getChunkSource().addTicket(ServerChunkCache.FORCED, new ChunkPos(3, 0), 31);
        tick(1);
        assertTrue(loaded(Level.NETHER, 5, 0), "stubbed in the overworld alone: generated in the nether");
    }

    @Test
    void stubbedChunksAreReloadedFromTheCacheAndWorldgenBesideThemRebuildsThem() throws IOException {
        start();
        saveAndStub(20);
        // Deleting the overworld's saved files leaves the cache as the only source for reloading
        // its stubbed chunks.
        try (Stream<Path> files = Files.list(world.resolve("overworld"))) {
            for (Path file : files.toList()) Files.delete(file);
        }
        assertEquals(List.of("Marked chunk [3, 0] in minecraft:overworld to be force loaded"), run("forceload add 48 0"));
        tick(1);
        // [2, 0] is one chunk from the ticket on [3, 0], so its level drops from 33 to 32.
        assertTrue(loaded(Level.OVERWORLD, 2, 0), "level 33 -> 32: loaded back from the cache alone");
        assertTrue(loaded(Level.OVERWORLD, 3, 2), "generated beside stubbed [2, 2]");
        assertFalse(loaded(Level.OVERWORLD, 2, 2));
        assertEquals(ChunkStatus.FULL, ((ChunkMapAccessor) server.overworld().getChunkSource().chunkMap)
                .dradalor$getVisibleChunkMap().get(ChunkPos.asLong(2, 2)).getPersistedStatus(), "a stubbed holder reports FULL");
        assertEquals(25, manager.getStubbedCount());

        run("forceload remove 48 0");
        // 22 ticks run past the 20-tick delay that saveAndStub set, with a tick to spare.
        tick(22);
        assertFalse(loaded(Level.OVERWORLD, 2, 0), "back at level 33 and idle again: stubbed again");
    }

    @Test
    void worldgenOffTheServerThreadGetsTheChunkRebuiltOnIt() {
        start();
        saveAndStub(0);
        WorldGenRegion region = new WorldGenRegion(server.overworld());
        CompletableFuture<ChunkAccess> rebuilt = CompletableFuture.supplyAsync(
                () -> ChunkCompressionManager.reconstructForWorldgen(region, new ChunkPos(2, 2)));
        while (!rebuilt.isDone()) tick(1);
        assertEquals(2, rebuilt.join().getPos().z);
        // With nothing cached for [9, 9] the result is null, which the WorldGenRegion mixin takes
        // as the cue to let vanilla generation run.
        assertNull(ChunkCompressionManager.reconstructForWorldgen(region, new ChunkPos(9, 9)), "nothing cached");
    }

    @Test
    void compactorCommands() {
        start();
        assertEquals(6, run("compactor help").size());
        List<String> status = run("compactor status");
        assertEquals(4, status.size());
        assertEquals("[DradaLor] ON | delay 400 ticks (20.0s)", status.get(0));
        assertEquals(List.of("[DradaLor] Delay set to 0 ticks (0.0s)"), run("compactor delay 0"));
        assertEquals(0, manager.getEffectiveDelay());
        // The delay argument accepts 0 to 72000 and refuses anything outside that range with
        // Brigadier's range messages.
        assertTrue(run("compactor delay -5").get(0).startsWith("Integer must not be less than 0, found -5"));
        assertTrue(run("compactor delay 72001").get(0).startsWith("Integer must not be more than 72000, found 72001"));
        // The bare root has no command of its own, so the line is reported as incomplete.
        assertTrue(run("compactor").get(0).startsWith("Unknown or incomplete command"));

        run("compactor off");
        assertFalse(manager.isEnabled());
        assertEquals(List.of("[DradaLor] Compression is OFF; run /compactor on first"), run("compactor now"));
        tick(5);
        assertEquals(0, manager.getStubbedCount(), "no idle compression while off");
        run("compactor on");
        run("save-all");
        // save-all comes first because unsaved chunks are not compressed, as the idle test shows.
        assertEquals(List.of("[DradaLor] Compressed 28 idle chunks"), run("compactor now"));
        // The freed size is printed with two decimals, here between 0.00 and 0.09 MB.
        assertTrue(run("compactor purge").get(0).matches("\\[DradaLor\\] Cache purged \\(0\\.0\\d MB freed\\)"));
        assertEquals(0, manager.getCacheChunkCount());
    }

    @Test
    void onlyOperatorsCanRunCompactor() {
        start();
        // Below the required level the compactor node is hidden from the source, so the line fails
        // as an unknown command.
        assertTrue(run("compactor off", 0).get(0).startsWith("Unknown or incomplete command"));
        assertTrue(manager.isEnabled());
        assertNotNull(run("compactor off", 2));
        assertFalse(manager.isEnabled());
    }
}
