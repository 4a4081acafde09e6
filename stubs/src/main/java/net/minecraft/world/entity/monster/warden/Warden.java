// Stand-in for Minecraft (net.minecraft.world.entity.monster.warden.Warden): holds only what this mod calls.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
