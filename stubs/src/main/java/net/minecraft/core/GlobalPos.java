// Stand-in for Minecraft (net.minecraft.core.GlobalPos): holds only what this mod calls.
package net.minecraft.core;

public class GlobalPos {
}
