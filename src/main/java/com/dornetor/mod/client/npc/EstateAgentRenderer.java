/*
 * Draws an estate agent NPC as a slightly shrunk player model whose pose and height follow the
 * entity's numeric state, then adds desk props in world space. After the body is drawn,
 * renderPapers finds the block one step in front of the home position, rests four paper sheets and
 * a book on that block's collision top (or the top of the block below it), and slides the sheets
 * sideways using paperShift. The same state and clientAge timing drives both the props and the
 * nested Model's arm poses. The entity's lastPaperBurst field is written here so the particle
 * burst fires once per state start.
 */
package com.dornetor.mod.client.npc;

import com.dornetor.mod.entity.npc.EstateAgentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Estate agent: a posed player model plus a desk prop pile keyed off {@link EstateAgentEntity#state()}:
 * a stack of papers and a book on the desk in front of the home position, and a burst of paper
 * particles once per signing.
 */
public class EstateAgentRenderer extends HumanoidMobRenderer<EstateAgentEntity, EstateAgentRenderer.Model> {

    /**
     * Every agent uses this one texture; getTextureLocation never looks at the entity.
     */
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/estate_agent.png");

    /** Seated root offset. */
    static float SIT_DROP = 0.62f;
    /** Sideways slide of the paper stack across the desk. */
    static float PAPER_SHIFT = 0.42f;

    /**
     * These stacks are created once per renderer and reused every frame, for the sheets, the book
     * and the particle option.
     */
    private final ItemStack paper = new ItemStack(Items.PAPER);
    private final ItemStack book = new ItemStack(Items.BOOK);

    public EstateAgentRenderer(EntityRendererProvider.Context ctx) {
        // The false flag given to Model selects the wide-armed player geometry; 0.5 is the shadow
        // radius.
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(EstateAgentEntity e) {
        return SKIN;
    }

    @Override
    protected void scale(EstateAgentEntity e, PoseStack pose, float pt) {
        // LivingEntityRenderer has already flipped the pose with scale(-1,-1,1) before calling
        // this, so a positive Y translate lowers the body. The 0.9375 scale also applies to both
        // translates that follow.
        pose.scale(0.9375f, 0.9375f, 0.9375f);
        if (e.seated()) {
            pose.translate(0f, SIT_DROP, 0f);
        }
        // Short dip during the first 8 ticks of state 1.
        float a = e.clientAge() + pt;
        if (e.state() == 1 && a < 8f) {
            // This is a half sine: zero at a=0 and a=8, and at its largest at a=4, where
            // sin(pi/2)=1 gives 0.18 units. The motion therefore starts and ends at rest.
            pose.translate(0f, -Mth.sin(a / 8f * Mth.PI) * 0.18f, 0f);
        }
    }

    @Override
    public void render(EstateAgentEntity e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buf, int light) {
        // The body is drawn first. The props then use the same pose stack, whose origin is at the
        // interpolated entity position.
        super.render(e, yaw, pt, pose, buf, light);
        renderPapers(e, pt, pose, buf);
    }

    private void renderPapers(EstateAgentEntity e, float pt, PoseStack pose, MultiBufferSource buf) {
        BlockPos home = e.home();
        // A home at the world origin is treated as unset, and no props are drawn.
        if (home.equals(BlockPos.ZERO)) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Vec3 f = e.facing();
        Vec3 side = new Vec3(f.z, 0, -f.x);   // perpendicular to the facing, in the horizontal plane
        // The desk cell is one block from the home centre along the facing. For example, home
        // (10,64,20) with facing (0,0,1) gives a point at (10.5,64.5,21.5), which is cell
        // (10,64,21); side becomes (1,0,0).
        BlockPos desk = BlockPos.containing(home.getX() + 0.5 + f.x, home.getY() + 0.5, home.getZ() + 0.5 + f.z);
        VoxelShape shape = level.getBlockState(desk).getCollisionShape(level, desk);
        // This is the world Y of the top of the desk's collision. A bottom slab (max 0.5) at y=64
        // gives 64.5, and a full block gives 65.
        double top = desk.getY() + (shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y));
        if (shape.isEmpty()) {
            // Nothing solid in the desk cell: rest the papers on the block beneath it, or draw nothing.
            VoxelShape below = level.getBlockState(desk.below()).getCollisionShape(level, desk.below());
            if (below.isEmpty()) {
                return;
            }
            // When the cell below is a full block, this equals desk.getY(), so the sheets sit on
            // its top face.
            top = (desk.getY() - 1) + below.max(Direction.Axis.Y);
        }
        float shift = paperShift(e, pt);
        // The stack centre sits 0.62 blocks out from the home centre, then moves along side by the
        // current shift. At full shift (0.42) with side (1,0,0), px grows by 0.42.
        double px = home.getX() + 0.5 + f.x * 0.62 + side.x * shift;
        double pz = home.getZ() + 0.5 + f.z * 0.62 + side.z * shift;
        // Subtracting the interpolated entity position turns the world-space desk point into an
        // offset from the pose origin, so the props stay fixed in the world while the agent moves.
        double ex = Mth.lerp(pt, e.xo, e.getX());
        double ey = Mth.lerp(pt, e.yo, e.getY());
        double ez = Mth.lerp(pt, e.zo, e.getZ());
        // Light is sampled from the cell above the desk, because the props sit on its surface, not
        // inside it.
        int lt = LevelRenderer.getLightColor(level, desk.above());
        ItemRenderer ir = Minecraft.getInstance().getItemRenderer();

        pose.pushPose();
        pose.translate(px - ex, top - ey, pz - ez);
        // The rotation follows homeYaw, not the live body yaw, so the stack stays lined up with
        // the desk when the agent turns.
        pose.mulPose(Axis.YP.rotationDegrees(-e.homeYaw()));
        // The tilt grows linearly from 0 to 18 degrees as the shift goes from 0 to PAPER_SHIFT.
        float tilt = shift / PAPER_SHIFT * 18.0f; // the stack turns as it slides
        for (int i = 0; i < 4; i++) {
            pose.pushPose();
            // Each sheet is offset a little from the last. i=0 gives (0.02, 0.012, -0.03) and i=3
            // gives (-0.015, 0.03, 0.03), so the sheets stack upward and fan out.
            pose.translate((i % 2 == 0 ? 0.02 : -0.03) + i * 0.005, 0.012 + i * 0.006, (i - 1.5) * 0.02);
            // The per-sheet jitter is fixed, not random: i=0..3 gives -11, 3, -6 and 8 degrees, so
            // the pile looks the same on every frame.
            pose.mulPose(Axis.YP.rotationDegrees(tilt + (i * 37 % 23 - 11)));
            // This rotation lays the flat item sprite down on the desk.
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            pose.scale(0.42f, 0.42f, 0.42f);
            ir.renderStatic(paper, ItemDisplayContext.FIXED, lt, OverlayTexture.NO_OVERLAY, pose, buf, level, 0);
            pose.popPose();
        }
        // The book lying beside the paper stack.
        pose.pushPose();
        pose.translate(-0.32, 0.03, 0.05);
        pose.mulPose(Axis.YP.rotationDegrees(12f));
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        pose.scale(0.38f, 0.38f, 0.38f);
        ir.renderStatic(book, ItemDisplayContext.FIXED, lt, OverlayTexture.NO_OVERLAY, pose, buf, level, 0);
        pose.popPose();
        // The pushes and pops balance, so the caller's pose is left unchanged.
        pose.popPose();

        // Paper burst, once per state start (lastPaperBurst latches on clientStateStart — this method
        // runs every frame).
        if (e.state() == 2 && e.clientAge() == 6 && e.lastPaperBurst != e.clientStateStart) {
            e.lastPaperBurst = e.clientStateStart;
            for (int i = 0; i < 6; i++) {
                // Each particle starts just above the stack and drifts along side at about 0.12
                // with ±0.04 of jitter, rising at 0.12 to 0.20.
                level.addParticle(new ItemParticleOption(ParticleTypes.ITEM, paper),
                        px, top + 0.1, pz,
                        side.x * 0.12 + (level.random.nextDouble() - 0.5) * 0.08, 0.12 + level.random.nextDouble() * 0.08,
                        side.z * 0.12 + (level.random.nextDouble() - 0.5) * 0.08);
            }
        }
    }

    /**
     * Gives the sideways paper offset for the current state. States 0 and 1 give none. State 2
     * eases out between a=3 and a=10; for example a=6.5 gives t=0.5, ease 0.5 and a shift of 0.21.
     * State 6 eases back over a=6 to 14. Any other state holds the full offset.
     */
    private static float paperShift(EstateAgentEntity e, float pt) {
        float a = e.clientAge() + pt;
        return switch (e.state()) {
            case 0, 1 -> 0.0f;
            case 2 -> PAPER_SHIFT * ease(Mth.clamp((a - 3f) / 7f, 0f, 1f));
            case 6 -> PAPER_SHIFT * (1f - ease(Mth.clamp((a - 6f) / 8f, 0f, 1f)));
            default -> PAPER_SHIFT;
        };
    }

    /**
     * This is smoothstep: 0→0, 0.5→0.5, 1→1, with zero slope at both ends. It expects t in [0,1],
     * which every caller ensures by clamping.
     */
    private static float ease(float t) {
        return t * t * (3f - 2f * t);
    }

    /** Player model posed per agent state. */
    public static class Model extends PlayerModel<EstateAgentEntity> {

        public Model(ModelPart root) {
            super(root, false);
        }

        @Override
        public void setupAnim(EstateAgentEntity e, float limb, float limbAmount, float age,
                              float headYaw, float headPitch) {
            // Seated: use the riding pose and drop the walk swing.
            boolean sit = e.seated();
            // riding is set before super.setupAnim so the base humanoid pose bends the legs into a
            // seat.
            this.riding = sit;
            if (sit) {
                // Zeroing the limb swing stops walk animation on the arms and legs while seated.
                limb = 0f;
                limbAmount = 0f;
            }
            super.setupAnim(e, limb, limbAmount, age, headYaw, headPitch);
            // setupAnim is not given a partial tick, so it is read from the global timer to smooth
            // clientAge between ticks.
            float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            float a = e.clientAge() + pt;
            // Each case overrides the rotations that super produced. States without a case keep
            // the plain humanoid pose.
            switch (e.state()) {
                case 0 -> working(e, age);
                case 1 -> {
                    // Head comes up, arms rise over the first 4 ticks.
                    float k = Mth.clamp(a / 4f, 0f, 1f);
                    // At a=2, k is 0.5 and head.xRot is 0.175; at a≥4 the pose holds.
                    head.xRot = Mth.lerp(k, 0.6f, -0.25f);
                    head.yRot = 0f;
                    rightArm.xRot = Mth.lerp(k, -1.0f, -2.6f);
                    leftArm.xRot = Mth.lerp(k, -0.8f, -2.4f);
                    rightArm.zRot = 0.3f;
                    leftArm.zRot = -0.3f;
                }
                case 2 -> {
                    // Both arms sweep sideways across the desk.
                    float k = ease(Mth.clamp(a / 10f, 0f, 1f));
                    // The sweep value peaks at k=0.5 and returns to 0 at k=1, so the arms roll
                    // outward only in the middle of the motion.
                    float sweep = Mth.sin(k * Mth.PI);
                    rightArm.xRot = -1.3f;
                    leftArm.xRot = -1.3f;
                    rightArm.yRot = Mth.lerp(k, -0.5f, 0.7f);
                    leftArm.yRot = Mth.lerp(k, -0.3f, 0.9f);
                    rightArm.zRot = -0.2f * sweep;
                    leftArm.zRot = 0.2f * sweep;
                    head.xRot = 0.4f;
                    head.yRot = Mth.lerp(k, -0.3f, 0.5f);
                }
                case 4 -> {
                    // Arms slightly raised, gently swaying.
                    rightArm.xRot = -0.55f + Mth.sin(age * 0.05f) * 0.04f;
                    leftArm.xRot = -0.55f + Mth.cos(age * 0.05f) * 0.04f;
                    rightArm.yRot = -0.15f;
                    leftArm.yRot = 0.15f;
                }
                case 6 -> {
                    // Arms sweep back after a short delay.
                    float k = ease(Mth.clamp((a - 4f) / 10f, 0f, 1f));
                    rightArm.xRot = -1.2f;
                    leftArm.xRot = -1.2f;
                    rightArm.yRot = Mth.lerp(k, 0.7f, -0.2f);
                    leftArm.yRot = Mth.lerp(k, 0.9f, 0.1f);
                    head.xRot = 0.5f;
                }
                default -> { }
            }
            copyOverlays();
        }

        /** Desk work idle, overridden by the stamp motion while it runs. */
        private void working(EstateAgentEntity e, float age) {
            head.xRot = 0.6f + Mth.sin(age * 0.07f) * 0.04f;
            head.yRot = Mth.sin(age * 0.031f) * 0.12f;
            rightArm.xRot = -1.0f + Mth.sin(age * 0.9f) * 0.05f;
            rightArm.yRot = -0.25f + Mth.sin(age * 0.45f) * 0.12f;
            rightArm.zRot = 0f;
            leftArm.xRot = -0.8f;
            leftArm.yRot = 0.35f;
            leftArm.zRot = 0f;
            // The stamp: over 16 ticks from clientStampStart the right arm rises for 7 ticks, comes
            // down over 2, then rests.
            float s = e.tickCount + Minecraft.getInstance().getTimer()
                    .getGameTimeDeltaPartialTick(false) - e.clientStampStart;
            if (s >= 0 && s < 16) {
                // s=3.5 gives up=0.5 and xRot -1.675. s=8 is halfway down, at 0.5. From s=9 to 16
                // the arm rests at -0.85. Outside [0,16) the idle pose above stays.
                float up = s < 7 ? ease(s / 7f) : (s < 9 ? 1f - (s - 7f) / 2f : 0f);
                rightArm.xRot = Mth.lerp(up, -0.85f, -2.5f);
                rightArm.yRot = -0.1f;
                head.xRot = 0.35f;
            }
        }

        private void copyOverlays() {
            // This runs after every rotation change so the second-layer overlay parts follow their
            // base parts.
            hat.copyFrom(head);
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);
            leftPants.copyFrom(leftLeg);
        }
    }
}
