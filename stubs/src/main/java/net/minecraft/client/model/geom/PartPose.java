// Stand-in for Minecraft (net.minecraft.client.model.geom.PartPose): holds only what this mod calls.
package net.minecraft.client.model.geom;

public class PartPose {
}
