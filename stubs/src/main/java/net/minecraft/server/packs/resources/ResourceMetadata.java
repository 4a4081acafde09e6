// Stand-in for Minecraft (net.minecraft.server.packs.resources.ResourceMetadata): holds only what this mod calls.
package net.minecraft.server.packs.resources;

public class ResourceMetadata {
}
