// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRenderDispatcher): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    private java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers = java.util.Map.of();
    private java.util.Map<net.minecraft.client.resources.PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = java.util.Map.of();
    private final ItemRenderer itemRenderer;
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher;
    private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer;
    private final net.minecraft.client.model.geom.EntityModelSet entityModels;
    private final net.minecraft.client.gui.Font font;
    public net.minecraft.client.Camera camera;
    private org.joml.Quaternionf cameraOrientation = new org.joml.Quaternionf();

    public EntityRenderDispatcher(ItemRenderer itemRenderer,
                                  net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher,
                                  net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer,
                                  net.minecraft.client.model.geom.EntityModelSet entityModels,
                                  net.minecraft.client.gui.Font font) {
        this.itemRenderer = itemRenderer;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemInHandRenderer = itemInHandRenderer;
        this.entityModels = entityModels;
        this.font = font;
    }

    // Builds every renderer from the registered providers, as the game does on resource reload.
    public void onResourceManagerReload(net.minecraft.client.resources.model.ModelManager modelManager) {
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(this, itemRenderer,
                blockRenderDispatcher, itemInHandRenderer, modelManager, entityModels, font);
        renderers = EntityRenderers.createEntityRenderers(ctx);
        playerRenderers = java.util.Map.of(
                net.minecraft.client.resources.PlayerSkin.Model.WIDE, new net.minecraft.client.renderer.entity.player.PlayerRenderer(ctx, false),
                net.minecraft.client.resources.PlayerSkin.Model.SLIM, new net.minecraft.client.renderer.entity.player.PlayerRenderer(ctx, true));
    }

    public java.util.Map<net.minecraft.client.resources.PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.world.entity.Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) {
            // There is no fallback to the wide-arm renderer here, so a skin model without a
            // renderer gives null, whereas the game falls back to the wide renderer.
            return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void overrideCameraOrientation(org.joml.Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    public org.joml.Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public double distanceToSqr(net.minecraft.world.entity.Entity entity) {
        return distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }

    // The camera set for this frame, else the game renderer's main camera.
    public double distanceToSqr(double x, double y, double z) {
        // The game's dispatcher reads only its prepared camera field, without this fallback.
        net.minecraft.client.Camera cam = camera != null ? camera
                : net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera();
        return cam.getPosition().distanceToSqr(x, y, z);
    }
}
