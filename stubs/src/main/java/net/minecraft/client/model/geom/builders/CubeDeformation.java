// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.CubeDeformation): holds only what this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
