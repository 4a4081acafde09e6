// Stand-in for Minecraft (net.minecraft.core.Direction): holds only what this mod calls.
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
    ;
    public enum Axis implements net.minecraft.util.StringRepresentable {
        ;
    }
    public enum AxisDirection {
        ;
    }
    public enum Plane {
        ;
    }
}
