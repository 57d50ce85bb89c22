// Stand-in for Minecraft's ChunkLevel: 31 entity ticking, 32 block ticking, 33 FULL; above that a
// chunk is inaccessible. This host generates in one step, so no holder is kept above 33.
package net.minecraft.server.level;

public final class ChunkLevel {
    /**
     * Vanilla's MAX_LEVEL is higher, adding generation levels beyond 33.
     */
    public static final int MAX_LEVEL = 33;

    private ChunkLevel() {
    }

    public static FullChunkStatus fullStatus(int level) {
        return level <= 31 ? FullChunkStatus.ENTITY_TICKING : level == 32 ? FullChunkStatus.BLOCK_TICKING
                : level == 33 ? FullChunkStatus.FULL : FullChunkStatus.INACCESSIBLE;
    }
}
