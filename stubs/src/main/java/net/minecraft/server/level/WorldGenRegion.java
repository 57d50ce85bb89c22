// Stand-in for Minecraft's WorldGenRegion: the chunks around one that is being generated.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class WorldGenRegion {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean nonnull) {
        // Holders are looked up at call time, while vanilla's region reads only chunks captured
        // when it was built.
        ChunkHolder holder = level.getChunkSource().chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresentUnchecked(status);
        if (chunk == null && nonnull) throw new IllegalStateException("Requested chunk unavailable during world generation");
        return chunk;
    }
}
