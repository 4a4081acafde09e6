// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.MeshDefinition): holds only what this mod calls.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
