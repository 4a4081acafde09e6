// Stand-in for Minecraft (net.minecraft.client.resources.model.BlockModelRotation): holds only what this mod calls.
package net.minecraft.client.resources.model;

public enum BlockModelRotation implements ModelState {
    X0_Y0;
}
