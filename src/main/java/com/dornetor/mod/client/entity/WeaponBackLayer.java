/*
 * Draws a player's stowed item and off-hand item on the body while the player is out of combat.
 * The stowed stack and the combat flag come from `WeaponBackClient.of`, and `render` routes each
 * of the two stacks either to the belt or to the back. Both placement helpers work the same way.
 * They push a pose, attach it to the model's body part so the item follows body rotation and
 * animation, apply fixed offsets, rotations and scale, render with the FIXED display context, then
 * pop.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.inventory.WeaponSlot;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * Affiche l'arme ou l'outil rangé (voir {@code WeaponSlot}) dans le dos ou à
 * la ceinture du joueur hors combat, ainsi que l'objet de la main secondaire
 * (le bouclier se porte dans le dos).
 *
 * <p>Les objets sont rendus en <b>ItemDisplayContext.FIXED</b>.
 */
public class WeaponBackLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	/**
	 * Depth used for the main back weapon. The shield and the off-hand weapon pass their own
	 * depths (0.27 and 0.26), so they sit slightly further from the body than the main weapon.
	 */
	private static final double BACK_OFFSET_Z = 0.22;
	/**
	 * Vertical offset shared by every back-mounted item; belt items use their own offsets instead.
	 */
	private static final double BACK_OFFSET_Y = 0.1;
	private static final float  BACK_TILT_DEG  = 100f;
	/**
	 * Uniform scale applied after the rotations, so it shrinks the item without changing its
	 * placement point.
	 */
	private static final float  BACK_SCALE     = 0.75f;

	/**
	 * Main-weapon tilt about Z; the off-hand weapon uses 350 instead.
	 */
	private static final float  WEAPON_TILT_DEG  = 280f;

	private static final float  SHIELD_TILT_DEG  = 190f;
	/**
	 * Makes the shield path take the extra 180° X flip in `renderOnBack`.
	 */
	private static final boolean SHIELD_FLIP_FRONT_BACK = true;

	private final ItemInHandRenderer itemInHandRenderer;

	private static final double SHIELD_OVER_OFFSET = 0.05;

	public WeaponBackLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer,
						   ItemInHandRenderer itemInHandRenderer) {
		super(renderer);
		this.itemInHandRenderer = itemInHandRenderer;
	}

	@Override
	public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
					   AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
					   float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		// A null state or combat returns before the off-hand branch too, so nothing from this
		// layer is drawn in either case.
		WeaponBackClient.State state = WeaponBackClient.of(player);
		if (state == null || state.combat()) return;

		ItemStack weapon = state.weapon();
		// Checked before `isWeaponLike`, so a stack matching both tests goes to the belt.
		if (WeaponSlot.isEvoTool(weapon)) {
			// Side -1 puts the stowed tool on the x = -0.30 hip; the off-hand tool uses +1 for the
			// mirrored hip.
			renderOnBelt(poseStack, buffer, packedLight, player, weapon, -1);
		} else if (WeaponSlot.isWeaponLike(weapon)) {
			renderOnBack(poseStack, buffer, packedLight, player, weapon, BACK_OFFSET_Z, WEAPON_TILT_DEG);
		}

		ItemStack offhand = player.getItemBySlot(EquipmentSlot.OFFHAND);
		// The shield test comes first, so a shield always goes on the back with the flip, whatever
		// the other two tests would say.
		if (offhand.getItem() instanceof ShieldItem) {
			renderOnBack(poseStack, buffer, packedLight, player, offhand, 0.27, SHIELD_TILT_DEG, SHIELD_FLIP_FRONT_BACK);
		} else if (WeaponSlot.isEvoTool(offhand)) {
			renderOnBelt(poseStack, buffer, packedLight, player, offhand, 1);
		} else if (WeaponSlot.isWeaponLike(offhand)) {
			renderOnBack(poseStack, buffer, packedLight, player, offhand, 0.26, 350f);
		}
	}

	// === Rendu ceinture ===

	/**
	 * @param side -1 pour l'objet principal, +1 pour la main secondaire
	 */
	private void renderOnBelt(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
							  AbstractClientPlayer player, ItemStack stack, int side) {
		// Must be paired with the `popPose` below; otherwise this item's transforms would stack
		// onto the next item drawn in the same frame.
		poseStack.pushPose();
		((PlayerModel<?>) getParentModel()).body.translateAndRotate(poseStack);
		// Applied after the body transform, so these offsets are in body-local space; side = -1
		// gives x = -0.30, side = +1 gives x = +0.30.
		poseStack.translate(side * 0.30, 0.66, 0.02);
		poseStack.mulPose(Axis.YP.rotationDegrees(90f));
		// 200° and 160° are 180° ± 20°, so the two hips get mirror-image tilts.
		poseStack.mulPose(Axis.ZP.rotationDegrees(side < 0 ? 200f : 160f));
		poseStack.scale(0.55f, 0.55f, 0.55f);
		// The false argument renders the item as not held in the left hand.
		itemInHandRenderer.renderItem(player, stack, ItemDisplayContext.FIXED, false, poseStack, buffer, packedLight);
		poseStack.popPose();
	}

	// === Rendu dos partagé ===

	private void renderOnBack(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
							  AbstractClientPlayer player, ItemStack stack,
							  double offsetZ, float tiltDeg) {
		// Delegates with no front/back flip, as used for every non-shield item.
		renderOnBack(poseStack, buffer, packedLight, player, stack, offsetZ, tiltDeg, false);
	}

	private void renderOnBack(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
							  AbstractClientPlayer player, ItemStack stack,
							  double offsetZ, float tiltDeg, boolean flipFrontBack) {
		poseStack.pushPose();
		((PlayerModel<?>) getParentModel()).body.translateAndRotate(poseStack);
		poseStack.translate(0.0, BACK_OFFSET_Y, offsetZ);
		// Together with the next two lines this is Rx(-90)·Ry(180)·Rx(90), which equals a 180°
		// turn about Z; the tilt below therefore adds to it, for example 180 + 280 = 460, or 100°
		// about Z, for the main weapon.
		poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
		poseStack.mulPose(Axis.YP.rotationDegrees(180f));
		poseStack.mulPose(Axis.XP.rotationDegrees(90f));
		// Retourne l'objet face avant / face arrière (utilisé pour le bouclier).
		if (flipFrontBack) poseStack.mulPose(Axis.XP.rotationDegrees(180f));
		poseStack.mulPose(Axis.ZP.rotationDegrees(tiltDeg));
		poseStack.scale(BACK_SCALE, BACK_SCALE, BACK_SCALE);
		itemInHandRenderer.renderItem(player, stack, ItemDisplayContext.FIXED, false, poseStack, buffer, packedLight);
		poseStack.popPose();
	}
}
