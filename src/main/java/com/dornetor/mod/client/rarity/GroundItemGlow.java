package com.dornetor.mod.client.rarity;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Rendu des items au sol selon leur rareté.
 *
 * <ul>
 *   <li>un reflet plaqué au sol, additif, teinté par la rareté, pour tous les items ;
 *   <li>une colonne lumineuse (beam) à partir d'Épique ;
 *   <li>des particules à Épique et plus, et un burst quand un objet Rare+ disparaît
 *       près du joueur.
 * </ul>
 */
public final class GroundItemGlow {

    public static final ResourceLocation GLOW_TEX = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "textures/misc/rarity_glow.png");
    private static final ResourceLocation BEAM_TEX = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "textures/misc/rarity_beam.png");

    /** Portée d'affichage des glows (inflate autour de la caméra). */
    private static final double RANGE = 32.0;
    private static final int MAX_ITEMS = 200;

    /** RenderType additif par texture, indépendant de l'atlas d'items. */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

    public static RenderType glowType(ResourceLocation tex) {
        // One RenderType per texture, with the same name for all; the map is not synchronised, so
        // it is only safe from the render thread.
        return TYPES.computeIfAbsent(tex, t -> RenderType.create("foxdeathmod_rarity_glow",
                DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1024, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY) // additif
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false)));
    }

    private GroundItemGlow() {}

    public static void render(RenderLevelStageEvent event) {
        // Runs once per frame, after particles, so glows blend over them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        try {
            Vec3 cam = event.getCamera().getPosition();
            float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            PoseStack pose = event.getPoseStack();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

            // ---- Fond au sol, plaqué, additif, teint par la rareté ----
            VertexConsumer glow = buffers.getBuffer(glowType(GLOW_TEX));
            // Time in seconds, interpolated within the tick, drives the Legendary pulse.
            double time = (mc.level.getGameTime() + pt) / 20.0;
            int n = 0;
            for (ItemEntity item : mc.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(cam, cam).inflate(RANGE))) {
                // Caps the quads per frame; extra items beyond 200 get no glow.
                if (++n > MAX_ITEMS) break;
                ItemRarity r = ItemRarity.of(item.getItem());
                Vec3 p = item.getPosition(pt);

                // Plus la rareté est haute, plus le glow est large et intense.
                float radius = switch (r.rank()) {
                    case 0 -> 0.42f;  // commun
                    case 1 -> 0.50f;  // peu commun
                    case 2 -> 0.60f;  // rare
                    case 3 -> 0.72f;  // épique
                    case 4 -> 0.85f;  // légendaire
                    default -> 0.36f; // < 0 = sans rareté
                };
                float alpha = switch (r.rank()) {
                    case 0 -> 0.40f;
                    case 1 -> 0.55f;
                    case 2 -> 0.65f;
                    case 3 -> 0.75f;
                    // Ranges 0.60 to 1.00; adding the entity id staggers the phase so nearby items
                    // do not pulse together.
                    case 4 -> 0.80f + 0.20f * (float) Math.sin(time * 4.0 + item.getId()); // pulse
                    default -> 0.28f;
                };

                pose.pushPose();
                // The 0.02 lift keeps the disc just above the ground and avoids z-fighting.
                pose.translate(p.x - cam.x, p.y - cam.y + 0.02, p.z - cam.z);
                disc(glow, pose.last().pose(), radius, r.color(), alpha);
                pose.popPose();
            }
            // The glow batch is flushed before the beam buffer is requested, since both share the
            // same RenderType name.
            buffers.endBatch(glowType(GLOW_TEX));

            // ---- Colonne lumineuse verticale (Épique+), croisée, additive ----
            // Hauteur croissante avec la rareté ; Légendaire pulse.
            VertexConsumer beam = buffers.getBuffer(glowType(BEAM_TEX));
            n = 0;
            // A second query with the same cap, so items beyond 200 are counted again but only
            // Epic and above draw.
            for (ItemEntity item : mc.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(cam, cam).inflate(RANGE))) {
                if (++n > MAX_ITEMS) break;
                ItemRarity r = ItemRarity.of(item.getItem());
                if (r.rank() < 3) continue; // beam = Épique+ uniquement
                Vec3 p = item.getPosition(pt);
                float h = r.rank() >= 4 ? 2.6f : 1.6f;
                // Legendary opacity swings 0.55 to 0.85.
                float a = r.rank() >= 4 ? 0.70f + 0.15f * (float) Math.sin(time * 3.0 + item.getId()) : 0.55f;
                pose.pushPose();
                pose.translate(p.x - cam.x, p.y - cam.y, p.z - cam.z);
                beamQuad(beam, pose.last().pose(), 0.22f, h, r.color(), a, true);  // face X
                beamQuad(beam, pose.last().pose(), 0.22f, h, r.color(), a, false); // face Z
                pose.popPose();
            }
            buffers.endBatch(glowType(BEAM_TEX));
        } catch (Throwable t) {
            // Erreur écrite directement sur la console.
            System.out.println("[DorneTorMod/GroundItemGlow] render() a levé une exception :");
            t.printStackTrace();
        }
    }

    /** Quadrilatère horizontal (plan XZ) centré sur l'origine. */
    public static void disc(VertexConsumer buf, Matrix4f m, float r, int color, float alpha) {
        int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        // Alpha is clamped to 0..1 before scaling, e.g. 0.75 gives 191.
        int ca = Math.round(255 * Math.max(0f, Math.min(1f, alpha)));
        buf.addVertex(m, -r, 0, -r).setUv(0f, 0f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, -r, 0, r).setUv(0f, 1f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, r, 0, r).setUv(1f, 1f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, r, 0, -r).setUv(1f, 0f).setColor(cr, cg, cb, ca);
    }

    /**
     * Une face du beam = un rectangle vertical (base au sol, dimension Y = hauteur).
     * {@code alongX} choisit le plan (X si true, Z si false) pour former une croix
     * vue de toutes les directions. UV : {@code v} 1→0 du bas au haut.
     */
    private static void beamQuad(VertexConsumer buf, Matrix4f m, float halfW, float h,
                                 int color, float alpha, boolean alongX) {
        int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        int ca = Math.round(255 * Math.max(0f, Math.min(1f, alpha)));
        float ax = alongX ? halfW : 0f, az = alongX ? 0f : halfW;
        buf.addVertex(m, -ax, 0, -az).setUv(0f, 1f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, -ax, h, -az).setUv(0f, 0f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, ax, h, az).setUv(1f, 0f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, ax, 0, az).setUv(1f, 1f).setColor(cr, cg, cb, ca);
    }

    // ---- Particules : poussière (Épique+) + burst à la disparition (Rare+) ----
    // Les objets Rare+ sont suivis par id ; quand l'un disparaît près du joueur,
    // un burst teinté par sa rareté est émis.
    private record Tracked(Vec3 pos, ItemRarity rarity) {}
    private static final java.util.Map<Integer, Tracked> TRACKED = new java.util.HashMap<>();

    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            // Tracking survives pauses but is cleared on leaving the world, so no false burst
            // fires on the next world.
            if (mc.level == null) TRACKED.clear();
            return;
        }
        var rnd = mc.level.random;
        Vec3 me = mc.player.position();
        Map<Integer, Tracked> seen = new HashMap<>();
        // Suivi des rares (rank ≥ 2) ; poussière continue pour Épique+ uniquement.
        for (ItemEntity item : mc.level.getEntitiesOfClass(ItemEntity.class,
                mc.player.getBoundingBox().inflate(RANGE))) {
            ItemRarity r = ItemRarity.of(item.getItem());
            // Rare items are tracked for the burst but get no continuous dust, as their chance
            // below is 0.
            if (r.rank() < 2) continue; // commun / peu commun = pas de particules
            seen.put(item.getId(), new Tracked(item.position(), r));
            float chance = r.rank() >= 4 ? 0.35f : (r.rank() >= 3 ? 0.18f : 0f);
            if (rnd.nextFloat() < chance) {
                // Spawns on a ring 0.15 to 0.50 blocks from the item, drifting upward.
                double a = rnd.nextDouble() * Math.PI * 2, d = 0.15 + rnd.nextDouble() * 0.35;
                mc.level.addParticle(dust(r.color(), 0.6f),
                        item.getX() + Math.cos(a) * d, item.getY() + 0.05, item.getZ() + Math.sin(a) * d,
                        0, 0.04 + rnd.nextDouble() * 0.04, 0);
            }
        }
        // Un objet suivi a disparu (ramassé ou despawné). Seuls les rares+ sont suivis.
        for (var it = TRACKED.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (seen.containsKey(e.getKey())) continue;
            Tracked t = e.getValue();
            // Only items last seen within 3 blocks (squared distance 9) burst; despawns far away
            // vanish silently.
            if (t.pos().distanceToSqr(me) < 9.0) burst(mc, t, rnd); // disparu près du joueur
            it.remove();
        }
        // Runs after the removal pass, so items still present are refreshed and new ones added.
        TRACKED.putAll(seen);
    }

    private static void burst(Minecraft mc, Tracked t, net.minecraft.util.RandomSource rnd) {
        // The burst is centred on the player's chest, not the old item position.
        Vec3 c = mc.player.position().add(0, 0.9, 0);
        // 22 particles for Legendary, 16 for Epic, 10 for Rare.
        int count = t.rarity().rank() >= 4 ? 22 : (t.rarity().rank() >= 3 ? 16 : 10);
        // Burst teinté à la rareté : poussière de la couleur de l'item.
        for (int i = 0; i < count; i++) {
            double vx = (rnd.nextDouble() - 0.5) * 0.25, vy = 0.05 + rnd.nextDouble() * 0.2,
                   vz = (rnd.nextDouble() - 0.5) * 0.25;
            mc.level.addParticle(dust(t.rarity().color(), 0.8f), c.x, c.y, c.z, vx, vy, vz);
        }
        if (t.rarity().rank() >= 3) {
            for (int i = 0; i < 6; i++)
                mc.level.addParticle(ParticleTypes.END_ROD, c.x, c.y, c.z,
                        (rnd.nextDouble() - 0.5) * 0.15, 0.05 + rnd.nextDouble() * 0.12, (rnd.nextDouble() - 0.5) * 0.15);
        }
    }

    /** Particule poussière de la couleur donnée. */
    private static DustParticleOptions dust(int color, float size) {
        return new DustParticleOptions(new Vector3f(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f), size);
    }
}
