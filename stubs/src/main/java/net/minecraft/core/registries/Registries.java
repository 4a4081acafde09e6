// Stand-in for Minecraft (net.minecraft.core.registries.Registries): holds only what this mod calls.
package net.minecraft.core.registries;

public class Registries {
}
