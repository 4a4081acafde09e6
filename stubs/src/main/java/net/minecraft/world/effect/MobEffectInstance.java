// Stand-in for Minecraft (net.minecraft.world.effect.MobEffectInstance): holds only what this mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
