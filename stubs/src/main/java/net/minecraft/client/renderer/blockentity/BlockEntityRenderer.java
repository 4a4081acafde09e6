// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BlockEntityRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    void render(T blockEntity, float partialTick, com.mojang.blaze3d.vertex.PoseStack pose,
                net.minecraft.client.renderer.MultiBufferSource buffers, int light, int overlay);

    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    default int getViewDistance() {
        return 64;
    }

    default net.minecraft.world.phys.AABB getRenderBoundingBox(T blockEntity) {
        return new net.minecraft.world.phys.AABB(blockEntity.getBlockPos());
    }
}
