// Stand-in for Minecraft (net.minecraft.client.renderer.block.model.BlockFaceUV): holds only what this mod calls.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
}
