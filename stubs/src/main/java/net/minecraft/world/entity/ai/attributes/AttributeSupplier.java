// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.AttributeSupplier): holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
    }
}
