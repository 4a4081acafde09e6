// Stand-in for Minecraft (net.minecraft.client.renderer.entity.player.PlayerRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer>> {
    public PlayerRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, boolean slim) {
        super(context, new net.minecraft.client.model.PlayerModel<>(context.bakeLayer(slim
                ? net.minecraft.client.model.geom.ModelLayers.PLAYER_SLIM : net.minecraft.client.model.geom.ModelLayers.PLAYER), slim), 0.5f);
        addLayer(new net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer<>(this,
                new net.minecraft.client.model.HumanoidArmorModel<>(context.bakeLayer(slim
                        ? net.minecraft.client.model.geom.ModelLayers.PLAYER_SLIM_INNER_ARMOR : net.minecraft.client.model.geom.ModelLayers.PLAYER_INNER_ARMOR)),
                new net.minecraft.client.model.HumanoidArmorModel<>(context.bakeLayer(slim
                        ? net.minecraft.client.model.geom.ModelLayers.PLAYER_SLIM_OUTER_ARMOR : net.minecraft.client.model.geom.ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        // Minecraft also adds arrow, cape, elytra, head, parrot, ears, spin-attack and bee-stinger
        // layers, and a player-specific hand layer; only these two are added here.
        addLayer(new net.minecraft.client.renderer.entity.layers.ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(net.minecraft.client.player.AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    public void renderRightHand(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                                int packedLight, net.minecraft.client.player.AbstractClientPlayer player) {
        renderHand(pose, buffers, packedLight, player, getModel().rightArm, getModel().rightSleeve);
    }

    public void renderLeftHand(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                               int packedLight, net.minecraft.client.player.AbstractClientPlayer player) {
        renderHand(pose, buffers, packedLight, player, getModel().leftArm, getModel().leftSleeve);
    }

    private void renderHand(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                            int packedLight, net.minecraft.client.player.AbstractClientPlayer player,
                            net.minecraft.client.model.geom.ModelPart arm, net.minecraft.client.model.geom.ModelPart sleeve) {
        net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer> m = getModel();
        // Minecraft first applies the player's model-part visibility, clears swimming and runs
        // setupAnim before zeroing the arm; this stub only resets attack time, crouching and the
        // arm and sleeve pitch.
        m.attackTime = 0f;
        m.crouching = false;
        arm.xRot = 0f;
        sleeve.xRot = 0f;
        net.minecraft.resources.ResourceLocation skin = getTextureLocation(player);
        arm.render(pose, buffers.getBuffer(net.minecraft.client.renderer.RenderType.entitySolid(skin)), packedLight,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        sleeve.render(pose, buffers.getBuffer(net.minecraft.client.renderer.RenderType.entityTranslucent(skin)), packedLight,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
    }
}
