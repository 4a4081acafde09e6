// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final net.minecraft.client.gui.Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract net.minecraft.resources.ResourceLocation getTextureLocation(T entity);

    /**
     * Draws nothing, not even the name tag that the game's base renderer draws.
     */
    public void render(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack pose,
                       net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
    }

    protected boolean shouldShowName(T entity) {
        return entity.isCustomNameVisible() && entity.hasCustomName();
    }

    protected int getSkyLightLevel(T entity, net.minecraft.core.BlockPos pos) {
        return entity.level().getBrightness(net.minecraft.world.level.LightLayer.SKY, pos);
    }

    protected int getBlockLightLevel(T entity, net.minecraft.core.BlockPos pos) {
        return entity.isOnFire() ? 15 : entity.level().getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos);
    }

    public net.minecraft.client.gui.Font getFont() {
        return font;
    }
}
