// Stand-in for Minecraft (net.minecraft.world.entity.ai.util.LandRandomPos): holds only what this mod calls.
package net.minecraft.world.entity.ai.util;

public class LandRandomPos {
}
