// Stand-in for Minecraft's ChunkMap: the holders of a level by position; loading a chunk when its
// holder becomes accessible (from storage, or generated beside its neighbours), saving it, and
// unloading it when the holder leaves.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkTicketLevelUpdatedEvent;

public class ChunkMap extends ChunkStorage {
    private final ServerLevel level;
    private final PoiManager poiManager = new PoiManager();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level, Path folder) {
        super(new RegionStorageInfo(folder.getFileName().toString(), level.dimension(), "chunk"), folder);
        this.level = level;
    }

    /** No player ever joins this host. */
    public List<Object> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        return List.of();
    }

    ChunkHolder getVisibleChunkIfPresent(long pos) {
        return visibleChunkMap.get(pos);
    }

    /** Brings every holder to its new level; positions missing from the map fall out of reach. */
    void updateLevels(Long2IntMap levels) {
        for (long pos : new LongArrayList(visibleChunkMap.keySet())) {
            if (!levels.containsKey(pos)) updateLevel(visibleChunkMap.get(pos), ChunkLevel.MAX_LEVEL + 1);
        }
        for (Long2IntMap.Entry entry : levels.long2IntEntrySet()) {
            ChunkHolder holder = visibleChunkMap.computeIfAbsent(entry.getLongKey(), pos -> new ChunkHolder(new ChunkPos(pos), level));
            if (holder.getTicketLevel() != entry.getIntValue()) updateLevel(holder, entry.getIntValue());
        }
    }

    /** As vanilla's updateFutures: becoming accessible loads the chunk, leaving it saves and unloads it. */
    private void updateLevel(ChunkHolder holder, int newLevel) {
        FullChunkStatus old = holder.setTicketLevel(newLevel);
        NeoForge.EVENT_BUS.post(new ChunkTicketLevelUpdatedEvent(level, holder.getPos().toLong(), newLevel));
        boolean accessible = ChunkLevel.fullStatus(newLevel) != FullChunkStatus.INACCESSIBLE;
        if (old == FullChunkStatus.INACCESSIBLE && accessible) {
            load(holder);
        } else if (old != FullChunkStatus.INACCESSIBLE && !accessible) {
            // Saves and unloads at once; vanilla queues the holder and unloads it in a later
            // processUnloads.
            LevelChunk chunk = holder.getFullChunk();
            save(chunk);
            chunk.setLoaded(false);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        }
        if (!accessible) visibleChunkMap.remove(holder.getPos().toLong());
    }

    private void load(ChunkHolder holder) {
        ChunkPos pos = holder.getPos();
        boolean persisted = holder.getPersistedStatus() == ChunkStatus.FULL;
        // The read completes before returning; vanilla reads chunks off the server thread through
        // an IO worker.
        Optional<CompoundTag> tag = readChunk(pos).join();
        if (persisted && tag.isEmpty()) throw new IllegalStateException("No saved data for chunk " + pos + " in " + level.dimension());
        LevelChunk chunk = tag.isPresent() ? ChunkSerializer.read(level, poiManager, storageInfo(), pos, tag.get()) : generate(pos);
        holder.setLoadedChunk(chunk);
        chunk.setLoaded(true);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
    }

    /**
     * New terrain from the position alone: stone up to a height that varies by column, grass on
     * top, and a chest on a few chunks. Like vanilla's generation it needs each neighbour that has
     * a persisted status from its WorldGenRegion.
     */
    private LevelChunk generate(ChunkPos pos) {
        WorldGenRegion region = new WorldGenRegion(level);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ChunkHolder neighbour = visibleChunkMap.get(ChunkPos.asLong(pos.x + dx, pos.z + dz));
                if ((dx != 0 || dz != 0) && neighbour != null && neighbour.getPersistedStatus() != null) {
                    region.getChunk(pos.x + dx, pos.z + dz, ChunkStatus.FULL, true);
                }
            }
        }
        byte[] blocks = new byte[16 * 16 * 16];
        for (int column = 0; column < 256; column++) {
            int height = 4 + Math.floorMod(pos.x * 16 + (column & 15) + 3 * (pos.z * 16 + (column >> 4)), 8);
            for (int y = 0; y <= height; y++) blocks[y << 8 | column] = (byte) (y < height ? 1 : 2);
        }
        Map<Long, CompoundTag> blockEntities = new HashMap<>();
        if (Math.floorMod(pos.x + 3 * pos.z, 7) == 0) {
            CompoundTag chest = new CompoundTag();
            chest.putString("id", "minecraft:chest");
            blockEntities.put((long) (12 << 8 | 8 << 4 | 8), chest);
        }
        LevelChunk chunk = new LevelChunk(level, pos, blocks, blockEntities);
        chunk.setUnsaved(true);
        return chunk;
    }

    private CompletableFuture<Optional<CompoundTag>> readChunk(ChunkPos pos) {
        return read(pos).thenApply(tag -> tag.map(this::upgradeChunkTag));
    }

    /** This host has no older chunk formats, so there is nothing to upgrade. */
    private CompoundTag upgradeChunkTag(CompoundTag tag) {
        return tag;
    }

    public void saveAllChunks() {
        for (ChunkHolder holder : visibleChunkMap.values()) save(holder.getFullChunk());
    }

    private void save(LevelChunk chunk) {
        if (chunk == null || !chunk.isUnsaved()) return;
        CompoundTag tag = ChunkSerializer.write(level, chunk);
        NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, tag));
        write(chunk.getPos(), tag);
        chunk.setUnsaved(false);
    }
}
