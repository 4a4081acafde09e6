// Stand-in for Minecraft (net.minecraft.client.renderer.entity.ZombieRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ZombieRenderer extends net.minecraft.client.renderer.entity.HumanoidMobRenderer<net.minecraft.world.entity.monster.Zombie, net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.monster.Zombie>> {
}
