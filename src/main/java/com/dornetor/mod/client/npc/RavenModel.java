/*
 * Builds one static raven mesh on first use, then poses it on each call from fold, flap and head
 * angles and draws it with the raven texture. OdinLayer calls render for perched and flying ravens
 * alike, and headSnap supplies a stepwise head yaw for perched ones. Because the parts are shared
 * statics, every render call rewrites all the pose fields it uses before drawing.
 */
package com.dornetor.mod.client.npc;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Модель ворона. Одна и та же модель служит и сидящему, и летящему ворону:
 * {@code fold} плавно переводит её между сложенными и раскрытыми крыльями.
 */
public final class RavenModel {

	public static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
			"textures/entity/raven.png");

	private static final float HALF_PI = (float) (Math.PI / 2);

	/**
	 * Null until init() runs. The other part fields are children of root and are filled in the
	 * same call.
	 */
	private static ModelPart root;
	private static ModelPart head;
	private static ModelPart tail;
	private static ModelPart wingL, wingR;
	private static ModelPart legL, legR;

	private RavenModel() {
	}

	/**
	 * The body spans y = -5 to -2 and the legs hang down to y = 0, so the pose origin sits at the
	 * raven's feet. The beak is a child of the head and turns with it. The texture is 64 by 32.
	 */
	private static void init() {
		if (root != null) return;
		final MeshDefinition mesh = new MeshDefinition();
		final PartDefinition p = mesh.getRoot();
		p.addOrReplaceChild("body",
				CubeListBuilder.create().texOffs(0, 0).addBox(-1.5F, -5, -3.5F, 3, 3, 7), PartPose.ZERO);
		final PartDefinition h = p.addOrReplaceChild("head",
				CubeListBuilder.create().texOffs(0, 10).addBox(-1.5F, -2.5F, -2.5F, 3, 3, 3),
				PartPose.offset(0, -4.5F, -3));
		h.addOrReplaceChild("beak",
				CubeListBuilder.create().texOffs(12, 10).addBox(-0.5F, -1.2F, -4.5F, 1, 1, 2), PartPose.ZERO);
		p.addOrReplaceChild("tail",
				CubeListBuilder.create().texOffs(20, 0).addBox(-1.5F, -0.5F, 0, 3, 1, 5),
				PartPose.offsetAndRotation(0, -4, 3, -0.3F, 0, 0));
		p.addOrReplaceChild("wing_l",
				CubeListBuilder.create().texOffs(0, 16).addBox(0, -0.5F, -4, 7, 1, 4), PartPose.offset(1.5F, -4.8F, 1.5F));
		p.addOrReplaceChild("wing_r",
				CubeListBuilder.create().texOffs(0, 22).mirror().addBox(-7, -0.5F, -4, 7, 1, 4), PartPose.offset(-1.5F, -4.8F, 1.5F));
		p.addOrReplaceChild("leg_l",
				CubeListBuilder.create().texOffs(24, 10).addBox(-0.5F, 0, -0.5F, 1, 2, 1), PartPose.offset(0.8F, -2, 0));
		p.addOrReplaceChild("leg_r",
				CubeListBuilder.create().texOffs(24, 10).addBox(-0.5F, 0, -0.5F, 1, 2, 1), PartPose.offset(-0.8F, -2, 0));
		root = LayerDefinition.create(mesh, 64, 32).bakeRoot();
		head = root.getChild("head");
		tail = root.getChild("tail");
		wingL = root.getChild("wing_l");
		wingR = root.getChild("wing_r");
		legL = root.getChild("leg_l");
		legR = root.getChild("leg_r");
	}

	/**
	 * @param fold 1 = крылья сложены у тела; 0 = крылья раскрыты
	 * @param flap взмах раскрытых крыльев
	 * @param headYaw поворот головы вокруг Y
	 * @param headPitch наклон головы вокруг X
	 */
	public static void render(final PoseStack pose, final MultiBufferSource buf, final int light, final float fold,
			final float flap, final float headYaw, final float headPitch) {
		init();
		// Values outside 0 to 1 are clamped, so callers may pass negative folds.
		final float f = Mth.clamp(fold, 0, 1);
		// сложенные крылья прижимаются к бокам вдоль тела.
		wingL.x = 1.5F; wingL.y = Mth.lerp(f, -4.8F, -5); wingL.z = Mth.lerp(f, 1.5F, -3.2F);
		// At f = 0, wingL extends along +X from its pivot and is tilted by flap about Z. At f = 1
		// it is turned -90° about Y to lie along the body and rolled by 1 rad. Position and angles
		// blend linearly in between.
		wingL.xRot = 0; wingL.yRot = -HALF_PI * f; wingL.zRot = Mth.lerp(f, flap, 1);
		wingR.x = -1.5F; wingR.y = wingL.y; wingR.z = wingL.z;
		// The right wing mirrors the left: it uses the same pivot height and depth, with opposite
		// signs on yRot and zRot.
		wingR.xRot = 0; wingR.yRot = HALF_PI * f; wingR.zRot = Mth.lerp(f, -flap, -1);

		legL.xRot = legR.xRot = (1 - f) * 1.3F; // в полёте лапы отводятся назад
		// Tail pitch goes from -0.3 rad when folded to -0.05 rad when open.
		tail.xRot = -0.3F + (1 - f) * 0.25F;
		head.yRot = headYaw;
		head.xRot = headPitch;

		root.render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(TEX)), light, OverlayTexture.NO_OVERLAY);
	}

	/** Поворот головы сидящего ворона: меняется скачком раз в 26 тиков, значение берётся из хеша. */
	public static float headSnap(final float age, final int seed) {
		// The step index changes every 26 ticks, and each unit of seed shifts the phase by 37
		// ticks.
		final int step = (int) Math.floor((age + seed * 37F) / 26);
		// The int multiply wraps on overflow. Because >>> binds after the additions and keeps the
		// top 16 bits, h is never negative.
		final int h = step * 1103515245 + seed * 12345 + 7 >>> 16;
		// h % 5 is 0 to 4, giving a yaw of -0.7, -0.35, 0, 0.35 or 0.7 rad. For example, age 0
		// with seed 0 gives h = 0 and a yaw of -0.7.
		return ((h % 5) - 2) * 0.35F;
	}
}
