// Stand-in for Minecraft (net.minecraft.server.packs.repository.PackSource): holds only what this mod calls.
package net.minecraft.server.packs.repository;

public class PackSource {
}
