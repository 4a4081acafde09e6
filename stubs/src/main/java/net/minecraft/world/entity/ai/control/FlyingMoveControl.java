// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.FlyingMoveControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    public void tick() {
        if (hasWanted) {
            mob.setNoGravity(true);
            double dy = wantedY - mob.getY();
            // Sets yya to ±1; the game uses the flying speed attribute when airborne.
            mob.yya = dy > 0 ? 1.0F : dy < 0 ? -1.0F : 0.0F;
        } else if (!hoversInPlace) {
            mob.setNoGravity(false);
            mob.yya = 0.0F;
        }
        super.tick();
    }
}
