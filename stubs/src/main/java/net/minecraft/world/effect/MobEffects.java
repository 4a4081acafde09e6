// Stand-in for Minecraft (net.minecraft.world.effect.MobEffects): holds only what this mod calls.
package net.minecraft.world.effect;

public class MobEffects {
}
