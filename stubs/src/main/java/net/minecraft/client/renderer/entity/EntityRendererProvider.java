// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRendererProvider): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    public static class Context {
    }
}
