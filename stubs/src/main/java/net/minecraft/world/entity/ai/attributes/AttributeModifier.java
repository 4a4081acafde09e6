// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.AttributeModifier): holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public enum Operation {
        ;
    }
}
