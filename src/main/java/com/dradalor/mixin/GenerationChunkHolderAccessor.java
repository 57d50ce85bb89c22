/*
 * Mixin accessor exposing a GenerationChunkHolder's atomic generation state: the status whose work
 * has started, its array of chunk futures and its current generation task.
 */
package com.dradalor.mixin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ChunkGenerationTask;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GenerationChunkHolder.class)
public interface GenerationChunkHolderAccessor {

    /**
     * Each getter returns the atomic container itself, so callers can read or swap its contents in
     * place without replacing the field.
     */
    @Accessor("startedWork")
    AtomicReference<ChunkStatus> dradalor$getStartedWork();

    @Accessor("futures")
    AtomicReferenceArray<CompletableFuture<ChunkResult<ChunkAccess>>> dradalor$getFutures();

    @Accessor("task")
    AtomicReference<ChunkGenerationTask> dradalor$getTask();
}
