// Stand-in for Minecraft (net.minecraft.Util): holds only what this mod calls.
package net.minecraft;

public class Util {
}
