// Stand-in for Minecraft's GenerationChunkHolder: a position's generation state, one future per
// ChunkStatus. Generation here runs whole on the server thread, so between ticks no task is pending
// and no neighbour holds a generation reference.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class GenerationChunkHolder {
    private final ChunkPos pos;
    private final AtomicReference<ChunkStatus> startedWork = new AtomicReference<>();
    private final AtomicReferenceArray<CompletableFuture<ChunkResult<ChunkAccess>>> futures =
            new AtomicReferenceArray<>(ChunkStatus.values().length);
    private final AtomicReference<ChunkGenerationTask> task = new AtomicReference<>();

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getGenerationRefCount() {
        // Always 0 here; vanilla counts the generation tasks holding this position as a neighbour.
        return 0;
    }

    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        CompletableFuture<ChunkResult<ChunkAccess>> future = futures.get(status.ordinal());
        return future == null ? null : future.getNow(ChunkResult.error("Not done")).orElse(null);
    }

    /** The latest status this position's chunk has reached, or null when it has none. */
    public ChunkStatus getPersistedStatus() {
        return getChunkIfPresentUnchecked(ChunkStatus.FULL) != null ? ChunkStatus.FULL : null;
    }

    protected void completeStatus(ChunkStatus status, ChunkAccess chunk) {
        startedWork.set(status);
        futures.set(status.ordinal(), CompletableFuture.completedFuture(ChunkResult.of(chunk)));
    }
}
