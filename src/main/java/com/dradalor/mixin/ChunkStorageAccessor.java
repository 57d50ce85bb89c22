/*
 * Mixin invoker that calls ChunkStorage's private storageInfo method to get the RegionStorageInfo
 * describing its region storage.
 */
package com.dradalor.mixin;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkStorage.class)
public interface ChunkStorageAccessor {
    @Invoker("storageInfo")
    RegionStorageInfo dradalor$storageInfo();
}
