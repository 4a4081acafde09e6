// Stand-in for Minecraft (net.minecraft.client.model.PlayerModel): holds only what this mod calls.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
}
