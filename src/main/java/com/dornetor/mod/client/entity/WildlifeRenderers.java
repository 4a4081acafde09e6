/*
 * Supplies the four GeckoLib renderers for the wildlife entities. Each builds a
 * `DefaultedEntityGeoModel` from one name in the foxdeathmod namespace and sets a shadow radius.
 * Each also returns 0 from `getDeathMaxRotation`, so dying bodies are not tipped onto their side.
 * The bear additionally scales itself and its head bone, the grey wolf adds an emissive overlay
 * layer, and the peacock changes its render type.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.BearEntity;
import com.dornetor.mod.entity.GreyWolfEntity;
import com.dornetor.mod.entity.HareEntity;
import com.dornetor.mod.entity.PeacockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renderers GeckoLib pour la faune (ours, loup gris, paon, lièvre), basés
 * sur des modèles defaulted de l'espace de noms foxdeathmod.
 */
public final class WildlifeRenderers {
	private WildlifeRenderers() {}

	/**
	 * A single name such as "bear" is enough here, because the defaulted GeckoLib model derives
	 * its model, texture and animation paths from it.
	 */
	private static ResourceLocation rl(String path) {
		return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
	}

	/**
	 * L'ours est rendu agrandi ; les oursons ont une tête proportionnellement
	 * plus grosse.
	 */
	public static class Bear extends GeoEntityRenderer<BearEntity> {
		public Bear(EntityRendererProvider.Context ctx) {
			super(ctx, new DefaultedEntityGeoModel<>(rl("bear")));
			this.shadowRadius = 1.1f;
			// Scales the whole rendered bear by 1.5; the shadow radius above is set separately and
			// is not derived from this value.
			this.withScale(1.5f);
		}

		@Override
		public void preRender(
			PoseStack pose, BearEntity bear, BakedGeoModel model,
			MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, int colour
		) {
			// The head bone scale is relative to the already enlarged body, so a cub's head is
			// 1.15 × the normal proportion.
			float head = bear.isBaby() ? 1.15f : 1.0f;
			// Written every frame, and reset to 1.0 for adults, because the scale stays on the
			// bone until overwritten; a bone named "head" that is missing is simply skipped.
			model.getBone("head").ifPresent(bone -> {
				bone.setScaleX(head);
				bone.setScaleY(head);
				bone.setScaleZ(head);
			});
			// Runs after the bone scaling so the frame being drawn already uses it.
			super.preRender(
				pose, bear, model, buffers, buffer, isReRender, partialTick,
				packedLight, packedOverlay, colour
			);
		}

		// Pas de bascule de mort.
		@Override
		protected float getDeathMaxRotation(BearEntity bear) {
			// Zero death rotation keeps the bear upright while its death plays out.
			return 0f;
		}
	}

	public static class GreyWolf extends GeoEntityRenderer<GreyWolfEntity> {
		public GreyWolf(EntityRendererProvider.Context ctx) {
			super(ctx, new DefaultedEntityGeoModel<>(rl("grey_wolf")));
			this.shadowRadius = 0.6f;
			// Calque lumineux (rendu eyes) par-dessus la texture, sauf sur le
			// cadavre.
			this.addRenderLayer(new GeoRenderLayer<GreyWolfEntity>(this) {
				@Override
				public void render(
					PoseStack pose, GreyWolfEntity entity, BakedGeoModel model,
					RenderType renderType, MultiBufferSource buffers,
					VertexConsumer buffer, float partialTick,
					int packedLight, int packedOverlay
				) {
					// Corpses get no glow pass at all.
					if (entity.isCorpse()) return;
					// The eyes render type draws this texture at full brightness regardless of the
					// light level, over the base texture.
					RenderType glow = RenderType.eyes(rl(
						"textures/entity/grey_wolf_glow.png"
					));
					// Draws the same baked model a second time with the glow render type; -1 is an
					// opaque white colour, so the texture is not tinted.
					getRenderer().reRender(
						model, pose, buffers, entity, glow,
						buffers.getBuffer(glow), partialTick,
						packedLight, packedOverlay, -1
					);
				}
			});
		}

		@Override
		protected float getDeathMaxRotation(GreyWolfEntity wolf) {
			return 0f;
		}
	}

	public static class Peacock extends GeoEntityRenderer<PeacockEntity> {
		public Peacock(EntityRendererProvider.Context ctx) {
			super(ctx, new DefaultedEntityGeoModel<>(rl("peacock")));
			this.shadowRadius = 0.5f;
		}

		/** Rendu cutout sans culling pour tout le modèle. */
		@Override
		public RenderType getRenderType(
			PeacockEntity peacock, ResourceLocation texture,
			MultiBufferSource buffers, float partialTick
		) {
			// Cutout keeps only opaque texels, and no-cull draws both sides of every face; the
			// same type is used for all parts of the model.
			return RenderType.entityCutoutNoCull(texture);
		}

		// Pas de bascule de mort.
		@Override
		protected float getDeathMaxRotation(PeacockEntity peacock) {
			return 0f;
		}
	}

	public static class Hare extends GeoEntityRenderer<HareEntity> {
		public Hare(EntityRendererProvider.Context ctx) {
			super(ctx, new DefaultedEntityGeoModel<>(rl("hare")));
			// Smallest shadow of the four renderers.
			this.shadowRadius = 0.3f;
		}

		@Override
		protected float getDeathMaxRotation(HareEntity hare) {
			// The hare stays upright while dying, like the other three.
			return 0f;
		}
	}
}
