// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.Goal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public enum Flag {
        ;
    }
}
