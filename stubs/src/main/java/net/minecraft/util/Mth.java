// Stand-in for Minecraft (net.minecraft.util.Mth): holds only what this mod calls.
package net.minecraft.util;

public class Mth {
}
