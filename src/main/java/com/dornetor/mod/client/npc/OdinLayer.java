/*
 * Draws extra geometry over a player-model NPC, but only while it is in the "odin" pose and
 * OdinAnim has a state for its id. The extras are legs bent by st.sit, a spear that slides between
 * the floor and the right hand, two ravens, and a dark mouth quad driven by
 * CinePlayer.mouth("Odin"). Positions are worked out in model pixels and divided by 16 before they
 * reach the PoseStack. The spear, thigh and shin parts are baked lazily into static fields shared
 * by every instance, and their pose fields are rewritten on each call before drawing.
 */
package com.dornetor.mod.client.npc;

import com.dornetor.mod.client.cine.CinePlayer;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Слой Одина: согнутые ноги при посадке, копьё, два ворона и рот, пока он говорит в ролике.
 * Рисуется только для NPC в позе "odin" с активным {@link OdinAnim.State}.
 */
public class OdinLayer extends RenderLayer<FoxNpcEntity, PlayerModel<FoxNpcEntity>> {

	private static final ResourceLocation SPEAR_TEX =
			ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/odin_spear.png");
	/** Высота пола зала по Y. */
	private static final double HALL_FLOOR = 223;

	/**
	 * Null until the first call to spear(), which bakes the spear once and reuses it for every NPC
	 * this layer draws.
	 */
	private static ModelPart spear;
	/**
	 * Both arrays hold four parts and are filled together by legs(). The index is side + layer *
	 * 2. bentLegs overwrites every pose field before each draw, so the parts carry no pose from
	 * one frame to the next.
	 */
	private static ModelPart[] thighs;
	private static ModelPart[] shins;
	/** Смещение центра круга воронов по Z, в пикселях модели. */
	private static final float CIRCLE_Z = -16.0F;

	public OdinLayer(final RenderLayerParent<FoxNpcEntity, PlayerModel<FoxNpcEntity>> parent) {
		super(parent);
	}

	/**
	 * Returns the cached spear root and bakes it on the first call. Every box extends from y = 0
	 * toward negative Y: a 38 px shaft, then the ring, then three blade boxes 3, 2 and 1 px wide
	 * that reach y = -47.5. Translating the pose to a point therefore puts the butt of the spear
	 * there.
	 */
	private static ModelPart spear() {
		if (spear != null) return spear;
		final MeshDefinition mesh = new MeshDefinition();
		final PartDefinition root = mesh.getRoot();
		// основание у руки, остриё ВВЕРХ от неё.
		root.addOrReplaceChild("shaft", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-0.5F, -38, -0.5F, 1, 38, 1), PartPose.ZERO);
		root.addOrReplaceChild("cap", CubeListBuilder.create()
				.texOffs(4, 0).addBox(-0.75F, -1, -0.75F, 1.5F, 1, 1.5F), PartPose.ZERO);
		root.addOrReplaceChild("ring", CubeListBuilder.create()
				.texOffs(4, 4).addBox(-1, -39.5F, -1, 2, 1.5F, 2), PartPose.ZERO);
		root.addOrReplaceChild("band", CubeListBuilder.create()
				.texOffs(4, 8).addBox(-0.75F, -22, -0.75F, 1.5F, 1, 1.5F), PartPose.ZERO);
		// остриё сужается кверху.
		root.addOrReplaceChild("blade1", CubeListBuilder.create()
				.texOffs(12, 0).addBox(-1.5F, -42.5F, -0.5F, 3, 3, 1), PartPose.ZERO);
		root.addOrReplaceChild("blade2", CubeListBuilder.create()
				.texOffs(12, 4).addBox(-1, -45.5F, -0.5F, 2, 3, 1), PartPose.ZERO);
		root.addOrReplaceChild("blade3", CubeListBuilder.create()
				.texOffs(12, 8).addBox(-0.5F, -47.5F, -0.5F, 1, 2, 1), PartPose.ZERO);
		spear = LayerDefinition.create(mesh, 64, 64).bakeRoot();
		return spear;
	}

	// бедро и голень для каждой ноги: индексы 0-1 — кожа, 2-3 — внешний слой скина.
	private static void legs() {
		// thighs doubles as the built flag, and shins is always filled in the same pass.
		if (thighs != null) return;
		final int[][] uv = {{0, 16}, {16, 48}, {0, 32}, {0, 48},};
		thighs = new ModelPart[4];
		shins = new ModelPart[4];
		for (int i = 0; i < 4; i++) {
			// Layers 2 and 3 are inflated by 0.25 px, so the outer-layer boxes enclose the skin
			// boxes of the same side.
			final float grow = i >= 2 ? 0.25F : 0;
			final MeshDefinition m1 = new MeshDefinition();
			m1.getRoot().addOrReplaceChild("c",
					CubeListBuilder.create().texOffs(uv[i][0], uv[i][1])
							.addBox(-2, 0, -2, 4, 6, 4, new CubeDeformation(grow)),
					PartPose.ZERO);
			thighs[i] = LayerDefinition.create(m1, 64, 64).bakeRoot().getChild("c");
			final MeshDefinition m2 = new MeshDefinition();
			// The shin box starts at y = -2, so it overlaps the thigh by 2 px at the knee. Its UV
			// origin sits 4 px lower, and its deformation is 0.04 less than the thigh of the same
			// layer.
			m2.getRoot().addOrReplaceChild("c",
					CubeListBuilder.create().texOffs(uv[i][0], uv[i][1] + 4)
							.addBox(-2, -2, -2, 4, 8, 4, new CubeDeformation(grow - 0.04F)),
					PartPose.ZERO);
			shins[i] = LayerDefinition.create(m2, 64, 64).bakeRoot().getChild("c");
		}
	}

	@Override
	public void render(final PoseStack pose, final MultiBufferSource buf, final int light, final FoxNpcEntity e,
			final float swing, final float speed, final float pt, final float age, final float yaw, final float pitch) {
		// Any other pose, or a missing animation state, draws nothing from this layer.
		if (!"odin".equals(NpcPlayerModel.poseOf(e))) return;
		final OdinAnim.State st = OdinAnim.state(e.getId());
		if (st == null) return;
		final PlayerModel<FoxNpcEntity> m = getParentModel();
		final ResourceLocation skin = getTextureLocation(e);
		// пикселей модели на блок с учётом масштаба сущности.
		final float px = 16 / (0.9375F * Math.max(0.1F, e.getScale()));
		// высота над полом зала в пикселях модели, от 0 до 12.
		final float grow = (float) net.minecraft.util.Mth.clamp((e.getY() - HALL_FLOOR) * px, 0, 12);
		// The legs are skipped while sit is near zero, and they are drawn with the skin texture in
		// a translucent buffer.
		if (st.sit > 0.01F) bentLegs(pose, buf.getBuffer(RenderType.entityTranslucent(skin)), light, st.sit);

		final ModelPart arm = m.rightArm;
		// точка хвата на руке (9.5 px вниз от плеча), повёрнутая вместе с рукой.
		final Vector3f hand = new Vector3f(-1, 9.5F, 0);
		// rotationZYX applies the arm angles in the same Z, Y, X order that ModelPart uses, so the
		// grip point follows the arm as drawn. The arm pivot is then added.
		new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot).transform(hand);
		hand.add(arm.x, arm.y, arm.z);
		// With held at 0 the spear butt sits at 24 + grow. With held at 1 it sits 13 px below the
		// rotated grip point, also lifted by grow. Values in between slide linearly.
		final float planted = net.minecraft.util.Mth.lerp(st.held, 24 + grow, hand.y + 13 + grow);
		pose.pushPose();
		pose.translate(hand.x / 16, planted / 16, hand.z / 16);
		spear().render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(SPEAR_TEX)), light,
				OverlayTexture.NO_OVERLAY);
		pose.popPose();

		// жест "lance" поднимает воронов в полёт.
		final float soar = "lance".equals(st.gesture) ? OdinAnim.smooth((st.gestureT - 0.9F) / 1.4F) : 0;
		raven(pose, buf, light, age, 0, -5.6F, st, soar, grow);
		// The second raven, seed 1, perches at x = 5.6 only during a cinematic. Otherwise it
		// always circles at radius 22 with height -15 + grow, independent of soar.
		if (st.cine) raven(pose, buf, light, age, 1, 5.6F, st, soar, grow);
		else circling(pose, buf, light, age, 1, 22, -15 + grow);

		// рот открывается, пока Один говорит в ролике.
		final float open = CinePlayer.mouth("Odin");
		// An opening of 0.04 or less draws no quad.
		if (open > 0.04F) mouth(pose, buf, light, m.head, skin, open);
	}

	/** Ноги, согнутые для сидения; {@code sit} от 0 (стоит) до 1 (сидит). */
	private static void bentLegs(final PoseStack pose, final VertexConsumer vc, final int light, final float sit) {
		legs();
		// At sit 1, hip is -1.52 rad and knee is -0.15 rad. Both scale linearly with sit.
		final float hip = -1.52F * sit; // около −87°
		final float knee = -0.15F * sit;
		for (int side = 0; side < 2; side++) {
			final float sx = side == 0 ? -1 : 1;
			// ноги слегка расходятся в стороны.
			final float toe = -sx * 0.1F * sit;
			// The knee point is the end of a 6 px segment hung from y = 24 and turned by knee. At
			// sit 1, ky ≈ 24 - 6 × 0.989 ≈ 18.07 and kz ≈ 0.90.
			final float ky = 24 - 6 * net.minecraft.util.Mth.cos(knee);
			final float kz = -6 * net.minecraft.util.Mth.sin(knee);
			final Vector3f s = new Vector3f(0, 6, 0);
			// бедро ставится так, чтобы его конец пришёлся на колено.
			new Quaternionf().rotationZYX(0, toe, hip).transform(s);
			// The pivot x is ±1.9. The shin is moved sideways by the thigh's s.x, so both halves
			// meet at the knee.
			final float x = 1.9F * sx, y = ky - s.y, z = kz - s.z;
			// The skin layer and the outer layer use identical poses. i = side + layer * 2 picks
			// the part, matching the order in legs().
			for (int layer = 0; layer < 2; layer++) {
				final int i = side + layer * 2;
				final ModelPart th = thighs[i], sh = shins[i];
				th.x = x; th.y = y; th.z = z; th.xRot = hip; th.yRot = toe; th.zRot = 0;
				sh.x = x + s.x; sh.y = ky; sh.z = kz; sh.xRot = knee; sh.yRot = toe; sh.zRot = 0;
				th.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
				sh.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
			}
		}
	}

	/** Открытый рот: тёмный квад перед лицом, размер зависит от {@code open}. */
	private static void mouth(final PoseStack pose, final MultiBufferSource buf, final int light, final ModelPart head,
			final ResourceLocation skin, final float open) {
		pose.pushPose();
		// After this call the quad is in the head's own space, so it moves and turns with the
		// head.
		head.translateAndRotate(pose);
		// The quad is 2 px wide when closed and 2.6 px at open 1. At open 1 it spans y = -2 to
		// -0.15 px; at open 0 it spans -1.85 to -1.45 px.
		final float half = (1.0F + 0.3F * open) / 16;
		final float y0 = (-2 + 0.15F * (1 - open)) / 16;
		final float y1 = (-1.45F + 1.3F * open) / 16;
		// плоскость чуть впереди лицевой грани головы (-4 px).
		final float z = -0.251875F;
		// один тексель скина, дающий цвет рта.
		final float u = 19 / 128F, v = 23 / 128F;
		// All four vertices share one UV, so the quad takes a single flat colour from the skin.
		// The no-cull render type means vertex winding does not matter. The normal points toward
		// -Z, the face side.
		final VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(skin));
		final PoseStack.Pose last = pose.last();
		for (final float[] c : new float[][]{{-half, y0}, {half, y0}, {half, y1}, {-half, y1}}) {
			vc.addVertex(last, c[0], c[1], z).setColor(255, 255, 255, 255)
					.setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
					.setLight(light).setNormal(last, 0, 0, -1);
		}
		pose.popPose();
	}

	/**
	 * Ворон на плече ({@code soar} = 0) или в полёте по кругу ({@code soar} = 1); между ними —
	 * плавный переход.
	 */
	private static void raven(final PoseStack pose, final MultiBufferSource buf, final int light, final float age,
			final int seed, final float rest, final OdinAnim.State st, final float soar, final float grow) {
		// A fully soared raven hands over to circling, using the same radius 26, base height -19 +
		// grow and angle formula that the lerps below blend toward.
		if (soar > 0.999F) { circling(pose, buf, light, age, seed, 26, -19 + grow); return; }
		pose.pushPose();
		// a advances 0.035 rad per tick, about one lap every 180 ticks. Seed 1 adds PI, which
		// places the second raven on the opposite side of the circle.
		final float a = age * 0.035F + seed * net.minecraft.util.Mth.PI;
		final float ox = net.minecraft.util.Mth.lerp(soar, rest, net.minecraft.util.Mth.cos(a) * 26);
		// The perched position comes from st.neckY and st.neckZ in the animation state, with rest
		// as the x offset.
		final float oy = net.minecraft.util.Mth.lerp(soar, st.neckY - 0.1F, -19 + grow);
		final float oz = net.minecraft.util.Mth.lerp(soar, st.neckZ + 0.6F, net.minecraft.util.Mth.sin(a) * 26 + CIRCLE_Z);
		pose.translate(ox / 16, oy / 16, oz / 16);
		// Yaw is applied only once soaring begins. It blends from 0 toward facing along the
		// circle.
		if (soar > 0) pose.mulPose(Axis.YP.rotation(net.minecraft.util.Mth.lerp(soar, 0, net.minecraft.util.Mth.PI - a)));
		// A perched raven is drawn at 0.8 scale and grows to full size in flight.
		final float s2 = net.minecraft.util.Mth.lerp(soar, 0.8F, 1);
		pose.scale(s2, s2, s2);
		// раз в 170 тиков ворон на 8 тиков встряхивает крыльями.
		final float t = age * 1 + seed * 50F;
		// Example: top = 4 gives pre = 0.35, the peak of the ruffle. Seed 1 is shifted by 50
		// ticks, so the two ravens ruffle at different times.
		final float top = t % 170, pre = top < 8 ? net.minecraft.util.Mth.sin(top / 8 * net.minecraft.util.Mth.PI) * 0.35F : 0;
		// fold: 1 — крылья сложены, 0 — раскрыты.
		final float fold = Math.min(1 - soar * 3, 1 - pre);
		final float flap = net.minecraft.util.Mth.sin(age * 0.9F + seed) * 0.7F;
		// Head snapping stops once the raven leaves the shoulder. The last argument is a slow
		// pitch sway of ±0.08 rad.
		RavenModel.render(pose, buf, light, fold, flap,
				soar > 0 ? 0 : RavenModel.headSnap(age, seed),
				0.08F * net.minecraft.util.Mth.sin(age * 0.07F + seed));
		pose.popPose();
	}

	/** Ворон, летящий по кругу радиуса {@code R} на высоте {@code yStudio} (в пикселях модели). */
	private static void circling(final PoseStack pose, final MultiBufferSource buf, final int light, final float age,
			final int seed, final float R, final float yStudio) {
		final float a = age * 0.035F + seed * net.minecraft.util.Mth.PI;
		pose.pushPose();
		// Height bobs by 2.5 px twice per lap, and the circle is centred CIRCLE_Z pixels along Z.
		pose.translate(net.minecraft.util.Mth.cos(a) * R / 16,
				(yStudio + 2.5F * net.minecraft.util.Mth.sin(a * 2)) / 16,
				(net.minecraft.util.Mth.sin(a) * R + CIRCLE_Z) / 16);
		pose.mulPose(Axis.YP.rotation(net.minecraft.util.Mth.PI - a)); // клюв по ходу
		// крен в поворот.
		pose.mulPose(Axis.ZP.rotation(-0.35F));
		// glide swings between 0.1 and 1.0, so the flap amplitude varies from 0.07 to 0.7 rad.
		// Fold 0 keeps the wings open, and the head is held straight.
		final float glide = 0.55F + 0.45F * net.minecraft.util.Mth.sin(age * 0.05F + seed * 2F);
		RavenModel.render(pose, buf, light, 0, net.minecraft.util.Mth.sin(age * 0.9F + seed) * 0.7F * glide, 0, 0);
		pose.popPose();
	}
}
