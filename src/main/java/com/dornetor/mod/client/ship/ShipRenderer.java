/*
 * Draws a ship entity from its block map: a cached hull mesh, a separate pass for special block
 * states, and per-block animated parts such as sails, helm, pulleys, cannons, doors, flag and bow,
 * then damage, deck items and rigging. All of it shares one pose. That pose is turned by
 * interpolated yaw and, when the tilt is noticeable, pitched about the ship's middle along Z.
 * Light comes from a smoothed maximum sampled around and above the ship and is returned through
 * the two light-level overrides. Per-ship caches are weak maps keyed by the entity and are rebuilt
 * when a key built from block count and blocksVersion changes.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipDry;
import com.dornetor.mod.ship.ShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Рендер корабля: кэшированная сетка корпуса, отдельные модели для особых
 * блоков (якорь, кровати и т.п.), паруса, оснастка и детали палубы —
 * всё в одной матрице с поворотом по yaw и тангажом.
 */
public class ShipRenderer extends EntityRenderer<ShipEntity> {

    /**
     * Weak keys let an entry vanish once its ShipEntity is no longer referenced elsewhere.
     * MESH_SIZE must stay in step with this map, because render rebuilds the mesh when either
     * entry is missing or its key is stale.
     */
    private static final Map<ShipEntity, ShipMesh> MESHES = new WeakHashMap<>();

    /** Версия сборки меша: меш перестраивается, когда набор блоков меняется. */
    private static final java.util.Map<ShipEntity, Integer> MESH_SIZE =
            new java.util.WeakHashMap<>();

    public ShipRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }


    /**
     * TOP holds {highest block Y, cache key}. LIGHT holds {smoothed sky light, smoothed block
     * light, System.nanoTime of the last update stored as a double}.
     */
    private static final java.util.Map<ShipEntity, int[]> TOP = new java.util.WeakHashMap<>();
    private static final java.util.Map<ShipEntity, double[]> LIGHT = new java.util.WeakHashMap<>();

    /**
     * Rescans the block keys only when the key changes, because the key packs count and version
     * together, e.g. 42 blocks at version 3 give 300042. The maximum starts at 0, so an empty
     * ship, or one whose blocks all lie below Y 0, yields 0.
     */
    private static int topY(ShipEntity ship) {
        int[] t = TOP.get(ship);
        int key = ship.blocks().size() + ship.blocksVersion * 100000;
        if (t == null || t[1] != key) {
            int top = 0;
            for (net.minecraft.core.BlockPos k : ship.blocks().keySet()) {
                top = Math.max(top, k.getY());
            }
            t = new int[]{top, key};
            TOP.put(ship, t);
        }
        return t[0];
    }

    // Плавное следование за наибольшим из окружающих освещений.
    // Опрос на высотах 1–3 над основанием и top+1/+2 — выше надстроек,
    // в центре и по сторонам. Максимум экспоненциально сглаживается по кадрам.
    private static double[] smoothLight(ShipEntity ship) {
        net.minecraft.world.level.Level level = ship.level();
        int base = (int) Math.floor(ship.getY());
        int top = topY(ship);
        // sky starts at -1 to mark that no sampled position was free of occluding blocks. blk
        // starts at 0.
        int sky = -1, blk = 0;
        // точки опроса: высоты × смещения (центр и стороны)
        int[] heights = {1, 2, 3, top + 1, top + 2};
        // Five heights times five offsets give 25 samples, two blocks out from the floored entity
        // X and Z. top + 1 and top + 2 are added to base like the fixed heights.
        int[][] offs = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int h : heights) {
            for (int[] o : offs) {
                m.set(Math.floor(ship.getX()) + o[0], base + h, Math.floor(ship.getZ()) + o[1]);
                // твёрдые блоки пропускаем: их собственный свет не показателен
                if (!level.getBlockState(m).canOcclude()) {
                    sky = Math.max(sky, level.getBrightness(net.minecraft.world.level.LightLayer.SKY, m));
                    blk = Math.max(blk, level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, m));
                }
            }
        }
        long now = System.nanoTime();
        double[] c = LIGHT.get(ship);
        // The first sample seeds the cache directly, with sky raised from -1 to 0, so there is no
        // fade-in from darkness.
        if (c == null) {
            c = new double[] {Math.max(0, sky), blk, now};
            LIGHT.put(ship, c);
            return c;
        }
        // Elapsed seconds are capped at half a second. k = 4·dt, capped at 1. At 60 frames per
        // second dt ≈ 0.0167, so each frame closes about 6.7% of the gap. Any gap of 0.25 s or
        // more jumps straight to the target.
        double dt = Math.min(0.5, (now - c[2]) / 1.0e9);
        double k = Math.min(1.0, dt * 4.0);
        // When every sample point occluded, sky is still -1, so both values are held rather than
        // pulled toward the marker. The timestamp still advances below.
        if (sky >= 0) {
            c[0] += (sky - c[0]) * k;
            c[1] += (blk - c[1]) * k;
        }
        c[2] = now;
        return c;
    }

    /**
     * Each call to either override resamples the world and advances the filter. The pos argument
     * is ignored and the smoothed value is rounded to an int.
     */
    @Override
    protected int getSkyLightLevel(ShipEntity ship, net.minecraft.core.BlockPos pos) {
        return (int) Math.round(smoothLight(ship)[0]);
    }

    @Override
    protected int getBlockLightLevel(ShipEntity ship, net.minecraft.core.BlockPos pos) {
        // горящий корабль освещён полностью
        if (ship.isOnFire()) {
            return 15;
        }
        return (int) Math.round(smoothLight(ship)[1]);
    }

    @Override
    public void render(ShipEntity ship, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // rotLerp interpolates across the ±180° wrap by the short way, so a turn through north
        // does not spin the whole model for one frame.
        float yaw = Mth.rotLerp(partialTick, ship.yRotO, ship.getYRot());
        pose.mulPose(new org.joml.Quaternionf().rotateY((float) Math.toRadians(-yaw)));

        // Тангаж со сглаживанием по кадрам.
        float pitch = ship.visualPitch(partialTick);
        // Pitch under 0.05 degrees skips both the scan over every block key and the extra
        // rotation.
        if (Math.abs(pitch) > 0.05f) {
            // ось тангажа — середина корабля по Z
            int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
            for (net.minecraft.core.BlockPos k : ship.blocks().keySet()) {
                z0 = Math.min(z0, k.getZ());
                z1 = Math.max(z1, k.getZ());
            }
            // The midpoint is shifted by -0.5 to match the half-block offset used for blocks
            // below. For example, Z from -3 to 5 gives pz = 0.5. Translating there, rotating and
            // translating back tilts the ship about that point instead of the entity origin.
            float pz = (z0 + z1) / 2f - 0.5f;
            pose.translate(0, 0, pz);
            pose.mulPose(new org.joml.Quaternionf().rotateX(
                    (float) Math.toRadians(-pitch)));
            pose.translate(0, 0, -pz);
        }

        net.minecraft.client.renderer.block.BlockRenderDispatcher br =
                net.minecraft.client.Minecraft.getInstance().getBlockRenderer();

        // Сетка корпуса кэшируется и перестраивается при смене набора блоков;
        // паруса в неё не входят, особые блоки рисуются отдельным проходом.
        ShipMesh mesh = MESHES.get(ship);
        // The same count-plus-version key as topY decides whether the cached mesh is current.
        // mesh.special comes from the mesh, so it is rebuilt at the same moment.
        if (mesh == null || MESH_SIZE.getOrDefault(ship, -1) != ship.blocks().size() + ship.blocksVersion * 100000) {
            mesh = new ShipMesh(ship.blocks(),
                    s -> s.getBlock() instanceof com.dornetor.mod.ship.ShipSailBlock);
            MESHES.put(ship, mesh);
            MESH_SIZE.put(ship, ship.blocks().size() + ship.blocksVersion * 100000);
        }
        mesh.render(pose, buffers, light);

        for (java.util.Map.Entry<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> e : mesh.special) {
            pose.pushPose();
            // Each special block sits at its ship coordinates minus half a block in X and Z, with
            // its own push so translations do not accumulate.
            pose.translate(e.getKey().getX() - 0.5, e.getKey().getY(), e.getKey().getZ() - 0.5);
            if (e.getValue().is(com.dornetor.mod.FoxBlocks.SHIP_ANCHOR.get())) {
                // Anchor states draw capstan models turned by a per-ship angle interpolated with
                // partialTick.
                CapstanModels.render(pose, buffers, light, e.getValue(), CapstanSpin.angle(ship, partialTick));
            } else if (e.getValue().getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
                bed(e.getValue(), pose, buffers, light, partialTick);
            } else {
                // Any other special state goes through the vanilla single-block renderer with
                // empty model data and no overlay.
                br.renderSingleBlock(e.getValue(), pose, buffers, light,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                        net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null);
            }
            pose.popPose();
        }

        // скорость → сила ветра; время — для анимации парусов и флага
        double vx = ship.getX() - ship.xo, vz = ship.getZ() - ship.zo;
        // Horizontal movement over the last tick sets the wind. At 0.28 blocks per tick or faster
        // the wind is full, e.g. 0.14 per tick gives 0.5. Vertical movement is ignored.
        float wind = (float) Math.min(1.0, Math.sqrt(vx * vx + vz * vz) / 0.28);
        // Time in ticks including the partial tick, shared by sails and flag so their motion stays
        // continuous between ticks.
        float time = ship.tickCount + partialTick;

        // паруса, детали палубы и оснастка — в той же матрице
        pose.pushPose();
        // This half-block shift matches the one applied to special blocks above, so every part
        // below can use plain integer block coordinates.
        pose.translate(-0.5, 0, -0.5);
        // Rig state exists only for ships with sails. A null rig later fixes pulleys at rest and
        // skips the rigging pass.
        RigRenderer.State rig = ship.hasSails()
                ? ShipRigView.state(ship, wind, time, partialTick) : null;
        for (java.util.Map.Entry<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> en
                : ship.blocks().entrySet()) {
            net.minecraft.core.BlockPos o = en.getKey();
            if (en.getValue().getBlock() instanceof com.dornetor.mod.ship.ShipSailBlock sb) {
                // Sails are centred half a block in X and Y, sized by the block's sailW and sailH,
                // and driven by the ship's sail state, wind and time.
                SailOverlay.sail(pose, buffers, light, o.getX() + 0.5f, o.getY() + 0.5f,
                        o.getZ(), sb.sailW, sb.sailH, ship.sail(), wind, time);
            } else if (en.getValue().is(com.dornetor.mod.FoxBlocks.SHIP_HELM.get())) {
                HelmWheel.render(pose, buffers, light, o.getX(), o.getY(), o.getZ(),
                        en.getValue().getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING),
                        HelmWheel.angle(ship));
            } else if (en.getValue().is(com.dornetor.mod.FoxBlocks.SHIP_PULLEY.get())) {
                // поворот полиспаста следует развёртыванию ближайшей мачты
                float rot = rig == null ? 0
                        : pulleyDeploy(ship, rig, o) * (float) (6 * 180); // 3 оборота = 1080°
                // wound falls from 1 at zero deploy to 0.25 at full deploy. Without rig, rot is 0
                // and wound is 1.
                float wound = rig == null ? 1f
                        : 1f - 0.75f * pulleyDeploy(ship, rig, o);
                ShipParts.pulley(pose, buffers, light, o.getX(), o.getY(), o.getZ(),
                        en.getValue().getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING), rot, wound);
            } else if (en.getValue().is(com.dornetor.mod.FoxBlocks.SHIP_CANNON.get())) {
                // Aim angles and roll-out distance are read from client state keyed by ship id and
                // block position.
                float[] aim = CannonAimClient.aimFor(ship.getId(), o);
                net.minecraft.core.Direction cf = en.getValue().getValue(
                        net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING);
                float roll = CannonAimClient.rollOut(ship.getId(), o);
                pose.pushPose();
                // Roll-out moves along the facing's step, e.g. facing east shifts +roll in X. It
                // stays inside its own push so no other block is affected.
                pose.translate(cf.getStepX() * roll, 0, cf.getStepZ() * roll);
                ShipParts.cannon(pose, buffers, light, o.getX(), o.getY(), o.getZ(),
                        en.getValue().getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING),
                        aim[0], aim[1],
                        en.getValue().getValue(com.dornetor.mod.ship.ShipCannonBlock.TIER));
                pose.popPose();
            } else if (en.getValue().is(com.dornetor.mod.FoxBlocks.SHIP_MAP_TABLE.get())
                    && MapTable.liveAt(ship, o) != null) {
                // стол с картой, в координатах блока
                MapTable.Group mg = MapTable.liveAt(ship, o);
                // liveAt is queried again after the guard. The plate is drawn at the group's corner
                // with the interpolated ship yaw and the group's w and d.
                pose.pushPose();
                pose.translate(mg.min().getX(), mg.min().getY(), mg.min().getZ());
                MapTable.draw(pose, buffers, light,
                        Mth.rotLerp(partialTick, ship.yRotO, ship.getYRot()),
                        mg.w(), mg.d());
                pose.popPose();
            } else if (en.getValue().getBlock() instanceof com.dornetor.mod.ship.ShipDoorBlock) {
                // дверь, повёрнутая по FACING
                net.minecraft.world.level.block.state.BlockState dst = en.getValue();
                pose.pushPose();
                // Translating to the block centre, turning by the negated facing Y rotation and
                // translating back rotates the door about its own centre.
                pose.translate(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
                pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(
                        -dst.getValue(
                                com.dornetor.mod.ship.ShipDoorBlock.FACING).toYRot()));
                pose.translate(-0.5, 0, -0.5);
                // The animation key XORs the ship id, shifted left 40 bits, with the packed block
                // position, so the same position on two ships gets distinct keys. The OPEN
                // property is passed along with the key.
                ShipDoorRenderer.draw(pose, buffers, light,
                        ShipDoorRenderer.angle(((long) ship.getId() << 40)
                                ^ o.asLong(), dst.getValue(com.dornetor.mod.ship.ShipDoorBlock.OPEN)));
                pose.popPose();
            } else if (en.getValue().is(com.dornetor.mod.FoxBlocks.SHIP_FLAG.get())) {
                // The flag gets the same wind and time as the sails, plus the ship's flag data.
                SailOverlay.flag(pose, buffers, light, o, ship.flag(), wind, time);
            } else if (en.getValue().is(com.dornetor.mod.FoxBlocks.SHIP_BOW.get())) {
                // нос: обшивка по материалу соседних блоков и фигура
                pose.pushPose();
                pose.translate(o.getX(), o.getY(), o.getZ());
                // skinOf receives a lookup from an offset triple to the neighbouring state in the
                // ship's block map. Map.get gives null where no block exists.
                net.minecraft.world.level.block.state.BlockState sk =
                        BowModels.skinOf(off -> ship.blocks().get(o.offset(off[0], off[1], off[2])));
                BowModels.skin(pose, buffers, light, sk);
                BowModels.render(pose, buffers, light, ship.bow(), sk);
                pose.popPose();
            }
        }
        // повреждения корпуса
        ShipDamageClient.render(ship, pose, buffers, light);

        // предметы на палубе
        deckItems(ship, pose, buffers, light, partialTick);

        // Rigging draws last, from the full block map, so it sits over sails and deck parts.
        if (rig != null) RigRenderer.render(pose, buffers, light, ship.blocks(), rig);

        pose.popPose(); // смещение блоков

        pose.popPose(); // yaw и тангаж

        // super.render runs after both pops, in the entity pose without the ship's yaw or pitch.
        super.render(ship, entityYaw, partialTick, pose, buffers, light);
    }

    /**
     * One BedBlockEntity per distinct bed state, shared by every ship and placed at BlockPos.ZERO.
     * The pose supplies the real position.
     */
    private static final java.util.Map<net.minecraft.world.level.block.state.BlockState,
            net.minecraft.world.level.block.entity.BedBlockEntity> BEDS = new java.util.HashMap<>();

    /**
     * Кровать рисуется ванильным рендерером блок-сущности; экземпляр
     * BedBlockEntity кэшируется по блок-стейту.
     */
    private static void bed(net.minecraft.world.level.block.state.BlockState s,
                            PoseStack pose, MultiBufferSource buffers, int light, float pt) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.level.block.entity.BedBlockEntity be =
                BEDS.computeIfAbsent(s, k -> new net.minecraft.world.level.block.entity.BedBlockEntity(
                        net.minecraft.core.BlockPos.ZERO, k));
        // The level is set on every call because the cached instance can outlive the level it was
        // first used in.
        be.setLevel(mc.level);
        net.minecraft.client.renderer.blockentity.BlockEntityRenderer<
                net.minecraft.world.level.block.entity.BedBlockEntity> r =
                mc.getBlockEntityRenderDispatcher().getRenderer(be);
        // If no renderer is registered for the bed entity, the bed is silently not drawn.
        if (r != null) {
            r.render(be, pt, pose, buffers, light,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Вода в трюме: плоская полупрозрачная гладь на высоте ShipDry.holdWaterTop
     * над сухими ячейками этого уровня. Не рисуется, если уровня нет
     * или корабль тонет.
     */
    private static void holdWater(ShipEntity ship, PoseStack pose,
                                  MultiBufferSource buffers, int light) {
        float top = ShipDry.holdWaterTop(ship);
        // A top below -999 means there is no water level. Sinking ships also draw nothing here.
        if (top < -999 || ship.damage().sinking()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.renderer.texture.TextureAtlasSprite sp = mc
                .getModelManager().getAtlas(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS)
                .getSprite(net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/water_still"));
        com.mojang.blaze3d.vertex.VertexConsumer vc =
                buffers.getBuffer(net.minecraft.client.renderer.RenderType
                        .entityTranslucent(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS));
        com.mojang.blaze3d.vertex.PoseStack.Pose p = pose.last();
        int col = 0xB83F76E4; // синева ванильной воды
        // только сухие ячейки того же слоя, что и уровень воды
        int layer = net.minecraft.util.Mth.floor(top);
        for (net.minecraft.core.BlockPos c : ship.dryCells()) {
            if (c.getY() != layer) continue;
            float x0 = c.getX(), x1 = c.getX() + 1, z0 = c.getZ(), z1 = c.getZ() + 1;
            // двусторонняя гладь: видна и сверху, и снизу
            for (int side = 0; side < 2; side++) {
                float ny = side == 0 ? 1f : -1f;
                // The lower face lists its corners in reverse order and gets a downward normal, so
                // one face shows from above and the other from below. UVs use 0 or 1 for each
                // corner, stretching the whole sprite over one cell.
                float[][] q = side == 0 ? new float[][] {{x0, z0}, {x0, z1}, {x1, z1}, {x1, z0}}
                                        : new float[][] {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
                for (float[] v : q) {
                    vc.addVertex(p, v[0], top, v[1]).setColor(col)
                      .setUv(sp.getU(v[0] == x0 ? 0 : 1), sp.getV(v[1] == z0 ? 0 : 1))
                      .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                      .setLight(light).setNormal(p, 0, ny, 0);
                }
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(ShipEntity ship) {
        // Every part is drawn from the block atlas, so this is the texture reported for the
        // entity.
        return net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS;
    }

    /** Развёрнутость мачты, ближайшей к полиспасту (или общая, если мачт нет). */
    private static float pulleyDeploy(ShipEntity ship, RigRenderer.State rig,
                                      net.minecraft.core.BlockPos pulley) {
        // The pulley follows the mast nearest to it. With no masts, the rig's overall deploy is
        // used.
        com.dornetor.mod.ship.ShipRigging.Mast m =
                com.dornetor.mod.ship.ShipRigging.nearest(
                        com.dornetor.mod.ship.ShipRigging.masts(ship.blocks()), pulley);
        return m == null ? rig.deploy() : rig.deployOf(m.foot());
    }

    private static void deckItems(ShipEntity ship, PoseStack pose,
                                  MultiBufferSource buffers, int light, float pt) {
        java.util.List<com.dornetor.mod.network.ShipDeckItemsPacket.Item> items =
                ship.deck().shown();
        // An empty list returns before the item renderer is fetched.
        if (items.isEmpty()) return;
        net.minecraft.client.renderer.entity.ItemRenderer ir =
                net.minecraft.client.Minecraft.getInstance().getItemRenderer();
        float t = ship.tickCount + pt;
        int k = 0;
        for (com.dornetor.mod.network.ShipDeckItemsPacket.Item i : items) {
            pose.pushPose();
            // Items float 0.12 above their cell and bob by 0.04·sin(t/10 + k), one cycle every 20π
            // ≈ 63 ticks. k offsets each item's phase.
            pose.translate(i.x() + 0.5f,
                    i.y() + 0.12f + net.minecraft.util.Mth.sin(t / 10f + k) * 0.04f,
                    i.z() + 0.5f);
            // Spin is 0.05 radians per tick, offset by 1.7 radians per item index so neighbouring
            // items do not turn in step.
            pose.mulPose(com.mojang.math.Axis.YP.rotation(t / 20f + k * 1.7f));
            // The seed is ship id plus index, which keeps each item's random model variation
            // stable from frame to frame.
            ir.renderStatic(i.stack(), net.minecraft.world.item.ItemDisplayContext.GROUND,
                    light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                    pose, buffers, ship.level(), ship.getId() + k);
            pose.popPose();
            k++;
        }
    }

}
