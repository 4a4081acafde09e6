// Stand-in for Minecraft (net.minecraft.client.renderer.entity.VillagerRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class VillagerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.npc.Villager, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.npc.Villager>> {
}
