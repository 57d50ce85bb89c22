// Stand-in for Minecraft's LevelChunk: one 16x16x16 section of block ids (y, z, x order), its block
// entities keyed by block index, and whether it has changes not yet saved.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class LevelChunk extends ChunkAccess {
    private final byte[] blocks;
    private final Map<Long, CompoundTag> blockEntities;
    private boolean unsaved;
    private boolean loaded;

    public LevelChunk(ServerLevel level, ChunkPos pos, byte[] blocks, Map<Long, CompoundTag> blockEntities) {
        super(level, pos);
        this.blocks = blocks;
        this.blockEntities = blockEntities;
    }

    public byte[] getBlocks() {
        return blocks;
    }

    public Map<Long, CompoundTag> getBlockEntities() {
        return blockEntities;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** The host's levels schedule no block or fluid ticks, so there is nothing to unhook. */
    public void unregisterTickContainerFromLevel(ServerLevel level) {
    }
}
