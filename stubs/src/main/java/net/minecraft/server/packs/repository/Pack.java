// Stand-in for Minecraft (net.minecraft.server.packs.repository.Pack): holds only what this mod calls.
package net.minecraft.server.packs.repository;

public class Pack {
    /** Where a pack goes in the list: on top wins over the others. */
    public enum Position {
        TOP,
        BOTTOM
    }
}
