// Stand-in for Minecraft (net.minecraft.core.registries.BuiltInRegistries): holds only what this mod calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
