/*
 * Client-side handling of ship damage and deck items. Damage and deck packets go to the ShipEntity
 * that their id resolves to in the client level. render draws breach and crack decals, chalk
 * highlights and fire on the ship's blocks inside the caller's pose stack. The post-tick handler
 * spawns leak and fire particles for ships within 64 blocks of the player. deckPickup scans nearby
 * ships' shown deck items and sends at most one pickup request, throttled by lastAsk, the only
 * state the class itself holds.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.ShipDamagePacket;
import com.dornetor.mod.ship.ShipDamage;
import com.dornetor.mod.ship.ShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Клиент: применить пакет damage к нашей копии корабля, нарисовать трещины/
 * пробоины/огонь поверх блоков, покапать из дыр водой, и проситься о подборе
 * предмета с палубы.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipDamageClient {
    private ShipDamageClient() {}

    /**
     * Builds a crumbling-style render type from a texture in the mod's block textures folder, so
     * damage overlays are drawn like block-breaking decals.
     */
    private static RenderType tex(String name) {
        return RenderType.crumbling(ResourceLocation.fromNamespaceAndPath(
                "foxdeathmod", "textures/block/" + name + ".png"));
    }

    /**
     * Index is damage level minus one; render clamps every level to 1..3, so any map value selects
     * one of these three stages.
     */
    private static final RenderType[] BREACH = {
            tex("ship_breach_1"), tex("ship_breach_2"), tex("ship_breach_3")};
    private static final RenderType[] SCRATCH = {
            tex("ship_scratch_1"), tex("ship_scratch_2"), tex("ship_scratch_3")};
    public static final RenderType MARK = tex("ship_mark");

    /**
     * Packets whose ship id does not resolve to a ShipEntity in the client level are dropped
     * silently.
     */
    public static void apply(ShipDamagePacket p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (mc.level.getEntity(p.ship()) instanceof ShipEntity s) s.damage().apply(p);
    }

    /**
     * Game time of the last pickup request sent; it starts at 0, so a first request is blocked
     * only while game time is below 4.
     */
    private static long lastAsk;

    /** Клиент: нажат подбор. Если над палубой лежит предмет — просим сервер
     *  подобрать. Дебаунс ~4 тика, чтоб не спамить пакетами. */
    public static void deckPickup() {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer p = mc.player;
        if (p == null || mc.level == null || p.isSpectator()) return;
        long now = mc.level.getGameTime();
        // With lastAsk 100, times 101 to 103 return here and 104 proceeds; lastAsk changes only
        // when a packet is actually sent, so fruitless searches never extend the cooldown.
        if (now >= lastAsk && now - lastAsk < 4) return;
        // видимые предметы на палубах кораблей рядом — первый, что в досягаемости
        net.minecraft.world.phys.AABB box = p.getBoundingBox().inflate(0.6, 0.4, 0.6);
        // Ships within 40 blocks are scanned; the first item in reach, in ship order then list
        // order, wins, and only one packet is sent.
        for (com.dornetor.mod.ship.ShipEntity s : mc.level.getEntitiesOfClass(
                com.dornetor.mod.ship.ShipEntity.class,
                p.getBoundingBox().inflate(40.0))) {
            for (com.dornetor.mod.network.ShipDeckItemsPacket.Item i : s.deck().shown()) {
                Vec3 w = s.toWorld(i.x(), i.y(), i.z());
                if (!box.contains(w)) continue;
                lastAsk = now;
                // Carries the item's ship-local coordinates rather than the world point.
                PacketDistributor.sendToServer(new com.dornetor.mod.network.ShipDeckPickupPacket(
                        s.getId(), i.x(), i.y(), i.z()));
                return;
            }
        }
    }

    public static void applyDeck(com.dornetor.mod.network.ShipDeckItemsPacket p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (mc.level.getEntity(p.ship()) instanceof com.dornetor.mod.ship.ShipEntity s)
            s.deck().apply(p);
    }

    /** Мелок в руке → подсвечиваем обшивку всего корпуса для разметки. */
    public static boolean chalkInHand() {
        net.minecraft.client.player.LocalPlayer p = Minecraft.getInstance().player;
        return p != null && (p.getMainHandItem().is(FoxItems.SHIP_CHALK.get())
                || p.getOffhandItem().is(FoxItems.SHIP_CHALK.get()));
    }

    /** Рисуем повреждения поверх блоков — внутри наклонённого PoseStack рендера. */
    public static void render(ShipEntity ship, PoseStack pose, MultiBufferSource buffers, int light) {
        ShipDamage d = ship.damage();
        BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
        // трещины (нетекущие!) + пробоины — обычными текстур-стадиями
        for (int pass = 0; pass < 2; pass++) {
            Map<BlockPos, Integer> m = pass == 0 ? d.breaches() : d.cracks();
            for (Map.Entry<BlockPos, Integer> e : m.entrySet()) {
                BlockState st = ship.blocks().get(e.getKey());
                // Damage entries whose position holds no block in the ship are skipped.
                if (st == null) continue;
                RenderType kind = (pass == 0 ? BREACH : SCRATCH)[
                        Mth.clamp(e.getValue(), 1, 3) - 1];
                BlockPos o = e.getKey();
                // Each block gets its own push and pop, so translating to its ship-local position
                // does not accumulate across entries.
                pose.pushPose();
                pose.translate(o.getX(), o.getY(), o.getZ());
                // The decal generator maps the block model's quads onto the overlay texture using
                // the current pose. The buffer lambda ignores the requested type, so the block is
                // drawn only as this overlay.
                VertexConsumer decal = new SheetedDecalTextureGenerator(
                        buffers.getBuffer(kind), pose.last(), 1f);
                br.renderSingleBlock(st, pose, rt -> decal, light,
                        OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
                pose.popPose();
            }
        }
        // мелок: подсветка обшивки без пробоин, куда можно тыкнуть
        if (chalkInHand()) {
            for (BlockPos o : ship.hullMarks()) {
                BlockState st = ship.blocks().get(o);
                // Breached positions are left out, so chalk highlights only intact hull.
                if (st == null || d.breaches().containsKey(o)) continue;
                pose.pushPose();
                pose.translate(o.getX(), o.getY(), o.getZ());
                VertexConsumer decal = new SheetedDecalTextureGenerator(
                        buffers.getBuffer(MARK), pose.last(), 1f);
                br.renderSingleBlock(st, pose, rt -> decal, light,
                        OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
                pose.popPose();
            }
        }
        // пожары — ванильным FIRE поверх блока, на полной яркости
        for (BlockPos o : d.fires().keySet()) {
            pose.pushPose();
            // Fire is placed one block above the burning position, so it stands on top of it.
            pose.translate(o.getX(), o.getY() + 1, o.getZ());
            // Draws into the normal buffers at full-bright light 0xF000F0 instead of the passed
            // light, so fire keeps the same brightness in dark surroundings.
            br.renderSingleBlock(Blocks.FIRE.defaultBlockState(), pose, buffers,
                    0xF000F0, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            pose.popPose();
        }
    }

    /**
     * Частицы у пробоин, где течёт: через каждую пробоину вливается вода —
     * капли брызгают внутрь корпуса, в самой дыре пенятся и хлюпают
     * пузыри. Над пожарами — дым и пламя. Чистый визуал.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing spawns without a level or player, or while paused.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        RandomSource r = mc.level.random;
        for (ShipEntity ship : mc.level.getEntitiesOfClass(
                ShipEntity.class, mc.player.getBoundingBox().inflate(64))) {
            ShipDamage d = ship.damage();
            for (Map.Entry<BlockPos, Integer> en : d.breaches().entrySet()) {
                BlockPos o = en.getKey();
                // Leak strength depends on breach height relative to the ship's settle value; zero
                // or below means this hole is not leaking.
                float leak = ShipDamage.leakAt(o.getY() - d.settle());
                if (leak <= 0) continue;     // не течёт — не поливаем
                Vec3 at = ship.toWorld(o.getX(), o.getY() + 0.5, o.getZ());
                // внутрь: от этого борта к осевой корпуса
                Vec3 in = ship.toWorld(0, o.getY() + 0.5, o.getZ()).subtract(at).normalize().scale(0.25);
                // число брызг: больше дыра и сильнее течь — больше капель
                int n = Math.round(en.getValue() * leak * 2f) + (r.nextFloat() < 0.5f ? 1 : 0);
                // The inward vector points from the breach toward the ship's local x of 0 at the
                // same height and z, with length 0.25. Splash count example: breach level 2 with
                // leak 0.5 gives round(2 × 0.5 × 2) = 2, plus 1 half the time, so 2 or 3 splashes.
                for (int k = 0; k < n; k++) {
                    // Jitter stays within ±0.175 around the point one inward step from the hole.
                    double jx = (r.nextDouble() - .5) * 0.35, jy = (r.nextDouble() - .5) * 0.35,
                            jz = (r.nextDouble() - .5) * 0.35;
                    mc.level.addParticle(ParticleTypes.SPLASH,
                            at.x + in.x + jx, at.y + jy, at.z + in.z + jz,
                            in.x * 1.6, 0.04, in.z * 1.6);
                }
                // Falling water appears on about half the ticks, placed 2.5 inward steps from the
                // hole.
                if (r.nextInt(2) == 0) {                  // сам поток струёй в дыре
                    mc.level.addParticle(ParticleTypes.FALLING_WATER,
                            at.x + in.x * 2.5, at.y + 0.1, at.z + in.z * 2.5, 0, 0, 0);
                }
                // Bubble pops appear on about one tick in three, just outside the hull and 0.3
                // lower.
                if (r.nextInt(3) == 0) {                  // пофыркивание под напором
                    mc.level.addParticle(ParticleTypes.BUBBLE_POP,
                            at.x - in.x, at.y - 0.3, at.z - in.z, 0, 0.02, 0);
                }
            }
            // пожар над блоком палубы: дым или язычки пламени
            for (BlockPos o : d.fires().keySet()) {
                // Each fire emits on about one tick in three, randomly smoke or flame, within ±0.4
                // horizontally and 1.2 above the block's base.
                if (r.nextInt(3) != 0) continue;
                Vec3 at = ship.toWorld(o.getX() + (r.nextDouble() - .5) * 0.8, o.getY() + 1.2,
                        o.getZ() + (r.nextDouble() - .5) * 0.8);
                mc.level.addParticle(r.nextBoolean() ? ParticleTypes.SMOKE : ParticleTypes.FLAME,
                        at.x, at.y, at.z, 0, 0.05, 0);
            }
        }
    }
}
