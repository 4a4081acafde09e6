// Stand-in for Minecraft (net.minecraft.world.level.Explosion): holds only what this mod calls.
package net.minecraft.world.level;

public class Explosion {
}
