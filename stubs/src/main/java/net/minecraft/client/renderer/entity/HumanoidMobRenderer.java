// Stand-in for Minecraft (net.minecraft.client.renderer.entity.HumanoidMobRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class HumanoidMobRenderer<T extends net.minecraft.world.entity.Mob, M extends net.minecraft.client.model.HumanoidModel<T>> extends net.minecraft.client.renderer.entity.LivingEntityRenderer<T, M> {
}
