// Stand-in for Minecraft (net.minecraft.world.effect/MobEffectCategory): holds only what this mod calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
