// Stand-in for Minecraft (net.minecraft.client.renderer.texture.atlas.SpriteSourceType): holds only what this mod calls.
package net.minecraft.client.renderer.texture.atlas;

public record SpriteSourceType(com.mojang.serialization.MapCodec<? extends SpriteSource> codec) {
}
