// Stand-in for Minecraft (net.minecraft.world.damagesource/DamageType): holds only what this mod calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
