package com.dornetor.mod.client.npc;

import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.google.gson.JsonObject;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for "model" NPCs.
 *
 * The model and texture resource IDs are picked per entity from the
 * {@code appearance.model} and {@code appearance.texture} fields synced
 * from the server; the animation comes from the entity itself. This keeps
 * the renderer generic: any GeckoLib asset shipped under
 * {@code assets/foxdeathmod/geo/...} can be plugged in with nothing more
 * than a slug.
 *
 * Resource conventions:
 *   - model:     {@code geo/<name>.geo.json}
 *   - texture:   {@code textures/entity/<name>.png}
 *
 * If {@code appearance.model} is empty or the asset lookup fails, this
 * renderer is replaced by the normal {@link NpcPlayerRenderer} via the
 * dispatcher in {@link FoxNpcRenderer}.
 */
public class NpcGeoRenderer extends GeoEntityRenderer<FoxNpcEntity> {

    public NpcGeoRenderer(EntityRendererProvider.Context ctx) {
        // One shared Model instance; it resolves the model and texture per entity on each call.
        super(ctx, new Model());
        this.shadowRadius = 0.5F;
    }

    @Override
    public boolean shouldShowName(FoxNpcEntity entity) {
        // Labels are drawn by the dispatcher; this avoids a second vanilla name tag.
        return false;
    }

    // ---- Resource resolution --------------------------------------------

    /** Whether this entity should be rendered by the GeckoLib path at all. */
    public static boolean canRender(FoxNpcEntity e) {
        ResourceLocation res = modelRes(e.clientAppearance());
        // Only an asset already in the baked cache counts, so a typo falls back to the player
        // renderer.
        return res != null && GeckoLibCache.getBakedModels().containsKey(res);
    }

    public static ResourceLocation modelRes(JsonObject app) {
        String model = app.has("model") ? app.get("model").getAsString() : "";
        if (model.isBlank()) return null;
        // If the slug already contains a namespace, use it as-is.
        if (model.contains(":")) return ResourceLocation.tryParse(model);
        // Otherwise route into foxdeathmod:geo/<slug>.geo.json.
        String path = model.endsWith(".geo.json") ? model : model + ".geo.json";
        // For example "fox" becomes foxdeathmod:geo/fox.geo.json; "geo/fox.geo.json" is kept as it
        // is.
        if (!path.startsWith("geo/")) path = "geo/" + path;
        return ResourceLocation.tryParse("foxdeathmod:" + path);
    }

    static ResourceLocation textureRes(JsonObject app) {
        String tex = app.has("texture") ? app.get("texture").getAsString() : "";
        if (tex.isBlank()) {
            // Default: textures/entity/<model-slug-without-extension>.png
            String model = app.has("model") ? app.get("model").getAsString() : "";
            // Strips the prefix and suffix added by modelRes, so "geo/fox.geo.json" and "fox" both
            // give textures/entity/fox.png.
            model = model.replace(".geo.json", "");
            if (model.startsWith("geo/")) model = model.substring(4);
            tex = "textures/entity/" + model + ".png";
        }
        ResourceLocation rl = tex.contains(":")
                ? ResourceLocation.tryParse(tex)
                : ResourceLocation.tryParse("foxdeathmod:" + tex);
        // A malformed ID falls back to the vanilla wide skin rather than null.
        return rl != null ? rl : ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    }

    private static final class Model extends GeoModel<FoxNpcEntity> {
        @Override
        public ResourceLocation getModelResource(FoxNpcEntity e) {
            return modelRes(e.clientAppearance());
        }

        @Override
        public ResourceLocation getTextureResource(FoxNpcEntity e) {
            return textureRes(e.clientAppearance());
        }

        @Override
        public ResourceLocation getAnimationResource(FoxNpcEntity e) {
            return e.geoAnimationResource();
        }
    }
}
