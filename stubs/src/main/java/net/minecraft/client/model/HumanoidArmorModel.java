// Stand-in for Minecraft (net.minecraft.client.model.HumanoidArmorModel): holds only what this mod calls.
package net.minecraft.client.model;

public class HumanoidArmorModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
}
