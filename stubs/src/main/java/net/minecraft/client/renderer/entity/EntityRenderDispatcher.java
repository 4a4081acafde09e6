// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRenderDispatcher): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
