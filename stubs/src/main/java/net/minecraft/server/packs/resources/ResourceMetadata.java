// Stand-in for Minecraft (net.minecraft.server.packs.resources.ResourceMetadata): holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;

/** The sections of a file's ".mcmeta" companion, by name. */
public class ResourceMetadata {
    public static final ResourceMetadata EMPTY = new ResourceMetadata(Map.of());

    private final Map<String, Object> sections;

    public ResourceMetadata(Map<String, Object> sections) {
        this.sections = Map.copyOf(sections);
    }

    public Optional<Object> getSection(String name) {
        return Optional.ofNullable(sections.get(name));
    }
}
