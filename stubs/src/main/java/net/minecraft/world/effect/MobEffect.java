// Stand-in for Minecraft (net.minecraft.world.effect.MobEffect): holds only what this mod calls.
package net.minecraft.world.effect;

public class MobEffect {
}
