package com.dradalor;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuration for DradaLor.
 */
public class Config {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * How many ticks a chunk must remain inactive before being compressed in RAM.
     * Default: 400 (20 seconds).
     */
    public static final ModConfigSpec.IntValue COMPRESSION_DELAY_TICKS;

    /**
     * LZ4 compression level. 0 = fastest, 17 = best ratio (slower).
     */
    public static final ModConfigSpec.IntValue COMPRESSION_LEVEL;

    /**
     * Dimensions (namespace:path) where chunks must never be compressed.
     * Defaults to The End.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXEMPT_DIMENSIONS;

    /**
     * If true, chunks containing block entities are never compressed.
     */
    public static final ModConfigSpec.BooleanValue SKIP_CHUNKS_WITH_BLOCK_ENTITIES;

    /**
     * Minimum chunk ticket level a chunk must have to be considered for compression.
     * 33 = fully loaded but no longer ticking. Lower values are more aggressive.
     */
    public static final ModConfigSpec.IntValue MIN_TICKET_LEVEL;

    /**
     * Maximum number of compressed chunks to keep in the in-memory cache.
     */
    public static final ModConfigSpec.IntValue MAX_CACHE_CHUNKS;

    /**
     * Maximum memory footprint of the compressed cache, in megabytes.
     */
    public static final ModConfigSpec.IntValue MAX_CACHE_MB;

    /**
     * If true, after an idle chunk's data is cached its LevelChunk object is also
     * dropped from RAM. Set to false to only speed up re-loads without freeing RAM.
     */
    public static final ModConfigSpec.BooleanValue FORCE_UNLOAD_IDLE;

    /**
     * If true, log to the server console every time a chunk is
     * compressed or decompressed.
     */
    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;

    static final ModConfigSpec SPEC;

    static {
        // Range 20 ticks (1 s) to 72,000 ticks (1 h); the command override allows down to 0.
        COMPRESSION_DELAY_TICKS = BUILDER
                .comment("How long (in ticks, 20 = 1 second) a chunk must be inactive before it is compressed in RAM.",
                        "Default 400 = 20 seconds.")
                .defineInRange("compressionDelayTicks", 400, 20, 20 * 3600);

        // 0 selects the fast LZ4 compressor; 1-17 are passed to the high compressor as its level.
        COMPRESSION_LEVEL = BUILDER
                .comment("LZ4 compression level. 0 = fast (default, recommended). 1-17 = high compression (smaller, slower).")
                .defineInRange("compressionLevel", 0, 0, 17);

        // Each entry must pass validateDimensionId; the supplier gives the value used for new list
        // elements.
        EXEMPT_DIMENSIONS = BUILDER
                .comment("Dimensions that should never have chunks compressed. Use vanilla ids like \"minecraft:the_end\".")
                .defineListAllowEmpty("exemptDimensions", List.of("minecraft:the_end"),
                        () -> "",
                        Config::validateDimensionId);

        SKIP_CHUNKS_WITH_BLOCK_ENTITIES = BUILDER
                .comment("Never compress chunks that contain block entities. Safer for modded chunks (Create, chests, etc.).",
                        "Recommended to keep enabled.")
                .define("skipChunksWithBlockEntities", true);

        // Only 32 or 33 are accepted, limiting how far below the vanilla unload threshold
        // compression can reach.
        MIN_TICKET_LEVEL = BUILDER
                .comment("Minimum chunk ticket level before compression is allowed. 33 = fully loaded but no longer ticking (vanilla unload threshold).",
                        "Lower values are more aggressive but risk breaking block/entity ticking.")
                .defineInRange("minTicketLevel", 33, 32, 33);

        // Entry limit for CompressedChunkCache; eviction is LRU, and the byte limit can evict
        // sooner.
        MAX_CACHE_CHUNKS = BUILDER
                .comment("Maximum number of chunks to keep in the compressed RAM cache at once.",
                        "Older entries are evicted first (LRU). Default 4096.")
                .defineInRange("maxCacheChunks", 4096, 128, 1_000_000);

        // Value in megabytes; 256 MB is 268,435,456 bytes once multiplied by 1024 * 1024.
        MAX_CACHE_MB = BUILDER
                .comment("Maximum total size of the compressed RAM cache, in megabytes.",
                        "Default 256.")
                .defineInRange("maxCacheMb", 256, 16, 8192);

        FORCE_UNLOAD_IDLE = BUILDER
                .comment("After compressing an idle chunk, drop its LevelChunk object from RAM (data stays in the compressed cache).",
                        "This is what actually frees memory. Verified safe: stubbed chunks reload from cache without data loss.",
                        "Set to false to only speed up chunk re-loads without freeing RAM.")
                .define("forceUnloadIdleChunks", true);

        DEBUG_LOGGING = BUILDER
                .comment("Log every chunk compression/decompression to the server console.")
                .define("debugLogging", false);

        SPEC = BUILDER.build();
    }

    /**
     * Accepts only strings with a non-empty part on both sides of the first colon:
     * "minecraft:the_end" passes, while ":end", "end:" and "end" are rejected.
     */
    private static boolean validateDimensionId(final Object obj) {
        if (obj instanceof String id) {
            int colon = id.indexOf(':');
            return colon > 0 && colon < id.length() - 1;
        }
        return false;
    }

}
