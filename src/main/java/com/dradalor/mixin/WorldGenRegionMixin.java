package com.dradalor.mixin;

import com.dradalor.ChunkCompressionManager;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin {

    // A stubbed neighbour has no chunk in its holder, so worldgen gets it rebuilt from the cache.
    // Only stubbed positions: the cache also holds saved data of live chunks, which must not
    // replace them. A null rebuild falls through to vanilla.
    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At("HEAD"), cancellable = true)
    private void dradalor$reconstructStubbed(int x, int z, ChunkStatus status, boolean nonnull,
            CallbackInfoReturnable<ChunkAccess> cir) {
        // The cast goes through Object because the mixin class is not a WorldGenRegion at compile
        // time; at run time this is the region.
        WorldGenRegion region = (WorldGenRegion) (Object) this;
        ChunkPos pos = new ChunkPos(x, z);
        // Positions that are not stubbed return before any rebuild, so vanilla getChunk runs
        // unchanged for them.
        if (!ChunkCompressionManager.getInstance().isStubbed(region.getLevel().dimension(), pos.toLong())) return;
        ChunkAccess chunk = ChunkCompressionManager.reconstructForWorldgen(region, pos);
        if (chunk != null) cir.setReturnValue(chunk);
    }
}
