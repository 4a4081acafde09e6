// Stand-in for Minecraft (net.minecraft.server.packs.repository.PackSource): holds only what this mod calls.
package net.minecraft.server.packs.repository;

/** Where a pack comes from, shown beside its name. */
public class PackSource {
    public static final PackSource DEFAULT = new PackSource("default");
    public static final PackSource BUILT_IN = new PackSource("built-in");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
