// Stand-in for Minecraft (net.minecraft.server.packs.repository.Pack): holds only what this mod calls.
package net.minecraft.server.packs.repository;

public class Pack {
    public enum Position {
        ;
    }
}
