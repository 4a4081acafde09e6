// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.CubeListBuilder): holds only what this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
