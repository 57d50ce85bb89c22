/*
 * Mixin accessor for private ChunkHolder state: it reads the holder's height accessor and the
 * shared unloaded-chunk future, and writes the old ticket level and the full, ticking and
 * entity-ticking futures.
 */
package com.dradalor.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkHolder.class)
public interface ChunkHolderAccessor {
    /**
     * GenerationChunkHolderMixin reads this and checks whether it is a Level to learn the holder's
     * dimension.
     */
    @Accessor("levelHeightAccessor")
    LevelHeightAccessor dradalor$getLevelHeightAccessor();

    @Accessor("UNLOADED_LEVEL_CHUNK_FUTURE")
    CompletableFuture<ChunkResult<LevelChunk>> dradalor$getUnloadedLevelChunkFuture();

    @Accessor("oldTicketLevel")
    void dradalor$setOldTicketLevel(int level);

    @Accessor("fullChunkFuture")
    void dradalor$setFullChunkFuture(CompletableFuture<ChunkResult<LevelChunk>> future);

    @Accessor("tickingChunkFuture")
    void dradalor$setTickingChunkFuture(CompletableFuture<ChunkResult<LevelChunk>> future);

    @Accessor("entityTickingChunkFuture")
    void dradalor$setEntityTickingChunkFuture(CompletableFuture<ChunkResult<LevelChunk>> future);
}
