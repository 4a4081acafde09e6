// Stand-in for Minecraft (net.minecraft.client.model.HumanoidArmorModel): holds only what this mod calls.
package net.minecraft.client.model;

public class HumanoidArmorModel<T extends net.minecraft.world.entity.LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(net.minecraft.client.model.geom.ModelPart root) {
        super(root);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer(
            net.minecraft.client.model.geom.builders.CubeDeformation g) {
        // Legs are not shrunk by 0.1 here, unlike the game.
        return net.minecraft.client.model.geom.builders.LayerDefinition.create(HumanoidModel.createMesh(g, 0f), 64, 32);
    }
}
