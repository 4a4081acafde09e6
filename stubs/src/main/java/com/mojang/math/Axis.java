// Stand-in for Minecraft's math helpers (com.mojang.math.Axis): holds only what this mod calls.
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    Axis XN = r -> new org.joml.Quaternionf().rotationX(-r);
    Axis XP = r -> new org.joml.Quaternionf().rotationX(r);
    Axis YN = r -> new org.joml.Quaternionf().rotationY(-r);
    Axis YP = r -> new org.joml.Quaternionf().rotationY(r);
    Axis ZN = r -> new org.joml.Quaternionf().rotationZ(-r);
    Axis ZP = r -> new org.joml.Quaternionf().rotationZ(r);

    org.joml.Quaternionf rotation(float radians);

    /**
     * Converts degrees in double precision and then casts to float, unlike Minecraft, which
     * multiplies by a float factor, so the last bit may differ.
     */
    default org.joml.Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
