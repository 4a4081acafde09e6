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

    /**
     * Adds a mod as the loader finds it: held in the jar or folder that the class was loaded from,
     * with the display name that its META-INF/neoforge.mods.toml gives (else its id).
     */
    public ModContainer addMod(String modId, Class<?> modClass) {
        try {
            Path file = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            return addMod(modId, displayName(modClass, modId), file);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot locate mod " + modId, e);
        }
    }

    private static String displayName(Class<?> modClass, String modId) {
        try (var in = modClass.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) return modId;
            boolean ours = false;
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\\R")) {
                String l = line.strip();
                if (l.startsWith("modId")) ours = l.endsWith("\"" + modId + "\"");
                else if (ours && l.startsWith("displayName")) return l.substring(l.indexOf('"') + 1, l.lastIndexOf('"'));
            }
        } catch (java.io.IOException e) {
            // unreadable: the id stands for the name
        }
        return modId;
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
