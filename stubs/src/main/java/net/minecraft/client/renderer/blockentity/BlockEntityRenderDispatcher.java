// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher): holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

/** The renderer made for each block entity type (from the providers given by EntityRenderersEvent). */
public class BlockEntityRenderDispatcher {
    private final java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityRenderer<?>> renderers =
            new java.util.HashMap<>();

    public <T extends net.minecraft.world.level.block.entity.BlockEntity> void register(
            net.minecraft.world.level.block.entity.BlockEntityType<? extends T> type, BlockEntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    /** The renderer for this block entity's type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <E extends net.minecraft.world.level.block.entity.BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
