// Stand-in for Minecraft (net.minecraft.core.RegistryAccess): holds only what this mod calls.
package net.minecraft.core;

public interface RegistryAccess extends net.minecraft.core.HolderLookup.Provider {
}
