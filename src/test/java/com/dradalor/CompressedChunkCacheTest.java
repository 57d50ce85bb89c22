/*
 * Checks CompressedChunkCache in two parts. The first two tests round-trip a small chunk tag
 * through compressNbt and decompressNbt: repeating block data must shrink below a quarter of its
 * raw length, and random data must come back intact. The last two fill caches with hand-built
 * entries and check eviction by entry count and by byte total, and the totals after a key is
 * replaced.
 */
package com.dradalor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class CompressedChunkCacheTest {

    /**
     * Holds an int, a byte array and a nested compound with a string, so each round trip checks
     * every kind of tag the test reads back.
     */
    private static CompoundTag chunkTag(byte[] blocks) {
        CompoundTag chest = new CompoundTag();
        chest.putString("id", "minecraft:chest");
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", -3);
        tag.putByteArray("blocks", blocks);
        tag.put("block_entities", chest);
        return tag;
    }

    /** A stored entry of the given size whose header says rawLength. */
    private static byte[] entry(int rawLength, int size) {
        // Bytes 2 and 3 carry rawLength, high byte first: 300 (0x012C) gives 1 and 44. Only its
        // low 16 bits are written, and every other byte stays zero.
        byte[] entry = new byte[size];
        entry[2] = (byte) (rawLength >>> 8);
        entry[3] = (byte) rawLength;
        return entry;
    }

    @Test
    void roundTripsAtFastAndHighLevels() {
        byte[] blocks = new byte[4096];
        for (int i = 0; i < blocks.length; i++) blocks[i] = (byte) (i % 7 < 3 ? 1 : 0);
        for (int level : new int[] {0, 17}) {
            byte[] compressed = CompressedChunkCache.compressNbt(chunkTag(blocks), level);
            assertTrue(compressed.length < CompressedChunkCache.rawLengthOf(compressed) / 4, "level " + level);
            CompoundTag back = CompressedChunkCache.decompressNbt(compressed);
            assertEquals(-3, back.getInt("xPos"));
            assertArrayEquals(blocks, back.getByteArray("blocks"));
            assertEquals("minecraft:chest", back.getCompound("block_entities").getString("id"));
        }
    }

    @Test
    void storesDataLz4CannotShrinkRaw() {
        byte[] noise = new byte[4096];
        new Random(42).nextBytes(noise);
        byte[] stored = CompressedChunkCache.compressNbt(chunkTag(noise), 0);
        // Data kept raw starts with four bytes of -1, and rawLengthOf then gives the length of
        // everything after them.
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, java.util.Arrays.copyOf(stored, 4));
        assertEquals(stored.length - 4, CompressedChunkCache.rawLengthOf(stored));
        assertArrayEquals(noise, CompressedChunkCache.decompressNbt(stored).getByteArray("blocks"));
    }

    @Test
    void evictsLeastRecentlyUsedByCountAndByBytes() {
        CompressedChunkCache byCount = new CompressedChunkCache(2, 1_000);
        byCount.put(Level.OVERWORLD, 1, entry(100, 10));
        byCount.put(Level.OVERWORLD, 2, entry(100, 10));
        // Reading key 1 leaves key 2 as the least recently used, so putting key 3 past the
        // two-entry limit evicts key 2.
        byCount.get(Level.OVERWORLD, 1);
        byCount.put(Level.OVERWORLD, 3, entry(100, 10));
        assertNull(byCount.get(Level.OVERWORLD, 2));
        assertNotNull(byCount.get(Level.OVERWORLD, 1));
        assertEquals(2, byCount.size());

        CompressedChunkCache byBytes = new CompressedChunkCache(10, 100);
        byBytes.put(Level.OVERWORLD, 1, entry(200, 60));
        // Two 60-byte entries exceed the 100-byte limit, so the older one goes, leaving 60 bytes
        // and 300 raw. The same chunk key in another dimension is a separate entry.
        byBytes.put(Level.NETHER, 1, entry(300, 60));
        assertNull(byBytes.get(Level.OVERWORLD, 1));
        assertEquals(60, byBytes.bytes());
        assertEquals(300, byBytes.rawBytes());
    }

    @Test
    void replacingAnEntryKeepsTheTotals() {
        CompressedChunkCache cache = new CompressedChunkCache(10, 1_000);
        cache.put(Level.OVERWORLD, 5, entry(400, 60));
        cache.put(Level.NETHER, 5, entry(100, 20));
        // Replacing overworld 5 swaps its 60 bytes and 400 raw for 30 and 300, giving totals of
        // 30+20=50 and 300+100=400.
        cache.put(Level.OVERWORLD, 5, entry(300, 30));
        assertEquals(2, cache.size());
        assertEquals(50, cache.bytes());
        assertEquals(400, cache.rawBytes());
    }
}
