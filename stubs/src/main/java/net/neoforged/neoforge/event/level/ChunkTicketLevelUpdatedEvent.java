// Stand-in for NeoForge's ChunkTicketLevelUpdatedEvent: a holder's ticket level has changed.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's, keeps no old ticket level or chunk holder.
 */
public class ChunkTicketLevelUpdatedEvent extends Event {
    private final ServerLevel level;
    private final long chunkPos;
    private final int newTicketLevel;

    public ChunkTicketLevelUpdatedEvent(ServerLevel level, long chunkPos, int newTicketLevel) {
        this.level = level;
        this.chunkPos = chunkPos;
        this.newTicketLevel = newTicketLevel;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getChunkPos() {
        return chunkPos;
    }

    public int getNewTicketLevel() {
        return newTicketLevel;
    }
}
