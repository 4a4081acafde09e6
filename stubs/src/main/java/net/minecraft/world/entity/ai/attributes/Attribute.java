// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.Attribute): holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
