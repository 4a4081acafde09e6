// Stand-in for Minecraft (net.minecraft.resources.ResourceLocation): holds only what this mod calls.
package net.minecraft.resources;

public class ResourceLocation {
}
