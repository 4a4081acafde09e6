// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRendererProvider): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T> create(Context context);

    public static class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher;
        private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer;
        private final net.minecraft.client.resources.model.ModelManager modelManager;
        private final net.minecraft.client.model.geom.EntityModelSet modelSet;
        private final net.minecraft.client.gui.Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer,
                       net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher,
                       net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer,
                       net.minecraft.client.resources.model.ModelManager modelManager,
                       net.minecraft.client.model.geom.EntityModelSet modelSet, net.minecraft.client.gui.Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemInHandRenderer = itemInHandRenderer;
            this.modelManager = modelManager;
            this.modelSet = modelSet;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public ItemRenderer getItemRenderer() {
            return itemRenderer;
        }

        public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderDispatcher() {
            return blockRenderDispatcher;
        }

        public net.minecraft.client.renderer.ItemInHandRenderer getItemInHandRenderer() {
            return itemInHandRenderer;
        }

        public net.minecraft.client.resources.model.ModelManager getModelManager() {
            return modelManager;
        }

        public net.minecraft.client.model.geom.EntityModelSet getModelSet() {
            return modelSet;
        }

        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }

        public net.minecraft.client.gui.Font getFont() {
            return font;
        }
    }
}
