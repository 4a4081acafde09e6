// Stand-in for Minecraft (net.minecraft.client.model.HumanoidModel): holds only what this mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends EntityModel<T> {
    public final net.minecraft.client.model.geom.ModelPart head;
    public final net.minecraft.client.model.geom.ModelPart hat;
    public final net.minecraft.client.model.geom.ModelPart body;
    public final net.minecraft.client.model.geom.ModelPart rightArm;
    public final net.minecraft.client.model.geom.ModelPart leftArm;
    public final net.minecraft.client.model.geom.ModelPart rightLeg;
    public final net.minecraft.client.model.geom.ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(net.minecraft.client.model.geom.ModelPart root) {
        this(root, net.minecraft.client.renderer.RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(net.minecraft.client.model.geom.ModelPart root,
                         java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
        super(renderType);
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static net.minecraft.client.model.geom.builders.MeshDefinition createMesh(
            net.minecraft.client.model.geom.builders.CubeDeformation g, float yOffset) {
        net.minecraft.client.model.geom.builders.MeshDefinition mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        net.minecraft.client.model.geom.builders.PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4f, -8f, -4f, 8f, 8f, 8f, g), net.minecraft.client.model.geom.PartPose.offset(0f, yOffset, 0f));
        root.addOrReplaceChild("hat", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(32, 0)
                .addBox(-4f, -8f, -4f, 8f, 8f, 8f, g.extend(0.5f)), net.minecraft.client.model.geom.PartPose.offset(0f, yOffset, 0f));
        root.addOrReplaceChild("body", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4f, 0f, -2f, 8f, 12f, 4f, g), net.minecraft.client.model.geom.PartPose.offset(0f, yOffset, 0f));
        root.addOrReplaceChild("right_arm", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(40, 16)
                .addBox(-3f, -2f, -2f, 4f, 12f, 4f, g), net.minecraft.client.model.geom.PartPose.offset(-5f, 2f + yOffset, 0f));
        root.addOrReplaceChild("left_arm", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(40, 16)
                .mirror().addBox(-1f, -2f, -2f, 4f, 12f, 4f, g), net.minecraft.client.model.geom.PartPose.offset(5f, 2f + yOffset, 0f));
        root.addOrReplaceChild("right_leg", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(0, 16)
                .addBox(-2f, 0f, -2f, 4f, 12f, 4f, g), net.minecraft.client.model.geom.PartPose.offset(-1.9f, 12f + yOffset, 0f));
        root.addOrReplaceChild("left_leg", net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(0, 16)
                .mirror().addBox(-2f, 0f, -2f, 4f, 12f, 4f, g), net.minecraft.client.model.geom.PartPose.offset(1.9f, 12f + yOffset, 0f));
        return mesh;
    }

    protected Iterable<net.minecraft.client.model.geom.ModelPart> headParts() {
        return java.util.List.of(head);
    }

    protected Iterable<net.minecraft.client.model.geom.ModelPart> bodyParts() {
        return java.util.List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Only the walking swing, riding, the ITEM arm pose and crouching are posed in this stub; the
     * game's model also handles swimming, elytra flight, attack swings, arm bobbing and the other
     * arm poses, and swimAmount is never read here.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180f);
        head.xRot = headPitch * ((float) Math.PI / 180f);
        body.yRot = 0f;
        rightArm.xRot = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 2f * limbSwingAmount * 0.5f;
        leftArm.xRot = (float) Math.cos(limbSwing * 0.6662f) * 2f * limbSwingAmount * 0.5f;
        rightArm.zRot = 0f;
        leftArm.zRot = 0f;
        rightLeg.xRot = (float) Math.cos(limbSwing * 0.6662f) * 1.4f * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 1.4f * limbSwingAmount;
        rightLeg.yRot = 0f;
        leftLeg.yRot = 0f;
        if (riding) {
            rightArm.xRot -= (float) Math.PI / 5f;
            leftArm.xRot -= (float) Math.PI / 5f;
            rightLeg.xRot = -1.4137167f;
            rightLeg.yRot = (float) Math.PI / 10f;
            leftLeg.xRot = -1.4137167f;
            leftLeg.yRot = -(float) Math.PI / 10f;
        }
        if (rightArmPose == ArmPose.ITEM) {
            rightArm.xRot = rightArm.xRot * 0.5f - (float) Math.PI / 10f;
        }
        if (leftArmPose == ArmPose.ITEM) {
            leftArm.xRot = leftArm.xRot * 0.5f - (float) Math.PI / 10f;
        }
        // Crouching moves the head and body but leaves the legs and arms at their heights, unlike
        // the game, which drops them as well.
        if (crouching) {
            body.xRot = 0.5f;
            rightArm.xRot += 0.4f;
            leftArm.xRot += 0.4f;
            rightLeg.z = 4.0f;
            leftLeg.z = 4.0f;
            head.y = 4.2f;
            body.y = 3.2f;
        } else {
            body.xRot = 0f;
            rightLeg.z = 0f;
            leftLeg.z = 0f;
            head.y = 0f;
            body.y = 0f;
        }
        hat.copyFrom(head);
    }

    /**
     * The young flag is ignored here, unlike the game, which shrinks a young model's head and body
     * and moves them down before drawing.
     */
    @Override
    public void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                               int light, int overlay, int color) {
        for (net.minecraft.client.model.geom.ModelPart p : headParts()) {
            p.render(pose, consumer, light, overlay, color);
        }
        for (net.minecraft.client.model.geom.ModelPart p : bodyParts()) {
            p.render(pose, consumer, light, overlay, color);
        }
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.leftArmPose = leftArmPose;
        other.rightArmPose = rightArmPose;
        other.crouching = crouching;
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = visible;
        hat.visible = visible;
        body.visible = visible;
        rightArm.visible = visible;
        leftArm.visible = visible;
        rightLeg.visible = visible;
        leftLeg.visible = visible;
    }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH;
    }
}
