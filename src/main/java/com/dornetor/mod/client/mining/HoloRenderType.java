/*
 * Defines render types for the hologram panel and the rope, and wraps buffer sources so vanilla
 * text types draw with a blurred copy of their glyph texture. Extending RenderType gives access to
 * its protected create method and state shards. Each getBuffer call on a wrapped source passes
 * through smooth, which reads a text type's texture by reflection, builds one smoothed type per
 * original and caches it by identity.
 */
package com.dornetor.mod.client.mining;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Types de rendu de la face hologramme : panneau translucide en position_color, texte lissé et corde.
 */
public final class HoloRenderType extends RenderType {

    /**
     * Never called; it exists only because the subclass needs a constructor matching the
     * superclass.
     */
    private HoloRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup,
            Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /**
     * Untextured translucent quads; COLOR_WRITE writes colour but not depth, so the panel does not
     * hide what is drawn behind it afterwards.
     */
    public static final RenderType PANEL = create("dornetor_holo_panel", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTextureState(NO_TEXTURE).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE).createCompositeState(false));

    /** Cache des types de texte convertis en version lissée. */
    private static final Map<RenderType, RenderType> SMOOTH = new IdentityHashMap<>();
    /**
     * Reflection handles looked up on the first conversion and reused for every later one.
     */
    private static Field fState;
    private static Field fTexture;
    private static Method mTexture;

    /** MultiBufferSource qui remplace les types text:* par leur version lissée. */
    public static MultiBufferSource smoothText(MultiBufferSource src) {
        // Every buffer request is routed through smooth, so non-text types pass through unchanged.
        return rt -> src.getBuffer(smooth(rt));
    }

    private static RenderType smooth(RenderType rt) {
        // Text types are recognised by their toString prefix; anything else is returned as is and
        // never cached.
        if (!rt.toString().startsWith("RenderType[text:")) {
            return rt;
        }
        // computeIfAbsent stores whatever the lambda returns, the original too on failure, so each
        // text type is inspected only once and a failure is not retried.
        return SMOOTH.computeIfAbsent(rt, r -> {
            try {
                // champs privés du RenderType vanilla, lus par réflexion une seule fois.
                if (fState == null) {
                    // The field is taken from the first text type's class and assumed to apply to
                    // every later one.
                    fState = r.getClass().getDeclaredField("state");
                    fState.setAccessible(true);
                }
                Object state = fState.get(r);
                if (fTexture == null) {
                    fTexture = state.getClass().getDeclaredField("textureState");
                    fTexture.setAccessible(true);
                }
                Object tex = fTexture.get(state);
                if (mTexture == null) {
                    mTexture = RenderStateShard.EmptyTextureStateShard.class.getDeclaredMethod("cutoutTexture");
                    mTexture.setAccessible(true);
                }
                // cutoutTexture is declared on the base texture shard class, so one method handle
                // serves any texture shard it receives.
                Optional<ResourceLocation> loc = (Optional) mTexture.invoke(tex);
                if (loc.isEmpty()) {
                    return r; // type sans texture exploitable : on ne touche pas
                }
                // même texture, mais filtrée (blur) pour un texte lissé.
                return create("dornetor_holo_text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 786432, false, false,
                        CompositeState.builder().setShaderState(RENDERTYPE_TEXT_SHADER)
                                .setTextureState(new RenderStateShard.TextureStateShard(loc.get(), true, false)).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                                .setLightmapState(LIGHTMAP).createCompositeState(false));
            } catch (Throwable t) {
                return r; // structure du RenderType vanilla inattendue : on garde l'original.
            }
        });
    }

    /** Corde : couleur et lightmap, sans texture, translucide. */
    public static final RenderType ROPE = create("dornetor_ship_rope", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, 4096, false, false,
            CompositeState.builder().setShaderState(RENDERTYPE_TEXT_BACKGROUND_SHADER).setTextureState(NO_TEXTURE)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP).createCompositeState(false));

}
