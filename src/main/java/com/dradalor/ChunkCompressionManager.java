/*
 * Scans every loaded chunk holder in non-exempt levels each server tick, feeds idle or active
 * state into a ChunkAccessTracker, and once a chunk has stayed idle for the effective delay
 * serializes it and stores the compressed NBT in a process-wide cache. With FORCE_UNLOAD_IDLE set,
 * a cached FULL chunk is also stubbed: its holder's futures point at the unloaded sentinel and its
 * position joins the stubbed set until a load event removes it. Worldgen can rebuild a cached
 * chunk through reconstructForWorldgen. Event handlers keep the tracker, stub set and cache in
 * step with ticket changes, loads, saves and unloads.
 */
package com.dradalor;

import com.dradalor.mixin.ChunkHolderAccessor;
import com.dradalor.mixin.ChunkMapAccessor;
import com.dradalor.mixin.ChunkStorageAccessor;
import com.dradalor.mixin.GenerationChunkHolderAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkTicketLevelUpdatedEvent;

import org.slf4j.Logger;

/**
 * Watches chunk ticket events and, once a chunk has been idle for the configured delay,
 * serializes it to NBT and compresses it into the cache. Optionally it then hard-evicts the
 * LevelChunk from the chunk holder; such a chunk can later be reconstructed from the cached NBT.
 */
public final class ChunkCompressionManager {

    private static final Logger LOGGER = DradaLor.LOGGER;

    /** Shared so worldgen can also hit the cache. Recreated on server start. */
    private static volatile CompressedChunkCache cache;

    /**
     * Idle-since ticks per level; emptied on server start and stop.
     */
    private final ChunkAccessTracker tracker = new ChunkAccessTracker();

    /**
     * Packed positions (== ChunkPos.toLong()) currently hard-evicted, per dimension, so we don't try
     * to compress them again while waiting for chunks to load.
     */
    private final Map<ResourceKey<Level>, LongOpenHashSet> stubbed = new HashMap<>();
    /**
     * Set by onServerStart and nulled by onServerStop; compressAllIdleNow needs it set, and
     * onTicketLevelUpdated ignores events while it is null.
     */
    private MinecraftServer server;
    /** Runtime-mutable overrides. */
    private volatile int runtimeDelayTicks = -1;   // -1 = use config value
    /**
     * Only tick checks this flag; compressAllIdleNow and the event handlers run regardless.
     */
    private volatile boolean runtimeEnabled = true;

    /**
     * Lifetime totals that onServerStart does not reset; only compressChunk adds to them, so
     * entries cached by onChunkSave are not counted.
     */
    private long totalCompressed = 0;
    private long totalStubbed = 0;
    private long totalRawBytesCached = 0;
    private long totalCompressedBytesCached = 0;

    private ChunkCompressionManager() {}

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * guarantees exactly one instance across threads.
     */
    private static final class Holder {
        private static final ChunkCompressionManager INSTANCE = new ChunkCompressionManager();
    }

    /**
     * Single shared instance.
     */
    public static ChunkCompressionManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Double-checked lazy creation: the volatile read skips the lock once a cache exists, and
     * after onServerStop has nulled it the next caller, such as worldgen, builds a fresh one from
     * current config.
     */
    public static CompressedChunkCache getCache() {
        CompressedChunkCache c = cache;
        if (c == null) {
            synchronized (ChunkCompressionManager.class) {
                if (cache == null) cache = newCache();
                c = cache;
            }
        }
        return c;
    }

    /**
     * Exact string match of the full dimension id, such as minecraft:the_nether, against each
     * configured entry.
     */
    public static boolean isExempt(ResourceKey<Level> dimension) {
        String id = dimension.location().toString();
        for (String exempt : Config.EXEMPT_DIMENSIONS.get()) {
            if (exempt.equals(id)) return true;
        }
        return false;
    }

    /**
     * Casting to long before multiplying keeps the byte limit from overflowing int: 64 MB gives 64
     * * 1024 * 1024 = 67108864, while 2048 MB would exceed Integer.MAX_VALUE in int arithmetic.
     */
    private static CompressedChunkCache newCache() {
        return new CompressedChunkCache(
                Config.MAX_CACHE_CHUNKS.getAsInt(),
                (long) Config.MAX_CACHE_MB.getAsInt() * 1024L * 1024L);
    }

    public boolean isEnabled() {
        return runtimeEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.runtimeEnabled = enabled;
        LOGGER.info("[DradaLor] Runtime compression {}", enabled ? "enabled" : "disabled");
    }

    /**
     * Any negative override falls back to config; 0 compresses a chunk on the same tick it is
     * first seen idle, since serverTick - since is then 0.
     */
    public int getEffectiveDelay() {
        return runtimeDelayTicks >= 0 ? runtimeDelayTicks : Config.COMPRESSION_DELAY_TICKS.getAsInt();
    }

    public void setDelayOverride(int ticks) {
        this.runtimeDelayTicks = ticks;
        // Seconds assume 20 ticks per second, so 1200 ticks logs 60.0s.
        LOGGER.info("[DradaLor] Idle delay set to {} ticks ({})", getEffectiveDelay(), getEffectiveDelay() / 20.0 + "s");
    }

    /**
     * Manual pass that ignores the idle delay and the runtime flag; returns how many chunks were
     * newly cached.
     */
    public int compressAllIdleNow() {
        int done = 0;
        for (ServerLevel level : server.getAllLevels()) {
            if (isExempt(level.dimension())) continue;
            done += compressAllIdleIn(level);
        }
        return done;
    }

    /**
     * Applies the same skips as tick (ticket level below MIN_TICKET_LEVEL, players in view,
     * already stubbed, generation references) but neither reads nor updates the tracker.
     */
    private int compressAllIdleIn(ServerLevel level) {
        ChunkMap chunkMap = level.getChunkSource().chunkMap;
        Long2ObjectLinkedOpenHashMap<ChunkHolder> visible =
                ((ChunkMapAccessor) chunkMap).dradalor$getVisibleChunkMap();
        // A null map from the accessor is treated as a level with nothing to compress.
        if (visible == null) return 0;
        int done = 0;
        for (ChunkHolder holder : visible.values()) {
            if (holder.getTicketLevel() < Config.MIN_TICKET_LEVEL.getAsInt()) continue;
            ChunkPos pos = holder.getPos();
            if (!chunkMap.getPlayers(pos, false).isEmpty() || isStubbed(level.dimension(), pos.toLong())) continue;
            if (holder.getGenerationRefCount() > 0) continue;
            if (compressChunk(level, chunkMap, holder, pos)) done++;
        }
        return done;
    }

    /**
     * Returns the byte count the cache reported just before clearing; lifetime totals and stub
     * marks are left as they are.
     */
    public long purgeCache() {
        CompressedChunkCache c = getCache();
        long bytes = c.bytes();
        int chunks = c.size();
        c.clear();
        LOGGER.info("[DradaLor] Purged cache ({} chunks, {} MB freed)", chunks, bytes / 1024.0 / 1024.0);
        return bytes;
    }

    /**
     * Sums stubbed positions across all dimensions.
     */
    public int getStubbedCount() {
        return stubbed.values().stream().mapToInt(LongOpenHashSet::size).sum();
    }

    public long getTotalCompressed() {
        return totalCompressed;
    }

    public long getTotalStubbed() {
        return totalStubbed;
    }

    public long getTotalRawBytesCached() {
        return totalRawBytesCached;
    }

    public long getTotalCompressedBytesCached() {
        return totalCompressedBytesCached;
    }

    public long getCacheRawBytes() {
        return getCache().rawBytes();
    }

    public long getCacheBytes() {
        return getCache().bytes();
    }

    public int getCacheChunkCount() {
        return getCache().size();
    }

    /**
     * The three stub-set methods lock this manager instance around their map access.
     */
    public synchronized boolean isStubbed(ResourceKey<Level> dimension, long packedPos) {
        LongOpenHashSet positions = stubbed.get(dimension);
        return positions != null && positions.contains(packedPos);
    }
    private synchronized void markStubbed(ResourceKey<Level> dimension, long packedPos) {
        stubbed.computeIfAbsent(dimension, d -> new LongOpenHashSet()).add(packedPos);
    }
    public synchronized void unmarkStubbed(ResourceKey<Level> dimension, long packedPos) {
        LongOpenHashSet positions = stubbed.get(dimension);
        if (positions != null) positions.remove(packedPos);
    }


    /**
     * Returns null when the position is not cached, cannot be decompressed, the level has no
     * server, or the read fails or times out; otherwise a ChunkAccess rebuilt from the cached NBT.
     * The cache entry and stub mark are left in place.
     */
    public static ChunkAccess reconstructForWorldgen(WorldGenRegion region, ChunkPos pos) {
        ServerLevel level = region.getLevel();
        byte[] cached = getCache().get(level.dimension(), pos.toLong());
        if (cached == null) return null;
        CompoundTag tag;
        try {
            tag = CompressedChunkCache.decompressNbt(cached);
        } catch (Exception e) {
            LOGGER.warn("[DradaLor] Could not decompress stubbed chunk {} for worldgen", pos, e);
            return null;
        }
        ChunkMap chunkMap = level.getChunkSource().chunkMap;
        // ChunkSerializer.read needs the POI manager and region storage info, which are pulled out
        // of the ChunkMap through accessors.
        final PoiManager poiManager =
                ((ChunkMapAccessor) chunkMap).dradalor$getPoiManager();
        final RegionStorageInfo storageInfo =
                ((ChunkStorageAccessor) chunkMap).dradalor$storageInfo();
        final MinecraftServer server = level.getServer();
        if (server == null) return null;

        // Already on the server thread, the read runs directly instead of waiting on a task that
        // this same thread would have to run.
        if (server.isSameThread()) {
            try {
                ChunkAccess result = ChunkSerializer.read(level, poiManager, storageInfo, pos, tag);
                LOGGER.info("[DradaLor] Reconstructed stubbed chunk {} for worldgen (on server thread)", pos);
                return result;
            } catch (Exception e) {
                LOGGER.warn("[DradaLor] Could not reconstruct stubbed chunk {} for worldgen", pos, e);
                return null;
            }
        }

        // Off-thread callers hand the read to the server thread and wait; catching Throwable makes
        // sure the future completes, so a failed read reports its error instead of being waited on
        // until the timeout.
        CompletableFuture<ChunkAccess> future = new CompletableFuture<>();
        server.execute(() -> {
            try {
                ChunkAccess result = ChunkSerializer.read(level, poiManager, storageInfo, pos, tag);
                LOGGER.info("[DradaLor] Reconstructed stubbed chunk {} for worldgen (on server thread via worker)", pos);
                future.complete(result);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            // Blocks this thread for up to 10 seconds while the server thread reconstructs the chunk.
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, an interrupt or an exception from the read all end here and yield null.
            LOGGER.warn("[DradaLor] Could not reconstruct stubbed chunk {} for worldgen in time", pos, e);
            return null;
        }
    }

    /**
     * Each session starts with a fresh cache sized from current config and empty tracker and stub
     * state.
     */
    public void onServerStart(MinecraftServer server) {
        this.server = server;
        cache = newCache();
        tracker.clearAll();
        stubbed.clear();
        LOGGER.info("[DradaLor] Chunk compression enabled (delay={} ticks, lz4Level={}, cache={} chunks / {} MB, stubIdle={})",
                Config.COMPRESSION_DELAY_TICKS.getAsInt(), Config.COMPRESSION_LEVEL.getAsInt(),
                Config.MAX_CACHE_CHUNKS.getAsInt(), Config.MAX_CACHE_MB.getAsInt(),
                Config.FORCE_UNLOAD_IDLE.getAsBoolean());
    }

    public void onServerStop() {
        // With the cache nulled, a later getCache call lazily builds a new one.
        cache = null;
        tracker.clearAll();
        stubbed.clear();
        server = null;
    }

    /**
     * Holders at or above MIN_TICKET_LEVEL with no players and no generation references are marked
     * idle, and compressed once idle long enough: with a delay of 600, a chunk first seen idle at
     * tick 1000 keeps since=1000 and is compressed at tick 1600 if it stays idle throughout.
     */
    public void tick(MinecraftServer server) {
        if (server == null || server.overworld() == null || !runtimeEnabled) return;
        long serverTick = server.getTickCount();
        final int delayTicks = getEffectiveDelay();
        for (ServerLevel level : server.getAllLevels()) {
            if (isExempt(level.dimension())) continue;
            ChunkMap chunkMap = level.getChunkSource().chunkMap;
            // Grab the map once, and access it with a live for-each loop, reading over it rather
            // than copying.
            Long2ObjectLinkedOpenHashMap<ChunkHolder> visible =
                    ((ChunkMapAccessor) chunkMap).dradalor$getVisibleChunkMap();
            if (visible == null) continue;
            for (ChunkHolder holder : visible.values()) {
                if (holder.getTicketLevel() < Config.MIN_TICKET_LEVEL.getAsInt()) continue;
                ChunkPos pos = holder.getPos();
                // Players in view reset the idle clock.
                if (!chunkMap.getPlayers(pos, false).isEmpty()) {
                    tracker.markActive(level, pos.toLong());
                    continue;
                }
                if (isStubbed(level.dimension(), pos.toLong())) continue; // already in cache nothing to do
                // Chunks still referenced by generation count as active, so their idle time
                // restarts once generation lets go.
                if (holder.getGenerationRefCount() > 0) {
                    tracker.markActive(level, pos.toLong());
                    continue;
                }
                tracker.markIdle(level, pos.toLong(), serverTick);
                long since = tracker.getIdleSince(level, pos.toLong());
                // since >= 0 excludes the -1 no-entry result from getIdleSince.
                if (since >= 0 && serverTick - since >= delayTicks) {
                    compressChunk(level, chunkMap, holder, pos);
                }
            }
        }
    }

    /**
     * Returns true once the NBT is in the cache, whether or not stubbing follows. An unfinished
     * full-chunk future yields the UNLOADED_LEVEL_CHUNK default, whose orElse gives null, so
     * getChunkNow is tried before giving up.
     */
    private boolean compressChunk(ServerLevel level, ChunkMap chunkMap, ChunkHolder holder, ChunkPos pos) {
        final long packedPos = pos.toLong();
        LevelChunk chunk = holder.getFullChunkFuture().getNow(ChunkHolder.UNLOADED_LEVEL_CHUNK).orElse(null);
        if (chunk == null) chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
        if (chunk == null) return false;
        // Chunks skipped for block entities or unsaved changes are marked active, so their idle
        // delay starts over instead of being retried every tick.
        if (Config.SKIP_CHUNKS_WITH_BLOCK_ENTITIES.getAsBoolean() && !chunk.getBlockEntities().isEmpty()) {
            tracker.markActive(level, packedPos);
            return false;
        }
        if (chunk.isUnsaved()) {
            tracker.markActive(level, packedPos);
            return false;
        }

        try {
            CompoundTag tag = ChunkSerializer.write(level, chunk);
            byte[] compressed = CompressedChunkCache.compressNbt(tag, Config.COMPRESSION_LEVEL.getAsInt());
            getCache().put(level.dimension(), packedPos, compressed);
            totalCompressed++;
            // Totals add the uncompressed size from rawLengthOf and the compressed array length.
            totalRawBytesCached += CompressedChunkCache.rawLengthOf(compressed);
            totalCompressedBytesCached += compressed.length;
        } catch (Exception e) {
            LOGGER.error("[DradaLor] Failed to compress chunk {} in {}", pos, level.dimension(), e);
            return false;
        }

        // Stubbing runs only after the NBT is safely cached, so a stubbed chunk always has data to
        // be rebuilt from.
        if (Config.FORCE_UNLOAD_IDLE.getAsBoolean() && stubChunk(level, holder, chunk, pos, packedPos)) {
            totalStubbed++;
        }
        if (Config.DEBUG_LOGGING.getAsBoolean()) LOGGER.info("[DradaLor] Compressed chunk {} in {}", pos, level.dimension());
        return true;
    }

    /**
     * Performs the hard-evict. Unregisters the chunk, posts an unload event, points the holder's
     * full/ticking/entity-ticking futures at the unloaded sentinel and wipes the staged-generation
     * plumbing.
     */
    private boolean stubChunk(ServerLevel level, ChunkHolder holder, LevelChunk chunk, ChunkPos pos, long packedPos) {
        // Only stub holders at FULL status.
        if (ChunkLevel.fullStatus(holder.getTicketLevel()) != FullChunkStatus.FULL) return false;

        // Prevents a second eviction of a holder that is already stubbed.
        if (isStubbed(level.dimension(), packedPos)) return false;

        GenerationChunkHolderAccessor genAccessor = (GenerationChunkHolderAccessor) holder;
        // A pending generation task or any generation reference means the holder is still in use;
        // returning false leaves the chunk cached but loaded.
        if (genAccessor.dradalor$getTask().get() != null) return false;
        if (holder.getGenerationRefCount() > 0) return false;

        // Drop the loaded chunk reference and entity ticking wiring.
        chunk.unregisterTickContainerFromLevel(level);
        chunk.setLoaded(false);
        // Posting the unload event also reaches this manager's onChunkUnload, which removes the
        // chunk's tracker entry.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        // Record the stub before clearing the futures.
        markStubbed(level.dimension(), packedPos);

        ChunkHolderAccessor chunkAccessor = (ChunkHolderAccessor) holder;
        CompletableFuture<ChunkResult<LevelChunk>> unloaded = chunkAccessor.dradalor$getUnloadedLevelChunkFuture();

        // Stage the unloaded sentinel for all three public futures via the setters, so the public
        // getters return UNLOADED_LEVEL_CHUNK.
        chunkAccessor.dradalor$setOldTicketLevel(ChunkLevel.MAX_LEVEL + 1);
        // All three futures share the holder's own unloaded future instance.
        chunkAccessor.dradalor$setFullChunkFuture(unloaded);
        chunkAccessor.dradalor$setTickingChunkFuture(unloaded);
        chunkAccessor.dradalor$setEntityTickingChunkFuture(unloaded);

        // Wipe the remaining staged-generation plumbing.
        genAccessor.dradalor$getStartedWork().set(null);
        genAccessor.dradalor$getTask().set(null);
        AtomicReferenceArray<CompletableFuture<ChunkResult<ChunkAccess>>> futures = genAccessor.dradalor$getFutures();
        for (int i = 0; i < futures.length(); i++) {
            futures.set(i, null);
        }

        LOGGER.info("[DradaLor] Stubbed idle chunk {} in {} (freed its LevelChunk)", pos, level.dimension());
        return true;
    }

    @SubscribeEvent
    public void onTicketLevelUpdated(ChunkTicketLevelUpdatedEvent event) {
        // Events arriving before onServerStart or after onServerStop are ignored.
        if (server == null) return;
        ServerLevel level = event.getLevel();
        if (level == null || isExempt(level.dimension())) return;
        // Falling below MIN_TICKET_LEVEL resets the idle clock; otherwise the clock starts now,
        // unless it is already running.
        if (event.getNewTicketLevel() < Config.MIN_TICKET_LEVEL.getAsInt()) {
            tracker.markActive(level, event.getChunkPos());
        } else {
            tracker.markIdle(level, event.getChunkPos(), server.getTickCount());
        }
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // A real load clears the stub mark, so the chunk can be tracked, compressed and
            // stubbed again.
            unmarkStubbed(level.dimension(), event.getChunk().getPos().toLong());
        }
    }

    @SubscribeEvent
    public void onChunkSave(ChunkDataEvent.Save event) {
        // Only full LevelChunks are cached from save data, keeping the cache in step with what is
        // written; neither the tracker nor the lifetime totals change, and failures are only
        // logged at debug level.
        if (!(event.getLevel() instanceof ServerLevel level) || isExempt(level.dimension())) return;
        if (event.getChunk() instanceof LevelChunk) {
            try {
                byte[] compressed = CompressedChunkCache.compressNbt(event.getData(), Config.COMPRESSION_LEVEL.getAsInt());
                getCache().put(level.dimension(), event.getChunk().getPos().toLong(), compressed);
            } catch (Exception e) {
                LOGGER.debug("[DradaLor] Could not cache chunk on save", e);
            }
        }
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Any unload, including the one stubChunk posts itself, drops the chunk's idle entry.
            tracker.markActive(level, event.getChunk().getPos().toLong());
        }
    }
}
