// Stand-in for Minecraft (net.minecraft.client.renderer.entity.NoopRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class NoopRenderer<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
}
