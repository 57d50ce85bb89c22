// Stand-in for Minecraft's ChunkGenerationTask; this host generates synchronously and never leaves one pending.
package net.minecraft.server.level;

public class ChunkGenerationTask {
}
