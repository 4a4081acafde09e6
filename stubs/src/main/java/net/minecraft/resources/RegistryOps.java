// Stand-in for Minecraft (net.minecraft.resources.RegistryOps): holds only what this mod calls.
package net.minecraft.resources;

public class RegistryOps<T> implements com.mojang.serialization.DynamicOps<T> {
}
