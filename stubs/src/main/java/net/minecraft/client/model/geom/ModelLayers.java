// Stand-in for Minecraft (net.minecraft.client.model.geom.ModelLayers): holds only what this mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
