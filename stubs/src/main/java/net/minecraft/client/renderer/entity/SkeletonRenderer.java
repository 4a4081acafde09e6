// Stand-in for Minecraft (net.minecraft.client.renderer.entity.SkeletonRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class SkeletonRenderer extends net.minecraft.client.renderer.entity.HumanoidMobRenderer<net.minecraft.world.entity.monster.AbstractSkeleton, net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.monster.AbstractSkeleton>> {
}
