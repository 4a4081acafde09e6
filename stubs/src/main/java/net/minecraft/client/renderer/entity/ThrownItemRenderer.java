// Stand-in for Minecraft (net.minecraft.client.renderer.entity.ThrownItemRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
}
