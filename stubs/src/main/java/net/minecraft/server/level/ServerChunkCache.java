// Stand-in for Minecraft's ServerChunkCache and its distance manager: the tickets of a level, and
// the holder levels they give (the least of ticket level + chessboard distance), applied on tick.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public static final String START = "start";
    public static final String FORCED = "forced";

    private record Ticket(String type, int x, int z, int level) {
    }

    public final ChunkMap chunkMap;
    private final List<Ticket> tickets = new ArrayList<>();
    private boolean ticketsChanged;

    public ServerChunkCache(ServerLevel level, Path folder) {
        this.chunkMap = new ChunkMap(level, folder);
    }

    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        return holder == null ? null : holder.getFullChunk();
    }

    /**
     * Takes the ticket level itself, while vanilla's addRegionTicket takes a radius and uses 33
     * minus it.
     */
    public boolean addTicket(String type, ChunkPos pos, int level) {
        Ticket ticket = new Ticket(type, pos.x, pos.z, level);
        if (tickets.contains(ticket)) return false;
        ticketsChanged = tickets.add(ticket);
        return true;
    }

    public boolean removeTicket(String type, ChunkPos pos, int level) {
        boolean removed = tickets.remove(new Ticket(type, pos.x, pos.z, level));
        ticketsChanged |= removed;
        return removed;
    }

    public void tick() {
        // Changes apply only here, while vanilla's distance manager also applies them when a chunk
        // is requested.
        if (!ticketsChanged) return;
        ticketsChanged = false;
        Long2IntOpenHashMap levels = new Long2IntOpenHashMap();
        for (Ticket ticket : tickets) {
            int reach = ChunkLevel.MAX_LEVEL - ticket.level();
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    int level = ticket.level() + Math.max(Math.abs(dx), Math.abs(dz));
                    levels.mergeInt(ChunkPos.asLong(ticket.x() + dx, ticket.z() + dz), level, Math::min);
                }
            }
        }
        chunkMap.updateLevels(levels);
    }
}
