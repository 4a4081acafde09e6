// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.DefaultAttributes): holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
}
