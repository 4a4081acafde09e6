/*
 * Converts a horizontal facing into a yaw in degrees, one quarter turn apart: WEST 90, SOUTH 180,
 * EAST 270.
 */
package com.dornetor.mod.faille;

import net.minecraft.core.Direction;

public final class FailleRotation {
    private FailleRotation() {
    }

    /** Rotation (yaw) associée à {@code facing} ; NORTH et les directions verticales donnent 0. */
    public static float of(Direction facing) {
        return switch (facing) {
            case WEST -> 90f;
            case SOUTH -> 180f;
            case EAST -> 270f;
            default -> 0f;
        };
    }
}
