/*
 * Finds the panel's world position and yaw from the player's interpolated position around a block.
 * It falls back to the fixed snapshot in at, which holds x, y, z and yaw, when the player is
 * missing or directly above the center.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.mining.HoloPanel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Панель облетает блок, поворачиваясь к игроку. Построение — в HoloPanel; здесь только
// привязка к интерполированной позе игрока и геометрия.
public final class HoloOrbit {
    private HoloOrbit() {}

    public static HoloPanel.Frame frame(UUID user, AABB box, double[] at, int pxH) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, no user or no matching player, the snapshot pose is used.
        Player player = mc.level != null && user != null ? mc.level.getPlayerByUUID(user) : null;
        if (player == null) return HoloPanel.frameFacing(new Vec3(at[0], at[1], at[2]), (float) at[3], pxH);

        // радиус — по текущему положению игрока: не дальше снимка, не ближе края блока
        // и не вплотную к игроку
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
        Vec3 p = player.getPosition(pt);
        Vec3 bc = box.getCenter();
        double dx = p.x - bc.x, dz = p.z - bc.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        double r0 = Math.hypot(at[0] - bc.x, at[2] - bc.z);   // радиус из снимка
        // A player above the center has no horizontal direction, so the snapshot pose is used
        // instead of dividing by zero.
        if (d < 1e-3) return HoloPanel.frameFacing(new Vec3(at[0], at[1], at[2]), (float) at[3], pxH);
        double ux = dx / d, uz = dz / d;
        // минимальный радиус — проекция дальнего угла блока на направление к игроку плюс зазор
        double minR = 0;
        // Projects each corner onto the direction to the player. A 1×1 box gives 0.5, which
        // becomes 1 after the 0.5 gap.
        for (double cx : new double[]{box.minX, box.maxX})
            for (double cz : new double[]{box.minZ, box.maxZ})
                minR = Math.max(minR, (cx - bc.x) * ux + (cz - bc.z) * uz);
        minR += 0.5;
        // The snapshot radius is capped at d-0.55, but it never goes below minR. For example, r0
        // 2, d 1.8 and minR 1 give 1.25.
        double r = Math.max(minR, Math.min(r0, d - 0.55));
        Vec3 center = new Vec3(bc.x + ux * r, at[1], bc.z + uz * r);
        // The yaw faces the panel along the direction to the player. A player due east (ux=1,
        // uz=0) gives 90°.
        float yaw = (float) Math.toDegrees(Math.atan2(ux, -uz));
        return HoloPanel.frameFacing(center, yaw, pxH);
    }
}
