package com.dradalor.mixin;

import com.dradalor.ChunkCompressionManager;
import com.dradalor.DradaLor;
import com.dradalor.CompressedChunkCache;
import com.dradalor.Config;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Chunks served from the RAM cache still run through vanilla's upgradeChunkTag,
// so they load the same way as chunks read from disk.
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {

    /**
     * Used to tell which dimension this ChunkMap serves, since the cache and the exemption check
     * are keyed per dimension.
     */
    @Shadow
    private ServerLevel level;

    @Invoker("upgradeChunkTag")
    protected abstract CompoundTag dradalor$upgradeChunkTag(CompoundTag nbt);

    // Serve chunk NBT from RAM cache without hitting the blocking IO worker.
    // Exempt dimensions fall through to vanilla.
    @Inject(method = "readChunk", at = @At("HEAD"), cancellable = true)
    private void dradalor$serveFromCache(ChunkPos pos,
            CallbackInfoReturnable<CompletableFuture<Optional<CompoundTag>>> cir) {
        // Returning without setting a value lets vanilla's readChunk run unchanged.
        if (ChunkCompressionManager.isExempt(this.level.dimension())) return;

        // A cache miss (null) falls through to the normal disk read.
        byte[] compressed = ChunkCompressionManager.getCache().get(this.level.dimension(), pos.toLong());
        if (compressed == null) return;

        // Chunk is being loaded — full data will follow, so remove from stubbed tracking.
        ChunkCompressionManager.getInstance().unmarkStubbed(this.level.dimension(), pos.toLong());

        // Logging happens on the calling thread, before the async decompression is started.
        if (Config.DEBUG_LOGGING.getAsBoolean()) {
            DradaLor.LOGGER.info("[DradaLor] Serving chunk {} from RAM cache", pos);
        }

        // Decompress and upgrade the cached NBT on a background thread.
        cir.setReturnValue(CompletableFuture.supplyAsync(
            () -> Optional.of(dradalor$upgradeChunkTag(CompressedChunkCache.decompressNbt(compressed))),
            Util.backgroundExecutor()
        ));
    }

}
