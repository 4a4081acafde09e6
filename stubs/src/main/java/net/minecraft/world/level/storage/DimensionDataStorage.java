// Stand-in for Minecraft (net.minecraft.world.level.storage.DimensionDataStorage): holds only what this mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name, kept in memory and read from / written to NAME.dat in a folder. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    /** dataFolder may be null: then the data lives only in memory. */
    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            data = read(factory, name);
            if (data != null) cache.put(name, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T fresh = factory.constructor().get();
        set(name, fresh);
        return fresh;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        if (dataFolder == null) return null;
        Path file = dataFolder.resolve(name + ".dat");
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            // A failed read throws here; Minecraft logs the error and treats the data as absent.
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every dirty data to its file and marks it clean. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (!data.isDirty()) continue;
            if (dataFolder != null) {
                // Only the data tag is written; Minecraft also records a data version in the
                // file's root tag.
                CompoundTag root = new CompoundTag();
                root.put("data", data.save(new CompoundTag(), registries));
                try {
                    Files.createDirectories(dataFolder);
                    NbtIo.writeCompressed(root, dataFolder.resolve(e.getKey() + ".dat"));
                } catch (IOException ex) {
                    // A failed write throws here and stops the loop; Minecraft logs it instead.
                    throw new UncheckedIOException(ex);
                }
            }
            data.setDirty(false);
        }
    }
}
