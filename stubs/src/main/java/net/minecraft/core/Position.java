// Stand-in for Minecraft (net.minecraft.core.Position): holds only what this mod calls.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
