// Stand-in for Minecraft (net.minecraft.util.StringRepresentable): holds only what this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
