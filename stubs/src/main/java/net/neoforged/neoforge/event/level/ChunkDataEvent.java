// Stand-in for NeoForge's ChunkDataEvent.Save: posted with the NBT a chunk is being saved as.
package net.neoforged.neoforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkDataEvent extends ChunkEvent {
    private final CompoundTag data;

    protected ChunkDataEvent(ChunkAccess chunk, CompoundTag data) {
        super(chunk);
        this.data = data;
    }

    public CompoundTag getData() {
        return data;
    }

    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, CompoundTag data) {
            super(chunk, data);
        }
    }
}
