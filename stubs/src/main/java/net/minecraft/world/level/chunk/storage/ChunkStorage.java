// Stand-in for Minecraft's ChunkStorage: chunk NBT on disk, one file per chunk instead of region files.
package net.minecraft.world.level.chunk.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class ChunkStorage {
    private final RegionStorageInfo info;
    private final Path folder;

    public ChunkStorage(RegionStorageInfo info, Path folder) {
        this.info = info;
        this.folder = folder;
    }

    protected RegionStorageInfo storageInfo() {
        return info;
    }

    private Path file(ChunkPos pos) {
        return folder.resolve("c." + pos.x + "." + pos.z + ".dat");
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        Path file = file(pos);
        if (Files.notExists(file)) return CompletableFuture.completedFuture(Optional.empty());
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return CompletableFuture.completedFuture(Optional.of(NbtIo.read(in)));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Writes at once and throws on failure, while vanilla's write returns a future for its IO
     * worker.
     */
    public void write(ChunkPos pos, CompoundTag tag) {
        try {
            Files.createDirectories(folder);
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file(pos)))) {
                NbtIo.writeUnnamedTag(tag, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
