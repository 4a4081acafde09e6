// Stand-in for Minecraft (net.minecraft.world.entity.ai.util.LandRandomPos): holds only what this mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    /** A random spot within the horizontal and vertical ranges around the mob (no terrain check). */
    public static Vec3 getPos(PathfinderMob mob, int horizontalRange, int verticalRange) {
        RandomSource r = mob.getRandom();
        double x = mob.getX() + r.nextInt(2 * horizontalRange + 1) - horizontalRange;
        double y = mob.getY() + r.nextInt(2 * verticalRange + 1) - verticalRange;
        double z = mob.getZ() + r.nextInt(2 * horizontalRange + 1) - horizontalRange;
        if (mob.hasRestriction() && !mob.isWithinRestriction(net.minecraft.core.BlockPos.containing(x, y, z))) {
            return null;
        }
        return new Vec3(x, mob.getY(), z);
    }
}
