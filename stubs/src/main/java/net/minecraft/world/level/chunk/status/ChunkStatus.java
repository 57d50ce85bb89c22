// Stand-in for Minecraft's ChunkStatus; this host generates a chunk in one step, straight to FULL.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
    FULL
}
