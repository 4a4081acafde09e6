// Stand-in for Minecraft (net.minecraft.server.packs.resources.ResourceManager): holds only what this mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
