// Stand-in for Minecraft (net.minecraft.world.level.chunk.storage.RegionFile): only what the server's
// save and load need. The game's layout: a 4 KiB table of chunk offsets and sector counts, a 4 KiB
// table of timestamps, then each chunk in 4 KiB sectors (length, compression byte 2, zlib NBT).
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/** One region file r.X.Z.mca: the 32x32 chunks of a region. */
public final class RegionFile {
    private static final int SECTOR = 4096;
    private static final byte ZLIB = 2;

    private RegionFile() {}

    /** The file name of the region holding that chunk. */
    public static String fileName(ChunkPos pos) {
        return "r." + (pos.x >> 5) + "." + (pos.z >> 5) + ".mca";
    }

    /** Writes the file afresh with these chunks (all of one region), each with its timestamp. */
    public static void write(Path file, Map<ChunkPos, CompoundTag> chunks) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(2 * SECTOR);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int sector = 2;
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (Map.Entry<ChunkPos, CompoundTag> e : chunks.entrySet()) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(zipped))) {
                NbtIo.write(e.getValue(), out);
            }
            int length = zipped.size() + 1;
            int sectors = (length + 4 + SECTOR - 1) / SECTOR;
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(length);
            out.writeByte(ZLIB);
            zipped.writeTo(out);
            out.write(new byte[sectors * SECTOR - length - 4]);
            int index = (e.getKey().x & 31) + (e.getKey().z & 31) * 32;
            head.putInt(index * 4, sector << 8 | sectors);
            head.putInt(SECTOR + index * 4, now);
            sector += sectors;
        }
        Files.createDirectories(file.getParent());
        try (var out = Files.newOutputStream(file)) {
            out.write(head.array());
            body.writeTo(out);
        }
    }

    /** Every chunk the file lists in its table, read back. */
    public static Map<ChunkPos, CompoundTag> read(Path file) throws IOException {
        String[] name = file.getFileName().toString().split("\\.");
        int rx = Integer.parseInt(name[1]), rz = Integer.parseInt(name[2]);
        ByteBuffer all = ByteBuffer.wrap(Files.readAllBytes(file));
        Map<ChunkPos, CompoundTag> out = new LinkedHashMap<>();
        for (int i = 0; i < 1024 && all.capacity() >= SECTOR; i++) {
            int location = all.getInt(i * 4);
            if (location == 0) continue;
            int at = (location >>> 8) * SECTOR;
            int length = all.getInt(at);
            if (all.get(at + 4) != ZLIB) throw new IOException("chunk " + i + " of " + file + ": not zlib");
            var in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(all.array(), at + 5, length - 1)));
            out.put(new ChunkPos(rx * 32 + (i & 31), rz * 32 + (i >> 5)), NbtIo.read(in));
        }
        return out;
    }
}
