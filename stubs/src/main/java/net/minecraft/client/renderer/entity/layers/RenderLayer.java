// Stand-in for Minecraft (net.minecraft.client.renderer.entity.layers.RenderLayer): holds only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
}
