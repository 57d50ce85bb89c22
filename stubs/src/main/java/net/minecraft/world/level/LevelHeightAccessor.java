// Stand-in for Minecraft's LevelHeightAccessor: what a ChunkHolder knows of its level.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
}
