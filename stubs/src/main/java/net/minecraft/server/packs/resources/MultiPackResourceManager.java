// Stand-in for Minecraft (net.minecraft.server.packs.resources.MultiPackResourceManager): holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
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

    public MultiPackResourceManager(PackType type) {
        this(type, classPathRoots());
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
                    Path root;
                    if ("jar".equals(url.getProtocol())) {
                        java.net.URI uri = url.toURI();
                        FileSystem fs;
                        try {
                            fs = FileSystems.newFileSystem(uri, java.util.Map.of());
                        } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                            fs = FileSystems.getFileSystem(uri);
                        }
                        root = fs.getPath("/");
                    } else {
                        root = Path.of(url.toURI()).getParent();
                    }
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
