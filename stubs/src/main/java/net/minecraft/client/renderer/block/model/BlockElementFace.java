// Stand-in for Minecraft (net.minecraft.client.renderer.block.model.BlockElementFace): holds only what this mod calls.
package net.minecraft.client.renderer.block.model;

public record BlockElementFace(net.minecraft.core.Direction cullForDirection, int tintIndex, String texture, BlockFaceUV uv) {
}
