/*
 * Renders a PlayerDoubleEntity with its owner's skin, choosing between a wide-arm and a slim-arm
 * player model on every frame, and adds an armor layer built from the player armor model layers.
 * skin() resolves both the texture and the model type. render() swaps the renderer's model field
 * before the base renderer draws, and getTextureLocation() asks skin() again for the texture.
 */
package com.dornetor.mod.client.npc;

import com.dornetor.mod.entity.npc.PlayerDoubleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Двойник игрока: рисуется со скином владельца и с подходящей моделью (широкие или тонкие руки).
 */
public class PlayerDoubleRenderer extends HumanoidMobRenderer<PlayerDoubleEntity, PlayerModel<PlayerDoubleEntity>> {

	// wide — широкие руки, slim — тонкие.
	private final PlayerModel<PlayerDoubleEntity> wide;
	/**
	 * Both models are baked once in the constructor and kept. The inherited model field only ever
	 * points at one of them.
	 */
	private final PlayerModel<PlayerDoubleEntity> slim;

	public PlayerDoubleRenderer(final EntityRendererProvider.Context ctx) {
		// The wide model is the one passed to the base renderer, together with a shadow radius of
		// 0.5.
		super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), .5F);
		this.wide = model;
		this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
		// The raw casts let an armor layer built around HumanoidModel be added to a renderer typed
		// on PlayerModel<PlayerDoubleEntity>.
		addLayer((RenderLayer) new HumanoidArmorLayer(this,
				(HumanoidModel) new HumanoidArmorModel(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
				(HumanoidModel) new HumanoidArmorModel(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
				ctx.getModelManager()));
	}

	/**
	 * Скин владельца из списка игроков текущего соединения; если владельца нет или он не найден —
	 * скин по умолчанию.
	 */
	private static PlayerSkin skin(final PlayerDoubleEntity e) {
		final UUID owner = e.owner();
		// Without an owner, the default skin is chosen from the double's own UUID.
		if (owner == null) return DefaultPlayerSkin.get(e.getUUID());
		final ClientPacketListener conn = Minecraft.getInstance().getConnection();
		// With no client connection, or with an owner absent from the player list, info is null
		// and the default skin for the owner's UUID is returned.
		final PlayerInfo info = conn == null ? null : conn.getPlayerInfo(owner);
		return info != null ? info.getSkin() : DefaultPlayerSkin.get(owner);
	}

	@Override
	public void render(final PlayerDoubleEntity e, final float yaw, final float partial, final PoseStack pose,
					   final MultiBufferSource buf, final int light) {
		// This must run before super.render, which draws with the model field. A skin of model
		// type SLIM selects slim; anything else selects wide.
		model = skin(e).model() == PlayerSkin.Model.SLIM ? slim : wide;
		super.render(e, yaw, partial, pose, buf, light);
	}

	@Override
	public ResourceLocation getTextureLocation(final PlayerDoubleEntity e) {
		return skin(e).texture();
	}
}
