// Stand-in for Minecraft's renderer (net.minecraft.client.renderer.block.model.BlockElementRotation): holds only what this mod calls.
package net.minecraft.client.renderer.block.model;

public record BlockElementRotation(org.joml.Vector3f origin, net.minecraft.core.Direction.Axis axis, float angle, boolean rescale) {
}
