// Stand-in for Minecraft (net.minecraft.world.DifficultyInstance): holds only what this mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    /** Grows with the world's age, the time spent in the chunk and the moon, scaled by the base difficulty. */
    private static float calculate(Difficulty base, long levelTime, long inhabited, float moon) {
        if (base == Difficulty.PEACEFUL) return 0.0f;
        float age = Math.max(0.0f, Math.min(1.0f, (levelTime - 72000.0f) / 1440000.0f)) * 0.25f;
        float f = 0.75f + age;
        float local = Math.max(0.0f, Math.min(1.0f, inhabited / 3600000.0f)) * (base == Difficulty.HARD ? 1.0f : 0.75f);
        local += Math.max(0.0f, Math.min(moon * 0.25f, age));
        if (base == Difficulty.EASY) local *= 0.5f;
        return base.getId() * (f + local);
    }

    public Difficulty getDifficulty() { return base; }

    public float getEffectiveDifficulty() { return effectiveDifficulty; }

    public boolean isHard() { return effectiveDifficulty >= Difficulty.HARD.ordinal(); }
}
