// Stand-in for Minecraft (net.minecraft.client.model.PlayerModel): holds only what this mod calls.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends HumanoidModel<T> {
    public final net.minecraft.client.model.geom.ModelPart leftSleeve;
    public final net.minecraft.client.model.geom.ModelPart rightSleeve;
    public final net.minecraft.client.model.geom.ModelPart leftPants;
    public final net.minecraft.client.model.geom.ModelPart rightPants;
    public final net.minecraft.client.model.geom.ModelPart jacket;
    private final boolean slim;

    public PlayerModel(net.minecraft.client.model.geom.ModelPart root, boolean slim) {
        super(root, net.minecraft.client.renderer.RenderType::entityTranslucent);
        this.slim = slim;
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
        this.jacket = root.getChild("jacket");
    }

    public static net.minecraft.client.model.geom.builders.MeshDefinition createMesh(
            net.minecraft.client.model.geom.builders.CubeDeformation g, boolean slim) {
        // Builds no ear or cloak parts, unlike the game's player mesh, so a root baked from this
        // mesh has no child by those names.
        net.minecraft.client.model.geom.builders.MeshDefinition mesh = HumanoidModel.createMesh(g, 0f);
        net.minecraft.client.model.geom.builders.PartDefinition root = mesh.getRoot();
        float arm = slim ? 3f : 4f;
        float armX = slim ? 5f : 5f;
        float armY = slim ? 2.5f : 2f;
        root.addOrReplaceChild("left_arm", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(32, 48)
                .addBox(-1f, -2f, -2f, arm, 12f, 4f, g), net.minecraft.client.model.geom.PartPose.offset(armX, armY, 0f));
        root.addOrReplaceChild("right_arm", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(40, 16)
                .addBox(-arm + 1f, -2f, -2f, arm, 12f, 4f, g), net.minecraft.client.model.geom.PartPose.offset(-armX, armY, 0f));
        root.addOrReplaceChild("left_sleeve", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1f, -2f, -2f, arm, 12f, 4f, g.extend(0.25f)), net.minecraft.client.model.geom.PartPose.offset(armX, armY, 0f));
        root.addOrReplaceChild("right_sleeve", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(40, 32)
                .addBox(-arm + 1f, -2f, -2f, arm, 12f, 4f, g.extend(0.25f)), net.minecraft.client.model.geom.PartPose.offset(-armX, armY, 0f));
        root.addOrReplaceChild("left_leg", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(16, 48)
                .addBox(-2f, 0f, -2f, 4f, 12f, 4f, g), net.minecraft.client.model.geom.PartPose.offset(1.9f, 12f, 0f));
        root.addOrReplaceChild("left_pants", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(0, 48)
                .addBox(-2f, 0f, -2f, 4f, 12f, 4f, g.extend(0.25f)), net.minecraft.client.model.geom.PartPose.offset(1.9f, 12f, 0f));
        root.addOrReplaceChild("right_pants", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(0, 32)
                .addBox(-2f, 0f, -2f, 4f, 12f, 4f, g.extend(0.25f)), net.minecraft.client.model.geom.PartPose.offset(-1.9f, 12f, 0f));
        root.addOrReplaceChild("jacket", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(16, 32)
                .addBox(-4f, 0f, -2f, 8f, 12f, 4f, g.extend(0.25f)), net.minecraft.client.model.geom.PartPose.ZERO);
        return mesh;
    }

    @Override
    protected Iterable<net.minecraft.client.model.geom.ModelPart> bodyParts() {
        return java.util.List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat, leftPants, rightPants, leftSleeve,
                rightSleeve, jacket);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        leftSleeve.visible = visible;
        rightSleeve.visible = visible;
        leftPants.visible = visible;
        rightPants.visible = visible;
        jacket.visible = visible;
    }
}
