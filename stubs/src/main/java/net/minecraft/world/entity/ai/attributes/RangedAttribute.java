// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.RangedAttribute): holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends net.minecraft.world.entity.ai.attributes.Attribute {
}
