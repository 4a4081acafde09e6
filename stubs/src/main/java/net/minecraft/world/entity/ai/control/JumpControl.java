// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.JumpControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        this.jump = true;
    }

    /** Hands the wish to jump to the mob, which leaves the ground in its next living step. */
    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
