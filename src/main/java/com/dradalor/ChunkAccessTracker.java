/*
 * Records, per level, the server tick at which each packed chunk position was first seen idle, so
 * callers can tell how long it has stayed idle. Marking a chunk active deletes its entry, which
 * restarts the clock on the next idle mark.
 */
package com.dradalor;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Tracker of idle chunks. Stores, per level, the server tick at which each chunk became idle.
 */
public final class ChunkAccessTracker {
    private final Map<ServerLevel, Long2LongMap> idleSince = new ConcurrentHashMap<>();
    public void markActive(ServerLevel level, long chunkPos) {
        final Long2LongMap map = idleSince.get(level);
        if (map != null) map.remove(chunkPos);
    }
    public void markIdle(ServerLevel level, long chunkPos, long serverTick) {
        // putIfAbsent keeps the earliest tick, so repeated idle marks during one idle streak never
        // push the start time forward.
        idleSince.computeIfAbsent(level, l -> new Long2LongOpenHashMap()).putIfAbsent(chunkPos, serverTick);
    }
    public long getIdleSince(ServerLevel level, long chunkPos) {
        final Long2LongMap map = idleSince.get(level);
        // -1 means the chunk has no entry: it was never marked idle, or was marked active since.
        return map == null ? -1 : map.getOrDefault(chunkPos, -1);
    }
    public void clearLevel(ServerLevel level) {
        idleSince.remove(level);
    }
    public void clearAll() {
        idleSince.clear();
    }
}
