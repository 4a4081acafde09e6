// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.Attributes): holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
