// Stand-in for Minecraft's ChunkSerializer: a chunk's position, blocks and block entities to NBT and back.
package net.minecraft.world.level.chunk.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ChunkSerializer {
    private ChunkSerializer() {
    }

    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        LevelChunk levelChunk = (LevelChunk) chunk;
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("zPos", chunk.getPos().z);
        tag.putString("Status", "minecraft:full");
        tag.putByteArray("blocks", levelChunk.getBlocks());
        CompoundTag blockEntities = new CompoundTag();
        levelChunk.getBlockEntities().forEach((index, data) -> blockEntities.put(Long.toString(index), data));
        tag.put("block_entities", blockEntities);
        return tag;
    }

    /**
     * poiManager and info are ignored here, while vanilla reads points of interest through the
     * manager.
     */
    public static LevelChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo info, ChunkPos pos, CompoundTag tag) {
        if (tag.getInt("xPos") != pos.x || tag.getInt("zPos") != pos.z) {
            // Vanilla logs a misplaced chunk and relocates it instead of throwing.
            throw new IllegalStateException("Chunk data for " + pos + " is for [" + tag.getInt("xPos") + ", " + tag.getInt("zPos") + "]");
        }
        Map<Long, CompoundTag> blockEntities = new HashMap<>();
        CompoundTag stored = tag.getCompound("block_entities");
        for (String index : stored.getAllKeys()) blockEntities.put(Long.parseLong(index), stored.getCompound(index));
        return new LevelChunk(level, pos, tag.getByteArray("blocks"), blockEntities);
    }
}
