// Stand-in for NeoForge (net.neoforged.fml.ModList): holds only what this mod calls.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/** The mods the loader found: one file each here. The start adds them. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, IModFileInfo> files = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    private record Info(String getModId, String getDisplayName) implements IModInfo {
    }

    private record FileInfo(IModFile getFile, List<IModInfo> getMods) implements IModFileInfo {
    }

    /** Adds a loaded mod held in the given file (a jar or a folder; may be null). */
    public synchronized ModContainer addMod(String modId, String displayName, Path file) {
        Info info = new Info(modId, displayName);
        ModContainer c = new ModContainer(info);
        containers.put(modId, c);
        files.put(modId, new FileInfo(() -> file, List.of(info)));
        return c;
    }

    public synchronized boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public synchronized Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public synchronized List<IModFileInfo> getModFiles() {
        return new ArrayList<>(files.values());
    }
}
