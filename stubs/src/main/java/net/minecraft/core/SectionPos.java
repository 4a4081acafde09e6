// Stand-in for Minecraft (net.minecraft.core.SectionPos): holds only what this mod calls.
package net.minecraft.core;

public class SectionPos extends net.minecraft.core.Vec3i {
}
