// Stand-in for Minecraft's ChunkHolder: a position's ticket level and its full-chunk futures.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder extends GenerationChunkHolder {
    public static final ChunkResult<LevelChunk> UNLOADED_LEVEL_CHUNK = ChunkResult.error("Unloaded level chunk");
    private static final CompletableFuture<ChunkResult<LevelChunk>> UNLOADED_LEVEL_CHUNK_FUTURE =
            CompletableFuture.completedFuture(UNLOADED_LEVEL_CHUNK);

    private CompletableFuture<ChunkResult<LevelChunk>> fullChunkFuture = UNLOADED_LEVEL_CHUNK_FUTURE;
    private CompletableFuture<ChunkResult<LevelChunk>> tickingChunkFuture = UNLOADED_LEVEL_CHUNK_FUTURE;
    private CompletableFuture<ChunkResult<LevelChunk>> entityTickingChunkFuture = UNLOADED_LEVEL_CHUNK_FUTURE;
    /** The level the futures were last brought in line with, as in vanilla's updateFutures. */
    private int oldTicketLevel = ChunkLevel.MAX_LEVEL + 1;
    private int ticketLevel = ChunkLevel.MAX_LEVEL + 1;
    private final LevelHeightAccessor levelHeightAccessor;

    public ChunkHolder(ChunkPos pos, LevelHeightAccessor levelHeightAccessor) {
        super(pos);
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }

    public CompletableFuture<ChunkResult<LevelChunk>> getFullChunkFuture() {
        return fullChunkFuture;
    }

    public LevelChunk getFullChunk() {
        return fullChunkFuture.getNow(UNLOADED_LEVEL_CHUNK).orElse(null);
    }

    /** Sets the level and returns the full status of the level the futures last followed. */
    FullChunkStatus setTicketLevel(int level) {
        // Vanilla's setTicketLevel returns nothing and leaves oldTicketLevel for updateFutures;
        // here both move at once.
        FullChunkStatus old = ChunkLevel.fullStatus(oldTicketLevel);
        ticketLevel = oldTicketLevel = level;
        return old;
    }

    void setLoadedChunk(LevelChunk chunk) {
        completeStatus(ChunkStatus.FULL, chunk);
        fullChunkFuture = CompletableFuture.completedFuture(ChunkResult.of(chunk));
        // All three futures complete together whatever the ticket level, unlike vanilla, where the
        // ticking ones follow it.
        tickingChunkFuture = entityTickingChunkFuture = fullChunkFuture;
    }
}
