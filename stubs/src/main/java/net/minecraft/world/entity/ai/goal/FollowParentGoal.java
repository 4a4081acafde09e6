// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.FollowParentGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

public class FollowParentGoal extends Goal {
    private final Animal animal;
    private final double speedModifier;
    private Animal parent;

    public FollowParentGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        if (!animal.isBaby()) {
            return false;
        }
        Animal found = null;
        double best = Double.MAX_VALUE;
        for (Animal a : animal.level().getEntitiesOfClass(animal.getClass(), animal.getBoundingBox().inflate(8.0, 4.0, 8.0),
                a -> a != animal && !a.isBaby())) {
            double d = animal.distanceToSqr(a);
            if (d < best) {
                best = d;
                found = a;
            }
        }
        if (found == null || best < 9.0) {
            return false;
        }
        parent = found;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return animal.isBaby() && parent != null && parent.isAlive() && animal.distanceToSqr(parent) >= 9.0
                && animal.distanceToSqr(parent) <= 256.0;
    }

    @Override
    public void stop() {
        parent = null;
    }

    @Override
    public void tick() {
        // Re-paths every tick, whereas Minecraft does so only every 10 ticks.
        animal.getNavigation().moveTo(parent, speedModifier);
    }
}
