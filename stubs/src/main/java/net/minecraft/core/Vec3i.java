// Stand-in for Minecraft (net.minecraft.core.Vec3i): holds only what this mod calls.
package net.minecraft.core;

public class Vec3i {
}
