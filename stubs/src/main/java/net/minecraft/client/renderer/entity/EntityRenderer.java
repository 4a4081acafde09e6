// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
}
