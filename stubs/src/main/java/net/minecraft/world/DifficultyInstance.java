// Stand-in for Minecraft (net.minecraft.world.DifficultyInstance): holds only what this mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, float effective) {
        this.base = base;
        this.effective = effective;
    }

    public Difficulty getDifficulty() { return base; }

    public float getEffectiveDifficulty() { return effective; }
}
