// Stand-in for Minecraft (net.minecraft.server.packs.resources.MultiPackResourceManager): holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Packs read from folders (or jars) that each hold an "assets" or "data" folder. The last pack added
 * wins when two hold the same file. Without packs given, the class path entries are the packs.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<Path> packRoots = new ArrayList<>();

    /** Built-in packs the mods named through their pack finders, by type, on top of the class path. */
    private static final Map<PackType, List<Path>> BUILT_IN = new java.util.EnumMap<>(PackType.class);

    public MultiPackResourceManager(PackType type) {
        this(type, classPathRoots());
        synchronized (BUILT_IN) {
            packRoots.addAll(BUILT_IN.getOrDefault(type, List.of()));
        }
    }

    /**
     * A pack inside the mods' resources (the folder, with its pack.mcmeta), for the managers made after;
     * a folder without a readable pack.mcmeta holding a "pack" section is not a pack and is left out.
     */
    public static void addBuiltInPack(PackType type, String folder) {
        ClassLoader loader = MultiPackResourceManager.class.getClassLoader();
        java.net.URL meta = loader.getResource(folder + "/pack.mcmeta");
        try {
            if (meta == null) throw new IOException("no pack.mcmeta");
            Path file = pathOf(meta);
            try (java.io.Reader in = Files.newBufferedReader(file)) {
                if (!com.google.gson.JsonParser.parseReader(in).getAsJsonObject().has("pack"))
                    throw new IOException("no pack section in pack.mcmeta");
            }
            synchronized (BUILT_IN) {
                BUILT_IN.computeIfAbsent(type, t -> new ArrayList<>()).add(file.getParent());
            }
        } catch (Exception e) {
            System.err.println("Couldn't read the built-in pack " + folder + ": " + e);
        }
    }

    /** The path of a class path resource, in a folder or inside a jar. */
    private static Path pathOf(java.net.URL url) throws IOException, java.net.URISyntaxException {
        java.net.URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, java.util.Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                // already open
            }
        }
        return Path.of(uri);
    }

    public MultiPackResourceManager(PackType type, List<Path> packRoots) {
        this.type = type;
        this.packRoots.addAll(packRoots);
    }

    /** The class path entries that hold an "assets" or "data" folder, as the class loader sees them. */
    private static List<Path> classPathRoots() {
        List<Path> roots = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = MultiPackResourceManager.class.getClassLoader();
        try {
            for (String folder : List.of("assets", "data")) {
                for (java.net.URL url : java.util.Collections.list(loader.getResources(folder))) {
                    Path root = pathOf(url).getParent();
                    if (!roots.contains(root)) roots.add(root);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    /** Adds a pack on top of the others. */
    public synchronized void addPack(Path root) {
        packRoots.add(root);
    }

    private Path fileOf(Path root, ResourceLocation id) {
        return root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
    }

    @Override
    public synchronized Optional<Resource> getResource(ResourceLocation id) {
        for (int i = packRoots.size() - 1; i >= 0; i--) {
            Path file = fileOf(packRoots.get(i), id);
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(packRoots.get(i).toString(), () -> Files.newInputStream(file)));
            }
        }
        return Optional.empty();
    }

    @Override
    public synchronized Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (Path root : packRoots) {
            Path top = root.resolve(type.getDirectory());
            if (!Files.isDirectory(top)) continue;
            try (Stream<Path> namespaces = Files.list(top)) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            String rel = ns.relativize(f).toString().replace(File.separatorChar, '/');
                            ResourceLocation id = ResourceLocation.tryParse(nameOf(ns) + ":" + rel);
                            if (id != null && filter.test(id)) {
                                out.put(id, new Resource(root.toString(), () -> Files.newInputStream(f)));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    private static String nameOf(Path dir) {
        String n = dir.getFileName().toString();
        return n.endsWith("/") ? n.substring(0, n.length() - 1) : n;
    }
}
