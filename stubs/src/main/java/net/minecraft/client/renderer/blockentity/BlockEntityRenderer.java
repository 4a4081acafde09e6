// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BlockEntityRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity> {
}
