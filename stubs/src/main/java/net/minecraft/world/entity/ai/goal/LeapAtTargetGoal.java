// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.LeapAtTargetGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LeapAtTargetGoal extends Goal {
    private final Mob mob;
    private final float yd;
    private LivingEntity target;

    public LeapAtTargetGoal(Mob mob, float yd) {
        this.mob = mob;
        this.yd = yd;
        setFlags(EnumSet.of(Flag.JUMP, Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        target = mob.getTarget();
        if (target == null || !mob.onGround()) {
            return false;
        }
        double d = mob.distanceToSqr(target);
        return d >= 4.0 && d <= 16.0 && mob.getRandom().nextInt(reducedTickDelay(5)) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.onGround();
    }

    @Override
    public void start() {
        double dx = target.getX() - mob.getX(), dz = target.getZ() - mob.getZ();
        double len = Math.max(Math.sqrt(dx * dx + dz * dz), 1.0E-4);
        // Ignores the mob's current motion, whereas Minecraft adds a fifth of it to the 0.4
        // horizontal push.
        mob.setDeltaMovement(dx / len * 0.4, yd, dz / len * 0.4);
    }
}
