// Stand-in for Minecraft (net.minecraft.client.renderer.block.model.BlockFaceUV): holds only what this mod calls.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
    public float[] uvs;
    public final int rotation;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.uvs = uvs;
        this.rotation = rotation;
    }
}
