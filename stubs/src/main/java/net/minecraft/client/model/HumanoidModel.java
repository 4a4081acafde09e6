// Stand-in for Minecraft (net.minecraft.client.model.HumanoidModel): holds only what this mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.EntityModel<T> {
    public enum ArmPose {
        ;
    }
}
