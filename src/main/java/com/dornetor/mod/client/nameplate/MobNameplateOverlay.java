/*
 * Draws floating plates above nearby living entities after particles: a name line (players get
 * badges, GS and team from PlayerPlatesClient), status-effect icons from MobEffectsState, and a
 * textured bar with a lagging trail. render filters entities and decides what the bar means:
 * health, dressing progress of a corpse, or what remains of a mining node's stage. renderBlock
 * builds a camera-facing local frame and lays out the rows. drawBar smooths the value per entity
 * id in TRAILS, then bar9 emits the stretched quads. Everything goes into the shared buffer
 * source, which is flushed at the end of render.
 */
package com.dornetor.mod.client.nameplate;

import com.dornetor.mod.client.ClientCorpses;
import com.dornetor.mod.client.cartes.TableCartes3D;
import com.dornetor.mod.client.cine.CinePlayer;
import com.dornetor.mod.client.claude.ClaudeTune;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.party.PartyState;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.entity.DressableCorpse;
import com.dornetor.mod.entity.EntEntity;
import com.dornetor.mod.entity.MimiqueEntity;
import com.dornetor.mod.entity.NodeMining;
import com.dornetor.mod.entity.cuboss.CubossBase;
import com.dornetor.mod.entity.cuboss.FrostyMinions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Plaques flottantes au-dessus des entités proches (joueurs, monstres, faune, cadavres à
 * écorcher, gisements), rendues via RenderLevelStageEvent. On dessine :
 *   - le nom (joueurs : badges, GS et équipe)
 *   - les icônes des effets de statut
 *   - une barre de vie (ou d'écorchage / de gisement) avec traîne
 */
public final class MobNameplateOverlay {

    private MobNameplateOverlay() {}

    /** Quads de couleur unie, sans texture, visibles des deux côtés. */
    private static final RenderType SOLID_QUADS = RenderType.create(
            "foxdeathmod_solid_quads",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            256, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    // Double face.
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /** Pastilles d'effets : quads texturés (atlas des effets), un RenderType par atlas. */
    private static final Map<ResourceLocation, RenderType> ICON_TYPES = new HashMap<>();

    /** Distance max (blocs) en dehors de laquelle on n'affiche pas l'overlay (perf). */
    private static final double RENDER_RANGE = 18.0;
    /** Échelle monde du plan flottant. */
    private static final float SCALE = 0.025f;
    /** Largeur de la barre, en unités locales. */
    private static final int BLOCK_W = 62;
    /** Hauteur de la barre, en unités locales. */
    private static final int BAR_H = 8;

    /**
     * Builds the textured icon render type once per atlas and caches it, so icons from the same
     * atlas share one buffer; cull, depth and write settings match SOLID_QUADS.
     */
    private static RenderType iconType(ResourceLocation atlas) {
        return ICON_TYPES.computeIfAbsent(atlas, loc -> RenderType.create(
                "foxdeathmod_icon_quads", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
                256, false, false, RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                .setTextureState(new RenderStateShard.TextureStateShard(loc, false, false))
                .setCullState(RenderStateShard.NO_CULL)
                .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .createCompositeState(false)));
    }

    /** Traîne de la barre, par entité, lissée dans le temps (pour ne pas dépendre du FPS) :
     *  { pct affichée, pct traîne, attente jusqu'à, horloge }. */
    private static final Map<Integer, double[]> TRAILS = new HashMap<>();
    /** Espace entre le nom et la barre (et entre les icônes et le nom). */
    private static final int NAME_GAP = 2;

    /** Taille des pastilles d'effets au-dessus du nom (en unités de boîte). */
    private static final int ICON_SIZE = 10;

    /**
     * Called for every stage event but draws only at AFTER_PARTICLES, and only when a level and a
     * local player exist.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Pas de plaques pendant une cinématique.
        if (com.dornetor.mod.client.cine.CinePlayer.active()) return;

        // Any Throwable raised during the pass is printed to standard output instead of leaving
        // the event handler.
        try {
        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Compared with squared distances, so no square root is needed per entity: 18 blocks gives
        // 324.
        double rangeSq = RENDER_RANGE * RENDER_RANGE;

        // The light layer and depth test are switched for the duration of the entity loop and
        // switched back before the batches are flushed.
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.disableDepthTest();
        for (Entity e : mc.level.entitiesForRendering()) {
            // The local player never gets a plate.
            if (e == mc.player) continue;
            if (com.dornetor.mod.client.cine.CinePlayer.isDouble(e)) continue; // double de cinématique
            if (TableCartes3D.cacher(e)) continue; // masquée par la table de cartes
            if (!(e instanceof LivingEntity le)) continue;
            if (le.isDeadOrDying() || le instanceof CubossBase || le instanceof FrostyMinions.SnowShard) continue; // ni boss ni éclats de neige
            if (le.isInvisible()) continue; // entité invisible → aucune UI
            // Ent ou Mimique dormants : ni barre ni nom.
            if (le instanceof EntEntity ent && ent.isDormant()) continue;
            if (le instanceof MimiqueEntity mim && mim.isDormant()) continue;
            if (e.distanceToSqr(mc.player) > rangeSq) continue;

            boolean allied = e instanceof Player;
            boolean hostile = e instanceof Monster;
            // Cadavres de cerf : barre d'écorchage (valeur >= 0 pendant l'écorchage).
            float dressLeft = ClientCorpses.dressLeft(e);
            boolean showDress = dressLeft >= 0;
            // Gisement entamé, affiché seulement de près.
            boolean miningNode = e instanceof NodeMining.GatherNode gn
                    && (gn.stagePoints() > 0 || gn.stage() > 0) && e.distanceToSqr(mc.player) < 100;
            // dressable is the type check alone; dressCorpse also requires isCorpse, and only
            // dressCorpse switches the bar to dress hits.
            boolean dressable = e instanceof com.dornetor.mod.entity.DressableCorpse;
            boolean dressCorpse = dressable && ((com.dornetor.mod.entity.DressableCorpse) e).isCorpse();
            boolean fauna = e instanceof Animal || e instanceof WaterAnimal || e instanceof AmbientCreature;
            // An entity must match at least one category: player, Monster, dressing in progress,
            // started node, dressable, or animal, water or ambient fauna.
            if (!allied && !hostile && !showDress && !miningNode && !dressable && !fauna) continue;
            // Hors joueurs, cadavres et gisements : pas de barre sur les Cubee ni les entités invulnérables.
            if (!allied && !showDress && !dressCorpse && !miningNode
                    && (le instanceof CubeeEntity || le.isInvulnerableTo(le.damageSources().generic()))) continue;

            // Stays null for an ordinary health bar; a non-null value replaces health in
            // renderBlock and forces the amber texture.
            Float barPctOverride = showDress ? Float.valueOf(dressLeft) : null;
            if (miningNode) {
                NodeMining.GatherNode node = (NodeMining.GatherNode) e;
                // Fraction of the current stage still left: stageHp 10 and stagePoints 3 give 1 -
                // 3/10 = 0.7, and Math.max(1, ...) keeps a stageHp of 0 from dividing by zero.
                barPctOverride = 1f - (float) node.stagePoints() / Math.max(1, node.stageHp());
                // Nodes never get a name, and continue skips the corpse branch below.
                renderBlock(event.getPoseStack(), buffers, le, camPos, mc, false, barPctOverride, event.getPartialTick().getGameTimeDeltaPartialTick(false));
                continue;
            }
            if (dressCorpse) {
                com.dornetor.mod.entity.DressableCorpse bo = (com.dornetor.mod.entity.DressableCorpse) e;
                // Float division: 3 hits left out of 5 gives 0.6.
                barPctOverride = bo.getDressHitsLeft() / (float) bo.getDressHitsMax();
            }

            // The name appears only on plain health bars; dressing or dressable corpses show only
            // the bar.
            renderBlock(event.getPoseStack(), buffers, le, camPos, mc, !showDress && !dressCorpse, barPctOverride, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }

        RenderSystem.enableDepthTest();
        mc.gameRenderer.lightTexture().turnOffLightLayer();

        // SOLID_QUADS is ended first, then endBatch() flushes every other type queued during the
        // loop (text, icons, bar textures).
        buffers.endBatch(SOLID_QUADS);
        buffers.endBatch();
        } catch (Throwable t) {
            System.out.println("[DorneTorMod/MobNameplateOverlay] render() a levé une exception :");
            t.printStackTrace();
        }
    }

    /**
     * Places a camera-facing plate above one entity and draws the name, team, icons and bar. pt is
     * the partial tick, used to interpolate between the previous and current position so the plate
     * follows the entity between ticks.
     */
    private static void renderBlock(PoseStack pose, MultiBufferSource.BufferSource buffers,
                                    LivingEntity living, Vec3 camPos, Minecraft mc, boolean showName,
                                    Float barPctOverride, float pt) {
        double x = Mth.lerp(pt, living.xo, living.getX()) - camPos.x;
        // Décalage supplémentaire au-dessus de l'Ent.
        double extra = (living instanceof EntEntity) ? 0.90 : 0.0;
        // Anchored half a block above the top of the bounding box (0.9 higher for EntEntity),
        // expressed relative to the camera position.
        double y = Mth.lerp(pt, living.yo, living.getY()) + living.getBbHeight() + 0.5 + extra - camPos.y;
        double z = Mth.lerp(pt, living.zo, living.getZ()) - camPos.z;

        pose.pushPose();
        pose.translate(x, y, z);
        // Applying the camera orientation keeps the plate turned toward the viewer.
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // Y inversé : le texte se dessine vers le bas en coordonnées écran.
        pose.scale(SCALE, -SCALE, SCALE);

        // Layout vertical local (barre sur y=0), de bas en haut :
        // barre, nom, icônes d'effets
        int barY = 0;
        // With a 9-unit line height and NAME_GAP 2, nameY is -11 and iconsY is -23; after the Y
        // flip, negative values sit higher.
        int nameY = barY - mc.font.lineHeight - NAME_GAP;
        int iconsY = nameY - ICON_SIZE - 2;    // pastilles d'effets juste au-dessus du nom

        if (showName) {
            Font nf = mc.font; // police vanilla
            Component name = living.getDisplayName();
            String team = null;
            if (living instanceof Player pl) {
                // Players with a snapshot entry get the composed badge, name and GS line plus the
                // team; without one, the plain display name is used and no team row appears.
                PlayerPlatesClient.Info pi = PlayerPlatesClient.get(pl.getUUID());
                if (pi != null) { name = PlayerPlatesClient.line(pi, pl.getGameProfile().getName()); team = PlayerPlatesClient.team(pi); }
            }
            // Centred by shifting left by half the text width.
            float w1 = nf.width(name);
            nf.drawInBatch(name, -w1 / 2f, nameY, 0xFFFFFFFF, false, pose.last().pose(), buffers,
                    net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 0xF000F0);
            // Équipe en petit, au-dessus du nom.
            if (team != null) {
                // Drawn 8 units above nameY at 0.75 scale inside its own push/pop, so the scale
                // does not leak into later drawing; centring uses scaled units.
                Component teamC = Component.literal("« " + team + " »");
                float sc = 0.75f;
                pose.pushPose();
                pose.translate(0f, nameY - 8, 0f);
                pose.scale(sc, sc, 1f);
                nf.drawInBatch(teamC, -nf.width(teamC) / 2f, 0, 0xFFF0C070, false, pose.last().pose(), buffers,
                        net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, 0xF000F0);
                pose.popPose();
                iconsY -= 8; // les icônes passent au-dessus de l'équipe
            }
        }

        drawIcons(pose, buffers, mc, living, iconsY);

        // Barre : valeur imposée (écorchage, gisement) ou vie relative.
        float barPct = (barPctOverride != null) ? barPctOverride
                : (living.getMaxHealth() > 0 ? living.getHealth() / living.getMaxHealth() : 0f);
        // Texture : ambre pour une valeur imposée, vert pour un membre du groupe,
        // bleu pour un autre joueur, par défaut sinon.
        int kind;
        // kind picks the texture suffix in drawBar: 0 default, 1 party member, 3 other player, 2
        // override. The override check runs last, so it wins even for players.
        if (living instanceof Player pl) {
            kind = PartyState.find(pl.getUUID()) != null ? 1 : 3;
        } else {
            kind = 0;
        }
        if (barPctOverride != null) kind = 2;
        // Centred bar: for BLOCK_W 62 it spans x from -31 to 31 and y from 0 to 8.
        drawBar(pose, buffers, living.getId(), -(BLOCK_W / 2), barY, BLOCK_W, BAR_H,
                barPct, kind);

        // Pops the frame pushed at the start, so the caller's pose stack comes back unchanged.
        pose.popPose();
    }


    /** Pastilles d'effets de statut (texture d'effet vanilla, atlas mobeffect via l'accesseur). */
    private static void drawIcons(PoseStack pose, MultiBufferSource.BufferSource buffers,
                                  Minecraft mc, LivingEntity living, int y) {
        List<Holder<MobEffect>> effects = MobEffectsState.get(living.getId());
        // Nothing is drawn for entities without synced effects.
        if (effects.isEmpty()) return;
        Matrix4f mat = pose.last().pose();
        // One centred row with 1 unit between icons: three effects take 3*10 + 2 = 32 units,
        // starting at x = -16.
        int totalW = effects.size() * ICON_SIZE + (effects.size() - 1);
        int x = -totalW / 2;
        for (Holder<MobEffect> e : effects) {
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite =
                    mc.getMobEffectTextures().get(e);
            // The render type is looked up per sprite atlas, so icons from different atlases go to
            // separate buffers.
            var buf = buffers.getBuffer(iconType(sprite.atlasLocation()));
            float u0 = sprite.getU0(), u1 = sprite.getU1();
            float v0 = sprite.getV0(), v1 = sprite.getV1();
            // Corners go top-left, bottom-left, bottom-right, top-right, as QUADS mode expects;
            // the white tint keeps the sprite's own colours.
            buf.addVertex(mat, x, y, 0).setColor(255, 255, 255, 255).setUv(u0, v0);
            buf.addVertex(mat, x, y + ICON_SIZE, 0).setColor(255, 255, 255, 255).setUv(u0, v1);
            buf.addVertex(mat, x + ICON_SIZE, y + ICON_SIZE, 0).setColor(255, 255, 255, 255).setUv(u1, v1);
            buf.addVertex(mat, x + ICON_SIZE, y, 0).setColor(255, 255, 255, 255).setUv(u1, v0);
            x += ICON_SIZE + 1;
        }
    }

    /**
     * Emits one axis-aligned solid quad, splitting the ARGB int into its four channels.
     */
    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer buf, Matrix4f mat,
                             int x0, int y0, int x1, int y1, int argb) {
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        buf.addVertex(mat, x0, y0, 0).setColor(r, g, b, a);
        buf.addVertex(mat, x0, y1, 0).setColor(r, g, b, a);
        buf.addVertex(mat, x1, y1, 0).setColor(r, g, b, a);
        buf.addVertex(mat, x1, y0, 0).setColor(r, g, b, a);
    }

    /** Barre texturée avec traîne : fond, traîne translucide, puis remplissage. */
    private static void drawBar(PoseStack pose, MultiBufferSource.BufferSource buffers, int id,
                                int x, int y, int w, int h, float pct, int kind) {
        // Clamped so that values outside 0..1, such as health above max, fill at most the whole
        // bar.
        pct = Math.max(0f, Math.min(1f, pct));
        long now = System.currentTimeMillis();
        // TRAILS entry: [0] displayed fraction, [1] trail fraction, [2] time in ms until which the
        // trail holds, [3] last update time. -1 marks a fresh entry, which snaps to the current
        // value so a newly seen bar does not animate in from empty.
        double[] a = TRAILS.computeIfAbsent(id, k -> new double[]{-1.0, -1.0, 0.0, now});
        if (a[0] < 0) {
            a[0] = a[1] = pct;
            a[3] = now;
        }
        // Seconds since the last draw, capped at 0.1 so a long gap between draws does not jump the
        // animation.
        double dt = Math.min(0.1, (now - a[3]) / 1000.0);
        // At 60 fps dt is about 0.0167 s, so the displayed value closes 12*0.0167, or 20%, of the
        // gap each frame; a dt of 1/12 s or more snaps it.
        a[3] = now;
        // La barre affichée rattrape la valeur réelle.
        a[0] += (pct - a[0]) * Math.min(1.0, dt * 12.0);
        // On a gain or no change, the trail jumps to the displayed value; only on a loss does it
        // linger.
        if (pct >= a[1]) {
            a[1] = a[0];
        } else {
            // Perte : la traîne attend 400 ms puis redescend vers la barre affichée.
            if (pct < a[0] - 0.001 && now >= a[2]) {
                // While the displayed value is still more than 0.001 above the target, each expiry
                // re-arms a new 400 ms hold, so the trail starts falling only once the displayed
                // bar has nearly caught up.
                a[2] = now + 400L;
            }
            if (now >= a[2]) {
                // Falls at 0.6 of the bar per second and never below the displayed value: going
                // from 1.0 to 0.4 takes about one second.
                a[1] = Math.max(a[0], a[1] - dt * 0.6);
            }
        }
        // When more than 256 ids are tracked, all trail state is dropped and bars restart from
        // their current values.
        if (TRAILS.size() > 256) {
            TRAILS.clear();
        }
        String suffix = switch (kind) {
            case 1 -> "_vert";
            case 2 -> "_ambre";
            case 3 -> "_bleu";
            default -> "";
        };
        // Texture chosen by kind; for example, kind 1 loads barre_vie_combo_vert.png.
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "textures/gui/kit/hud/barre_vie_combo" + suffix + ".png");
        VertexConsumer vc = buffers.getBuffer(Kit.type(tex));
        Matrix4f mat = pose.last().pose();
        // Scaled with bar height: for h = 8, cap is about 4.29 and tip is 3.36.
        float cap = h * 44f / 82f;
        float tip = h * 0.42f;
        // Abscisse de fin du remplissage pour une fraction donnée.
        DoubleUnaryOperator at = f -> f >= 0.999 ? x + w : x + tip + (w - 2f * tip) * f;
        // The fill end maps f linearly between x+tip and x+w-tip, and f of 0.999 or more snaps to
        // the right edge: for x = -31, w = 62, h = 8, f = 0.5 ends at 0. minW (about 5.38 here)
        // keeps any visible fill at least that wide.
        float minW = tip * 1.6f;
        // Full-width background taken from the upper half of the texture's v range, with an opaque
        // white tint (-1).
        bar9(vc, mat, x, y, x + w, y + h, cap, 0.0030487804f, 0.49695122f, -1);
        // The trail is drawn only when it is noticeably ahead of the fill: the lower texture half,
        // tinted white at partial alpha, cut at the trail fraction.
        if (a[1] > a[0] + 0.002) {
            bar9(vc, mat, x, y, x + w, y + h, cap, 0.5030488f, 0.9969512f, 0x61FFFFFF,
                    Math.max(x + minW, (float) at.applyAsDouble(a[1])));
        }
        // The fill is drawn last, over the trail, and skipped when the displayed value is
        // essentially zero.
        if (a[0] > 0.002) {
            bar9(vc, mat, x, y, x + w, y + h, cap, 0.5030488f, 0.9969512f, -1,
                    Math.max(x + minW, (float) at.applyAsDouble(a[0])));
        }
        // When the nameplate.debug tune is positive, logs this bar's values on every draw during
        // every third second of wall-clock time.
        if (ClaudeTune.get("nameplate.debug", 0f) > 0f && System.currentTimeMillis() / 1000L % 3L == 0L) {
            System.out.println("[nameplate] id=" + id + " pct=" + pct + " shown=" + a[0] + " kind=" + kind + " end="
                    + at.applyAsDouble(a[0]));
        }
    }

    private static void bar9(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
                             float cap, float v0, float v1, int argb) {
        // Without a cut, the whole bar is drawn.
        bar9(vc, m, x0, y0, x1, y1, cap, v0, v1, argb, x1);
    }

    /** Barre en trois parties (bords fixes de largeur {@code cap}, centre étiré), coupée à {@code cut}. */
    private static void bar9(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
                             float cap, float v0, float v1, int argb, float cut) {
        // Splits the span into a left cap, a stretched middle and a right cap, with u ranges
        // 0..uc, uc..1-uc and 1-uc..1, so the ends keep their texture proportions.
        float uc = 0.06875f;
        float[] xs = {x0, x0 + cap, x1 - cap, x1};
        // If the bar is narrower than two caps, both inner edges collapse to the midpoint and the
        // middle segment disappears.
        if (xs[2] < xs[1]) {
            float mid = (x0 + x1) / 2f;
            xs[1] = mid;
            xs[2] = mid;
        }
        float[] us = {0f, uc, 1f - uc, 1f};
        int light = 0xF000F0;
        for (int i = 0; i < 3; i++) {
            // Segments of zero width, or starting at or past cut, are skipped; the segment
            // containing cut is shortened.
            if (xs[i + 1] - xs[i] <= 0.0001f || xs[i] >= cut) continue;
            float xe = Math.min(xs[i + 1], cut);
            // u is interpolated up to the cut so the texture is cropped, not squeezed: cutting
            // halfway through the middle segment ends at u = 0.5.
            float ue = us[i] + (us[i + 1] - us[i]) * (xe - xs[i]) / (xs[i + 1] - xs[i]);
            vc.addVertex(m, xs[i], y0, 0f).setUv(us[i], v0).setColor(argb).setLight(light);
            vc.addVertex(m, xs[i], y1, 0f).setUv(us[i], v1).setColor(argb).setLight(light);
            vc.addVertex(m, xe, y1, 0f).setUv(ue, v1).setColor(argb).setLight(light);
            vc.addVertex(m, xe, y0, 0f).setUv(ue, v0).setColor(argb).setLight(light);
        }
    }

    /** Interpolation RGB entre deux couleurs (alpha opaque). */
    private static int lerp(int a, int b, float t) {
        // Clamps t to 0..1 and blends each RGB channel with rounding; input alpha is ignored and
        // the result is always opaque. For example, black to white at t = 0.5 gives 0xFF808080.
        t = Math.max(0, Math.min(1, t));
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }
}
