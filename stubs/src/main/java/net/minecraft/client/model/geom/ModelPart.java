// Stand-in for Minecraft (net.minecraft.client.model.geom.ModelPart): holds only what this mod calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
