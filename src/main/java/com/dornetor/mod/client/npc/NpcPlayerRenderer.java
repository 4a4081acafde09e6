/*
 * Draws NPC entities with the vanilla player model, picking wide or slim geometry when the
 * renderer is built. It adds the standard armor, held-item and head-item layers, plus OdinLayer.
 * Before each draw it sets the model flags (visibility, crouching, sitting, arm poses) from the
 * entity and its pose string. It then hands over to the vanilla living-entity pipeline, which
 * calls scale, getTextureLocation and the model's setupAnim. The texture is resolved through
 * NpcSkins on every frame.
 */
package com.dornetor.mod.client.npc;

import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * Rendu "joueur" des PNJ : modèle Steve/Alex du PlayerModel vanilla + couches armure + items + tête,
 * texture = skin signé ou skin URL (voir NpcSkins). Le nametag vanilla n'est pas dessiné.
 */
public class NpcPlayerRenderer extends LivingEntityRenderer<FoxNpcEntity, PlayerModel<FoxNpcEntity>> {

    public NpcPlayerRenderer(EntityRendererProvider.Context ctx, boolean slim) {
        // The geometry is fixed for each renderer instance by the slim argument, and 0.5 is the
        // shadow radius.
        super(ctx, new NpcPlayerModel(ctx.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5f);
        // Couches vanilla (armure, mains tenues, tête d'item) + OdinLayer.
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(ctx.bakeLayer(slim ? ModelLayers.PLAYER_SLIM_INNER_ARMOR : ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(ctx.bakeLayer(slim ? ModelLayers.PLAYER_SLIM_OUTER_ARMOR : ModelLayers.PLAYER_OUTER_ARMOR)),
                ctx.getModelManager()));
        addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
        addLayer(new CustomHeadLayer<>(this, ctx.getModelSet(), ctx.getItemInHandRenderer()));
        addLayer(new OdinLayer(this));   // accessoires Odin
    }

    @Override
    public void render(FoxNpcEntity e, float yRot, float ptt, PoseStack pose, MultiBufferSource buf, int light) {
        PlayerModel<FoxNpcEntity> m = getModel();
        // The flags are reset on every frame because this one model instance draws every NPC
        // handled by this renderer.
        m.setAllVisible(true);
        m.crouching = e.isCrouching();
        String pp = NpcPlayerModel.poseOf(e);
        // riding makes the vanilla animation bend the legs into a seated posture, and scale() then
        // lowers the body to match.
        m.riding = "sit".equals(pp) || "chair".equals(pp) || "write".equals(pp); // posture assise
        // Pose des bras selon l'objet tenu dans chaque main.
        m.rightArmPose = armPose(e.getMainHandItem());
        m.leftArmPose = armPose(e.getOffhandItem());
        super.render(e, yRot, ptt, pose, buf, light);
    }

    private static HumanoidModel.ArmPose armPose(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
        // A crossbow gets its own pose so it is held level, while any other non-empty stack uses
        // the generic ITEM pose.
        if (stack.getItem() instanceof net.minecraft.world.item.CrossbowItem)
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        return HumanoidModel.ArmPose.ITEM;
    }

    @Override
    protected void scale(FoxNpcEntity e, PoseStack pose, float ptt) {
        pose.scale(0.9375f, 0.9375f, 0.9375f); // 15/16 = taille joueur
        // Poses assises : on abaisse tout le corps (riding plie déjà les jambes).
        String p = NpcPlayerModel.poseOf(e);
        // sit : très enfoncé (fesses au sol) ; write/chair : posé sur le support.
        if ("sit".equals(p)) pose.translate(0, 0.48, 0);
        else if ("chair".equals(p) || "write".equals(p)) pose.translate(0, 0.28, 0);
    }

    @Override
    public ResourceLocation getTextureLocation(FoxNpcEntity e) {
        // The slim flag of the resolved skin is not used here; the geometry comes from the
        // constructor.
        return NpcSkins.resolve(e.clientAppearance(), e.getUUID()).texture();
    }

    /** Pas de nametag vanilla. */
    @Override
    protected boolean shouldShowName(FoxNpcEntity e) { return false; }
}
