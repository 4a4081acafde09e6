// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.WoodType): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class WoodType {
}
