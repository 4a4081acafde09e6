/*
 * Client renderers for the steam power blocks, plus registration of the standalone gear model they
 * draw. Each block entity renderer reads its block's POWERED state and, if it is set, takes a spin
 * angle from the shared game-time clock in angle, so all powered parts turn in step; unpowered
 * parts are drawn at angle 0. Shaft spins the block's own model about its axis. Corner, Gearbox
 * and Belt place extra gear models through gear; Gearbox and Belt do so only on sides where linked
 * finds a connected network neighbour.
 */
package com.dornetor.mod.client.steam;

import com.dornetor.mod.steam.BeltBlock;
import com.dornetor.mod.steam.BeltBlockEntity;
import com.dornetor.mod.steam.CornerBlock;
import com.dornetor.mod.steam.GearboxBlock;
import com.dornetor.mod.steam.ShaftBlock;
import com.dornetor.mod.steam.SteamNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * BER'ы паровой энергетики. Крутящийся декор только при {@code powered=true}.
 * Центр вращения в (0.5,0.5,0.5).
 */
@EventBusSubscriber(modid = "foxdeathmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SteamRenderers {
    private SteamRenderers() {}

    /** Крутящаяся шестерня. */
    private static final ModelResourceLocation GEAR =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "block/steam_gear"));

    @SubscribeEvent
    public static void onRegister(ModelEvent.RegisterAdditional e) {
        // Registering during ModelEvent.RegisterAdditional makes the model bake along with the
        // others.
        e.register(GEAR);
    }

    /** Угол поворота по {@code gametime}+partialTick, 1 оборот за 40 тиков. */
    private static float angle(Level level, float pt) {
        // 9 degrees per tick gives 360 degrees per 40 ticks. Taking the tick count modulo 400
        // keeps the float small, and because 400 ticks is exactly 10 turns the wrap is seamless.
        // Example: game time 1234 and pt 0.5 give (34 + 0.5) * 9 = 310.5 degrees.
        return ((level.getGameTime() % 400L) + pt) * 9.0F;
    }

    /** Рисует гир-модель с центром в (x,y,z), повёрнутую на ang градусов
     *  вокруг оси axis, с масштабом scale. */
    private static void gear(PoseStack p, MultiBufferSource buf, int light,
                             BlockState st, Direction.Axis axis, double x, double y, double z,
                             float ang, float scale) {
        Minecraft mc = Minecraft.getInstance();
        p.pushPose();
        p.translate(x, y, z);
        // The gear model spins about its own Y axis, so for X or Z a 90 degree turn first lays
        // that Y axis onto the requested axis.
        if (axis == Direction.Axis.X) p.mulPose(Axis.ZP.rotationDegrees(90f));
        else if (axis == Direction.Axis.Z) p.mulPose(Axis.XP.rotationDegrees(90f));
        p.mulPose(Axis.YP.rotationDegrees(ang));
        p.scale(scale, scale, scale);
        // Moves the model's block-space centre (0.5,0.5,0.5) onto the pivot after rotation and
        // scaling, so the gear spins in place instead of orbiting a corner.
        p.translate(-0.5, -0.5, -0.5);
        BakedModel m = mc.getModelManager().getModel(GEAR);
        mc.getBlockRenderer().getModelRenderer().renderModel(p.last(), buf.getBuffer(RenderType.cutout()),
                st, m, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, RenderType.cutout());
        // Every push is matched by this pop, so the caller's pose stack is unchanged for the next
        // gear.
        p.popPose();
    }

    /** Есть ли в соседней клетке узел сети, соединённый с нашей стороной. */
    private static boolean linked(Level level, BlockPos p, Direction d) {
        BlockState ns = level.getBlockState(p.relative(d));
        if (!SteamNetwork.node(ns)) return false;
        // The neighbour must both be a network node and report a connection on the face pointing
        // back at this block; a node whose connection faces away does not count.
        return SteamNetwork.connects(ns, d.getOpposite());
    }

    /** Ротация вала: вокруг собственной оси. */
    public static class Shaft implements BlockEntityRenderer<ShaftBlock.BE> {
        public Shaft(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(ShaftBlock.BE be, float pt, PoseStack p, MultiBufferSource buf, int light, int overlay) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            BlockState st = be.getBlockState();
            // Guards against the block entity outliving its block, since getValue on a property
            // the state lacks would throw.
            if (!(st.getBlock() instanceof ShaftBlock)) return;
            boolean on = st.getValue(ShaftBlock.POWERED);
            float ang = on ? angle(mc.level, pt) : 0f;
            p.pushPose();
            // Rotates about the block centre: translate in, rotate, translate back.
            p.translate(0.5, 0.5, 0.5);
            switch (st.getValue(ShaftBlock.AXIS)) {
                case X -> p.mulPose(Axis.XP.rotationDegrees(ang));
                case Z -> p.mulPose(Axis.ZP.rotationDegrees(ang));
                // The default branch covers the Y axis.
                default -> p.mulPose(Axis.YP.rotationDegrees(ang));
            }
            p.translate(-0.5, -0.5, -0.5);
            // Uses the block's own baked model for its current state, not the gear model.
            BakedModel m = mc.getBlockRenderer().getBlockModel(st);
            mc.getBlockRenderer().getModelRenderer().renderModel(p.last(), buf.getBuffer(RenderType.cutout()),
                    st, m, 1f, 1f, 1f, light, overlay, ModelData.EMPTY, RenderType.cutout());
            p.popPose();
        }
    }

    /** Угловой отводчик: две шестерни на гранях FACE_A и FACE_B
     *  (противоположное вращение). */
    public static class Corner implements BlockEntityRenderer<CornerBlock.BE> {
        public Corner(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(CornerBlock.BE be, float pt, PoseStack p, MultiBufferSource buf, int light, int overlay) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            BlockState st = be.getBlockState();
            if (!(st.getBlock() instanceof CornerBlock)) return;
            boolean on = st.getValue(CornerBlock.POWERED);
            float ang = on ? angle(mc.level, pt) : 0f;
            Direction fa = st.getValue(CornerBlock.FACE_A);
            Direction fb = st.getValue(CornerBlock.FACE_B);
            // Each gear sits 0.2 from the centre toward its face and spins about that face's axis;
            // e.g. FACE_A = NORTH puts the centre at (0.5, 0.5, 0.3).
            gear(p, buf, light, st, fa.getAxis(), 0.5 + fa.getStepX() * 0.2, 0.5 + fa.getStepY() * 0.2,
                    0.5 + fa.getStepZ() * 0.2, ang, 0.62f);
            // The second gear turns the opposite way, with a fixed 22.5 degree phase offset
            // relative to the first.
            gear(p, buf, light, st, fb.getAxis(), 0.5 + fb.getStepX() * 0.2, 0.5 + fb.getStepY() * 0.2,
                    0.5 + fb.getStepZ() * 0.2, -ang + 22.5f, 0.62f);
        }
    }

    /** Редуктор: гира на каждой стороне, у которой есть связь с соседом;
     *  направление вращения зависит от знака стороны. */
    public static class Gearbox implements BlockEntityRenderer<GearboxBlock.BE> {
        public Gearbox(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(GearboxBlock.BE be, float pt, PoseStack p, MultiBufferSource buf, int light, int overlay) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            BlockState st = be.getBlockState();
            if (!(st.getBlock() instanceof GearboxBlock)) return;
            boolean on = st.getValue(GearboxBlock.POWERED);
            float ang = on ? angle(mc.level, pt) : 0f;
            for (Direction d : Direction.values()) {
                // Faces with no connected neighbour get no gear, so an unconnected gearbox draws
                // nothing here.
                if (!linked(mc.level, be.getBlockPos(), d)) continue;
                // Opposite faces spin with opposite signs about the same world axis: EAST gets
                // +ang and WEST gets -ang.
                float sign = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1f : -1f;
                // The 0.46 offset puts the gear almost on the block face, at scale 0.7.
                gear(p, buf, light, st, d.getAxis(), 0.5 + d.getStepX() * 0.46,
                        0.5 + d.getStepY() * 0.46, 0.5 + d.getStepZ() * 0.46, sign * ang, 0.7f);
            }
        }
    }

    /** Ленты: гиры на боковых стыках со связью к соседу (не ленте) и предмет
     *  на ленте. */
    public static class Belt implements BlockEntityRenderer<BeltBlockEntity> {
        public Belt(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(BeltBlockEntity be, float pt, PoseStack p, MultiBufferSource buf, int light, int overlay) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            BlockState st = be.getBlockState();
            if (!(st.getBlock() instanceof BeltBlock)) return;
            Direction facing = st.getValue(BeltBlock.FACING);
            boolean on = st.getValue(BeltBlock.POWERED);
            float ang = on ? angle(mc.level, pt) : 0f;

            // Only the two horizontal sides across the belt's travel direction are checked; e.g.
            // facing NORTH checks EAST and WEST.
            for (Direction side : new Direction[]{facing.getClockWise(), facing.getCounterClockWise()}) {
                BlockState ns = mc.level.getBlockState(be.getBlockPos().relative(side));
                // Belts placed side by side join with no gear between them.
                if (ns.getBlock() instanceof BeltBlock) continue;
                if (linked(mc.level, be.getBlockPos(), side)) {
                    // Height is fixed at 0.46875 rather than the block centre, and the offset is
                    // 0.47 along the side's horizontal axis.
                    gear(p, buf, light, st, side.getAxis(), 0.5 + side.getStepX() * 0.47, 0.46875,
                            0.5 + side.getStepZ() * 0.47, ang, 0.75f);
                }
            }

            // Предмет на ленте, позиция интерполируется между тиками.
            if (be.item().isEmpty()) return;
            // Linear interpolation between the previous and current tick positions; e.g. prevPos
            // 0.2, pos 0.3 and pt 0.5 give u = 0.25.
            float u = be.prevPos + (be.pos() - be.prevPos) * pt;
            // Shifts u so that 0.5 is the block centre; u = 0.25 gives inset -0.25, placing the
            // item a quarter block behind the centre along facing.
            float inset = u - 0.5f;
            p.pushPose();
            // The height of 0.77 lifts the item above the belt surface.
            p.translate(0.5 + facing.getStepX() * inset, 0.77, 0.5 + facing.getStepZ() * inset);
            // Turns the item to the belt's direction, then tips it 90 degrees about X so it lies
            // flat.
            p.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
            p.mulPose(Axis.XP.rotationDegrees(90f));
            p.scale(0.45f, 0.45f, 0.45f);
            mc.getItemRenderer().renderStatic(be.item(), ItemDisplayContext.FIXED, light,
                    OverlayTexture.NO_OVERLAY, p, buf, mc.level, (int) be.getBlockPos().asLong());
            p.popPose();
        }
    }
}
