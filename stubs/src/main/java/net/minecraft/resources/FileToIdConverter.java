// Stand-in for Minecraft (net.minecraft.resources.FileToIdConverter): holds only what this mod calls.
package net.minecraft.resources;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    // "textures/block/oak_leaves.png" -> "block/oak_leaves"
    public ResourceLocation fileToId(ResourceLocation file) {
        String path = file.getPath();
        return file.withPath(path.substring(prefix.length() + 1, path.length() - extension.length()));
    }
}
