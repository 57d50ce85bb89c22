/*
 * Mixin accessor that exposes ChunkMap's private long-keyed map of visible chunk holders and its
 * point-of-interest manager.
 */
package com.dradalor.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.entity.ai.village.poi.PoiManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * Returns the live map itself, so changes made through it alter ChunkMap's state.
     */
    @Accessor("visibleChunkMap")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> dradalor$getVisibleChunkMap();

    @Accessor("poiManager")
    PoiManager dradalor$getPoiManager();
}
