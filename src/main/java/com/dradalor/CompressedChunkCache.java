package com.dradalor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Thread-safe in-memory cache of compressed chunk NBT data.
 *
 * <p>Chunks are identified by dimension + chunk position (packed long).
 * Values are LZ4-compressed NBT byte arrays. Uses an LRU eviction
 * policy bounded by both entry count and total compressed size.</p>
 *
 * <p>LZ4 format: [4-byte original NBT length (big-endian)] + [raw LZ4 block].</p>
 */
public final class CompressedChunkCache {

    /** Singleton LZ4 factory—creates compressor/decompressor on demand. */
    private static final LZ4Factory LZ4 = LZ4Factory.fastestInstance();

    /**
     * Entry-count limit; eviction runs whenever size exceeds it.
     */
    private final int maxChunks;
    /**
     * Total compressed-byte limit, checked together with maxChunks; whichever is exceeded first
     * triggers eviction.
     */
    private final long maxBytes;

    /** Keyed by (dimension, chunkPos packed as long). */
    private final Map<CacheKey, byte[]> entries;
    /**
     * Sum of stored array lengths, including each 4-byte header; guarded by this object's monitor
     * like entries.
     */
    private long currentBytes = 0;

    /** Raw (uncompressed NBT) totals, for stats and ratio reporting. */
    private long currentRawBytes = 0;

    public CompressedChunkCache(int maxChunks, long maxBytes) {
        this.maxChunks = maxChunks;
        this.maxBytes = maxBytes;
        // Access order makes get() move an entry to the tail, so the iterator's first entry is
        // always the least recently used.
        this.entries = new LinkedHashMap<>(16, 0.75f, true); // access-order for LRU
    }

    // -- Read raw (uncompressed) length from a stored entry --

    /** Reads the original NBT length stored in the 4-byte big-endian header. Mirrors {@link #lz4Decompress}. */
    private static int rawLength(byte[] compressed) {
        // Decodes the big-endian header written by lz4Compress; bytes 0x00 0x01 0x00 0x00 give
        // 65,536.
        int len = ((compressed[0] & 0xFF) << 24)
                | ((compressed[1] & 0xFF) << 16)
                | ((compressed[2] & 0xFF) << 8)
                | (compressed[3] & 0xFF);
        // An all-0xFF header marks a raw fallback entry, whose uncompressed size is the payload
        // after the header.
        return len == 0xFFFFFFFF ? compressed.length - 4 : len;
    }

    /** Uncompressed NBT size for a compressed entry (used for stats). */
    public static int rawLengthOf(byte[] compressed) {
        return rawLength(compressed);
    }

    // -- Compress / decompress helpers --

    /**
     * Compresses a {@link CompoundTag} to a byte array.
     *
     * @param tag              the chunk NBT to compress
     * @param compressionLevel 0 = fast (default), 1-17 = high compression level
     * @return LZ4-compressed data, or raw uncompressed with a 0xFFFFFFFF header if compression didn't help
     */
    public static byte[] compressNbt(CompoundTag tag, int compressionLevel) {
        byte[] raw;
        try {
            // Buffer starts at 64 KiB and grows as needed; serialization failures surface as
            // unchecked exceptions.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
            DataOutputStream dos = new DataOutputStream(baos);
            NbtIo.writeUnnamedTag(tag, dos);
            dos.flush();
            raw = baos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to serialize chunk NBT", e);
        }
        return lz4Compress(raw, compressionLevel);
    }

    /**
     * Decompresses a byte array to a {@link CompoundTag}.
     */
    public static CompoundTag decompressNbt(byte[] compressed) {
        byte[] raw = lz4Decompress(compressed);
        try {
            return NbtIo.read(new DataInputStream(new ByteArrayInputStream(raw)));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to deserialize chunk NBT", e);
        }
    }

    // -- LZ4 block-level helpers --

    /**
     * LZ4 block compression.
     * <p>Output format: 4-byte big-endian original length + LZ4 compressed block.</p>
     */
    private static byte[] lz4Compress(byte[] src, int compressionLevel) {
        // Level 0 selects the fast compressor; any other value is passed to highCompressor, which
        // Config limits to 1-17.
        LZ4Compressor compressor = compressionLevel == 0
                ? LZ4.fastCompressor()
                : LZ4.highCompressor(compressionLevel);

        int maxLen = compressor.maxCompressedLength(src.length);
        // Sized for the worst case plus the header so compress() cannot run out of room.
        byte[] out = new byte[4 + maxLen];

        out[0] = (byte) (src.length >>> 24);
        out[1] = (byte) (src.length >>> 16);
        out[2] = (byte) (src.length >>> 8);
        out[3] = (byte) src.length;

        int compressedLength = compressor.compress(src, 0, src.length, out, 4, maxLen);

        // If compression saves nothing, store the bytes as-is so an entry is never larger than 4 +
        // raw size.
        if (compressedLength >= src.length) {
            // Compression didn't help; store raw bytes uncompressed
            byte[] rawFallback = new byte[4 + src.length];
            rawFallback[0] = (byte) 0xFF;
            rawFallback[1] = (byte) 0xFF;
            rawFallback[2] = (byte) 0xFF;
            rawFallback[3] = (byte) 0xFF;
            System.arraycopy(src, 0, rawFallback, 4, src.length);
            return rawFallback;
        }

        // Trims the worst-case buffer so cache byte accounting counts only the bytes actually
        // used.
        if (compressedLength + 4 < out.length) {
            byte[] trimmed = new byte[4 + compressedLength];
            System.arraycopy(out, 0, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return out;
    }

    /**
     * LZ4 block decompression. Reverses {@link #lz4Compress}.
     */
    private static byte[] lz4Decompress(byte[] compressed) {
        int originalLength = ((compressed[0] & 0xFF) << 24)
                | ((compressed[1] & 0xFF) << 16)
                | ((compressed[2] & 0xFF) << 8)
                | (compressed[3] & 0xFF);

        // Raw fallback marker; the payload is copied out directly without running LZ4.
        if (originalLength == 0xFFFFFFFF) {
            byte[] raw = new byte[compressed.length - 4];
            System.arraycopy(compressed, 4, raw, 0, raw.length);
            return raw;
        }

        byte[] dest = new byte[originalLength];
        LZ4FastDecompressor decompressor = LZ4.fastDecompressor();
        // The fast decompressor needs the exact original length, which is why the header stores
        // it.
        decompressor.decompress(compressed, 4, dest, 0, originalLength);
        return dest;
    }

    // -- Cache operations --

    public synchronized byte[] get(ResourceKey<Level> dimension, long chunkPos) {
        return entries.get(new CacheKey(dimension, chunkPos));
    }

    /**
     * Removes any existing entry first so both byte totals subtract the old size before adding the
     * new one, keeping them equal to the sums over entries.
     */
    public synchronized void put(ResourceKey<Level> dimension, long chunkPos, byte[] compressed) {
        CacheKey key = new CacheKey(dimension, chunkPos);
        byte[] old = entries.remove(key);
        if (old != null) {
            currentBytes -= old.length;
            currentRawBytes -= rawLength(old);
        }
        entries.put(key, compressed);
        currentBytes += compressed.length;
        currentRawBytes += rawLength(compressed);
        evictIfNeeded();
    }

    public synchronized void remove(ResourceKey<Level> dimension, long chunkPos) {
        byte[] old = entries.remove(new CacheKey(dimension, chunkPos));
        if (old != null) {
            currentBytes -= old.length;
            currentRawBytes -= rawLength(old);
        }
    }

    public synchronized void clear() {
        entries.clear();
        currentBytes = 0;
        currentRawBytes = 0;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized long bytes() {
        return currentBytes;
    }

    /** Total uncompressed (raw NBT) bytes represented by the cached entries. */
    public synchronized long rawBytes() {
        return currentRawBytes;
    }

    /**
     * Evicts from the LRU end until both limits hold; a single entry larger than maxBytes is
     * evicted too, leaving the map empty.
     */
    private void evictIfNeeded() {
        while (!entries.isEmpty() && (entries.size() > maxChunks || currentBytes > maxBytes)) {
            // LinkedHashMap access-order: first entry is LRU
            Iterator<Map.Entry<CacheKey, byte[]>> it = entries.entrySet().iterator();
            Map.Entry<CacheKey, byte[]> eldest = it.next();
            it.remove();
            currentBytes -= eldest.getValue().length;
            currentRawBytes -= rawLength(eldest.getValue());
        }
    }

    /**
     * Record equality on dimension and packed position makes a fresh key match a stored one.
     */
    private record CacheKey(ResourceKey<Level> dimension, long chunkPos) { }
}
