// Stand-in for Minecraft (net.minecraft.client.resources.model.ModelResourceLocation): holds only what this mod calls.
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}
