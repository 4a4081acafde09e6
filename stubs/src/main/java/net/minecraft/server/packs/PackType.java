// Stand-in for Minecraft (net.minecraft.server.packs.PackType): holds only what this mod calls.
package net.minecraft.server.packs;

public enum PackType {
    ;
}
