package com.dradalor.mixin;

import com.dradalor.ChunkCompressionManager;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GenerationChunkHolder.class)
public abstract class GenerationChunkHolderMixin {

    // Stubbed chunks report FULL as their persisted status, so no upgrade to a
    // lower status is attempted for them.
    @Inject(method = "getPersistedStatus", at = @At("HEAD"), cancellable = true)
    private void dradalor$stubbedPersistedStatus(CallbackInfoReturnable<ChunkStatus> cir) {
        // The double cast is the usual mixin idiom for treating the mixin instance as the target
        // class.
        GenerationChunkHolder self = (GenerationChunkHolder) (Object) this;
        // The check runs on every getPersistedStatus call, so isStubbed must stay cheap; unstubbed
        // chunks fall through to vanilla.
        // The holder's level tells which dimension's stubs its position belongs to.
        if ((Object) this instanceof ChunkHolderAccessor holder
                && holder.dradalor$getLevelHeightAccessor() instanceof Level level
                && ChunkCompressionManager.getInstance().isStubbed(level.dimension(), self.getPos().toLong())) {
            cir.setReturnValue(ChunkStatus.FULL);
        }
    }

}
