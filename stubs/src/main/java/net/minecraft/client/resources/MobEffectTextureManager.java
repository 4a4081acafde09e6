// Stand-in for Minecraft (net.minecraft.client.resources.MobEffectTextureManager): holds only what this mod calls.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private final TextureAtlas atlas;

    public MobEffectTextureManager(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    /** The effect's icon, named like the effect in the mob_effect atlas. */
    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        return atlas.getSprite(id);
    }
}
