// Stand-in for Minecraft (net.minecraft.core.HolderLookup): holds only what this mod calls.
package net.minecraft.core;

public interface HolderLookup<T> {
    public interface Provider {
    }
    public interface RegistryLookup<T> {
    }
}
