// Stand-in for Minecraft (net.minecraft.util.Unit): holds only what this mod calls.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
