// Stand-in for Minecraft (net.minecraft.resources.ResourceKey): holds only what this mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
