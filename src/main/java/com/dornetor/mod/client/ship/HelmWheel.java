/*
 * Eases the helm wheel's shown angle toward the ship's rudder value by one step per game tick, and
 * passes the drawing on to ShipParts.helm.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;

/** Ship-helm spin; the wheel itself is drawn by {@link ShipParts#helm}. */
public final class HelmWheel {
    private HelmWheel() {}

    /**
     * Holds a pair for each ship: the angle, then the tick of its last step. Weak keys let ships
     * that nothing else references fall out of the map.
     */
    private static final Map<ShipEntity, float[]> ANGLE = new WeakHashMap<>();

    public static float angle(ShipEntity ship) {
        float[] b = ANGLE.computeIfAbsent(ship, s -> new float[] {0f, s.tickCount});
        // The angle steps only on a new tick, so all frames within one tick get the same value. A
        // new entry already holds the current tick, so its first call returns 0. Each step closes
        // 30% of the gap; with a target of 200 the angle goes 60, 102, 131.4.
        if (b[1] != ship.tickCount) {
            b[1] = ship.tickCount;
            b[0] += (ship.rudderShown() * 200f - b[0]) * 0.3f;
        }
        return b[0];
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              int x, int y, int z, Direction facing, float angle) {
        ShipParts.helm(pose, buffers, light, x, y, z, facing, angle);
    }
}
