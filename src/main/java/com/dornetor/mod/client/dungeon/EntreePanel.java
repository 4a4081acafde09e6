/*
 * Keeps one dungeon-entrance card sent as JSON and draws it as a hologram fixed at a world
 * position and facing. receive stores the card and parses its loot into the shared GROUPS list.
 * onTick drops the card once it has been leaving for a while, and opens ButinScreen on the loot
 * key. Each frame, onRender works out whether the camera sees the card from behind, casts the view
 * ray against the slot rectangles that draw recorded on the previous frame (SLOTS_AT, lastH), and
 * then draws. onGui turns the hovered index into a tooltip. All state is static and is only
 * touched from client event handlers.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.render.HoloLate;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Carte holographique « Entrée du donjon ». */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class EntreePanel {

    private static final Kit.Piece PASTILLE = new Kit.Piece("hud/pastille", 119, 120, 0, 0, 0, 0);
    private static final Kit.Piece PASTILLE_VERTE = new Kit.Piece("hud/pastille_verte", 119, 120, 0, 0, 0, 0);
    /**
     * Package-visible because ButinScreen reuses this cell texture for its grid.
     */
    static final Kit.Piece CASE = new Kit.Piece("v5/case", 105, 105, 0, 0, 0, 0);
    private static final Kit.Piece CASE_ON = new Kit.Piece("v5/case_survol", 106, 105, 0, 0, 0, 0);

    /** Cases butin affichées au dernier rendu : {x, y, taille, index} en unités carte. */
    private static final List<float[]> SLOTS_AT = new ArrayList<>();
    /**
     * Card height in card units from the last draw. It stays 0 until something is drawn, so aim
     * returns -2 until then.
     */
    private static int lastH;
    /** Case butin survolée au dernier rendu : -2 aucune, -1 case « +N », sinon index. */
    private static int hovered = -2;

    /**
     * Scale for the frame pieces. Header and footer heights come to round(128·0.21) = 27 and
     * round(60·0.21) = 13 units.
     */
    private static final float GUI = 0.21F;
    /** Taille d'une unité carte, en blocs. */
    private static final float PIXEL = 0.017857144F;
    private static final int WIDTH = 135;
    private static final int SLOT_SIZE = 20;
    private static final int MAX_SHOWN = 5;
    private static final int GREEN = 0x8CD05A, RED = 0xE86A5A, GREY = 0xA8A29A, CREAM = 0xF4E6C8, GOLD = 0xF5BF7A;
    private static final int DIM = 0x8A8478;

    /** Fiche portée, avec sa réception (le temps écoulé fait diminuer le « rouvre dans »). */
    private static JsonObject card;
    /**
     * recvAt drives the reopen countdown and shownAt starts the fade-in. A non-zero leaveAt means
     * the card is fading out.
     */
    private static long recvAt;
    private static long shownAt;
    private static long leaveAt;
    /** Position et direction où la carte s'ancre. */
    private static Vec3 at = Vec3.ZERO;
    private static Direction face = Direction.NORTH;
    /** True quand la carte est vue de dos : on l'éteint et on ne capte pas la visée. */
    private static boolean back;
    private EntreePanel() {
    }

    public static void receive(JsonObject card_) {
        long now = System.currentTimeMillis();
        // A negative id is a leave signal. It starts the fade-out only once, so repeated leave
        // messages do not restart it.
        if (card_.get("id").getAsInt() < 0) {
            if (card != null && leaveAt == 0) leaveAt = now;
            return;
        }
        // A refresh of the same card while it is not leaving keeps shownAt, so the opening
        // animation is not replayed.
        boolean same = card != null && leaveAt == 0
                && card.get("id").getAsInt() == card_.get("id").getAsInt();
        card = card_;
        recvAt = now;
        leaveAt = 0;
        if (!same) shownAt = now;
        // Position and facing change only when the message carries them; otherwise the previous
        // anchor is kept.
        if (card_.has("px")) {
            at = new Vec3(card_.get("px").getAsDouble(), card_.get("py").getAsDouble(), card_.get("pz").getAsDouble());
        }
        if (card_.has("face")) face = Direction.from2DDataValue(card_.get("face").getAsInt());
        // The groups are rebuilt in GROUP_KEYS order, which is the order ButinScreen's titles
        // expect. With no level loaded, every group is an empty list.
        GROUPS.clear();
        Minecraft mc = Minecraft.getInstance();
        JsonObject butin = card_.has("butin") ? card_.getAsJsonObject("butin") : new JsonObject();
        for (String key : GROUP_KEYS) {
            List<ItemStack> stacks = new ArrayList<>();
            if (butin.has(key) && mc.level != null) {
                for (JsonElement el : butin.getAsJsonArray(key)) {
                    try {
                        ItemStack st = ItemStack.parseOptional(mc.level.registryAccess(),
                                TagParser.parseTag(el.getAsString()));
                        if (!st.isEmpty()) stacks.add(st);
                    } catch (Exception ignored) {
                    }
                }
            }
            GROUPS.add(stacks);
        }
    }

    /** Le butin concret par groupe, dernier envoi — partagé avec la fiche complète. */
    static final List<List<ItemStack>> GROUPS = new ArrayList<>();
    /**
     * Order must match ButinScreen.TITLES: epic chest, chests, barrels, team-added.
     */
    private static final String[] GROUP_KEYS = {"epique", "coffres", "tonneaux", "admin"};

    static String name() {
        return card != null && card.has("nom") ? card.get("nom").getAsString() : "";
    }

    private static boolean open() {
        return card != null && card.has("ouvert") && card.get("ouvert").getAsBoolean();
    }

    /**
     * rouvre is the remaining time in ms at reception, so time spent since recvAt is subtracted.
     * It is only called from draw, where card is non-null.
     */
    private static String reopen() {
        long rouvre = card.has("rouvre") ? card.get("rouvre").getAsLong() : -1;
        if (rouvre < 0) return "Rouvrira plus tard";
        long restant = rouvre - (System.currentTimeMillis() - recvAt);
        if (restant <= 60_000) return "Rouvre très bientôt";
        // Rounds up to whole minutes. For example, 3,600,000 ms left gives 3,659,999/60,000 = 60,
        // shown as "Rouvre dans 1 h 00".
        long min = (restant + 59_999) / 60_000;
        return min >= 60 ? "Rouvre dans " + (min / 60) + " h " + String.format("%02d", min % 60)
                : "Rouvre dans " + min + " min";
    }

    // ---------------- visibilité ----------------

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The card is dropped 300 ms after it starts leaving, just after the 280 ms fade-out in
        // draw has finished.
        if (card != null && leaveAt > 0 && System.currentTimeMillis() - leaveAt > 300) {
            card = null;
            GROUPS.clear();
        }
        // Leaving the level forgets the card, though GROUPS is left as it is here.
        if (mc.level == null) { card = null; return; }
        // Every queued press is drained, but a screen opens only for a present, non-leaving card
        // and when no other screen is open. The outer list is copied; the inner lists are shared.
        while (KeyBindings.LOOT_SHEET.consumeClick()) {
            if (card != null && leaveAt == 0 && mc.screen == null) {
                mc.setScreen(new ButinScreen(name(), new ArrayList<>(GROUPS)));
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Limits the work to one pass per frame at this stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (card == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Vec3 cam = event.getCamera().getPosition();
        // Past 40 blocks nothing is drawn and hovered keeps its last value.
        if (cam.distanceToSqr(at) > 40 * 40) return;
        // Vu de dos, la carte est miroir : on l'éteint et on ne propose pas de visée.
        back = (cam.x - at.x) * face.getStepX() + (cam.z - at.z) * face.getStepZ() < 0;
        hovered = back ? -2 : aim(cam, mc.player.getViewVector(event.getPartialTick().getGameTimeDeltaPartialTick(true)));
        var pose = event.getPoseStack();
        var buf = mc.renderBuffers().bufferSource();
        pose.pushPose();
        // The anchor is placed relative to the camera, because level rendering happens in
        // camera-relative space.
        pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        draw(pose, buf);
        pose.popPose();
        // Flushes the buffered quads now, while this pose is still in effect.
        buf.endBatch();
    }

    /** Cherche la case sous le viseur (rayon contre le rectangle de la carte). */
    private static int aim(Vec3 eye, Vec3 look) {
        // No slots are recorded while leaving, before the first draw, or when the card was drawn
        // from behind or still half-folded.
        if (card == null || leaveAt > 0 || lastH <= 0 || SLOTS_AT.isEmpty()) return -2;
        Vec3 n = new Vec3(face.getStepX(), 0, face.getStepZ());
        double denom = look.dot(n);
        // The ray must head into the front face clearly enough. This also keeps the division below
        // away from values near zero.
        if (denom > -0.05) return -2;
        // Ray parameter where the look ray meets the card plane. Hits closer than 0.3 or farther
        // than 10 are ignored.
        double t = at.subtract(eye).dot(n) / denom;
        if (t < 0.3 || t > 10) return -2;
        Vec3 local = eye.add(look.scale(t)).subtract(at);
        Direction right = face.getCounterClockWise();
        // Horizontal offset of the hit point along the card's right axis, measured from the
        // anchor.
        double u = local.x * right.getStepX() + local.z * right.getStepZ();
        // Point visé dans les unités de la carte.
        double x = u / PIXEL + WIDTH / 2.0;
        double y = -local.y / PIXEL + lastH / 2.0;
        for (float[] sl : SLOTS_AT) {
            // Returns the index stored in the slot, which is -1 for the "+N" cell.
            if (x >= sl[0] && x < sl[0] + sl[2] && y >= sl[1] && y < sl[1] + sl[2]) return (int) sl[3];
        }
        return -2;
    }

    /** Infobulle de la case visée, à côté du viseur. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (hovered == -2 || card == null || mc.screen != null || mc.options.hideGui) return;
        GuiGraphics g = event.getGuiGraphics();
        // The tooltip is placed 12 px to the right of the screen centre, where the crosshair sits.
        int tx = g.guiWidth() / 2 + 12;
        int ty = g.guiHeight() / 2 - 8;
        List<ItemStack> stacks = new ArrayList<>();
        for (List<ItemStack> grp : GROUPS) stacks.addAll(grp);
        // The index refers to the flattened list in group order, the same order draw uses for its
        // cells.
        if (hovered >= 0 && hovered < stacks.size()) {
            g.renderTooltip(mc.font, stacks.get(hovered), tx, ty);
        } else if (hovered == -1) {
            String key = KeyBindings.LOOT_SHEET.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
            g.renderComponentTooltip(mc.font, List.of(
                    Component.literal((stacks.size() - MAX_SHOWN + 1) + " autres objets possibles"),
                    Component.literal("Touche " + key + " : tout le butin").withStyle(ChatFormatting.GRAY)), tx, ty);
        }
    }

    // ---------------- dessin ----------------

    private static void draw(PoseStack pose, MultiBufferSource buf) {
        // Rendu différé quand HoloLate le prend en charge.
        if (HoloLate.defer(pose, EntreePanel::draw)) return;
        if (card == null) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        long now = System.currentTimeMillis();
        // The card fades out over 280 ms from leaveAt, or fades in over 320 ms from shownAt.
        float fade = leaveAt > 0
                ? 1F - Math.min(1F, (now - leaveAt) / 280F)
                : Math.min(1F, (now - shownAt) / 320F);
        // Cubic ease-out, so fade 0.5 gives 1 − 0.125 = 0.875.
        float ease = 1 - (1 - fade) * (1 - fade) * (1 - fade);
        if (ease <= 0.01F) return;

        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Monstres", "niv. 1-" + (card.has("niveau") ? card.get("niveau").getAsInt() : 1)});
        if (card.has("salles")) {
            boolean boss = card.has("boss") && card.get("boss").getAsBoolean();
            rows.add(new String[]{"Salles", card.get("salles").getAsInt() + (boss ? " · boss" : "")});
        }
        if (card.has("ile")) {
            rows.add(new String[]{"Île", card.get("ile").getAsString()});
        }

        // Butin possible : 5 cases max, la 5e peut être « +N » s'il y en a plus.
        List<ItemStack> stacks = new ArrayList<>();
        for (List<ItemStack> grp : GROUPS) stacks.addAll(grp);

        boolean open = open();
        int gap = 4;
        int header = Math.round(128 * GUI);
        int footer = Math.round(60 * GUI);
        // This must match the y steps below: header+gap, 12 for status, 10 for the reopen line
        // when closed, 9 per row, gap, 42 for the loot block (18+24), 9 for the key line, and
        // footer−2. For example, open with one row and loot gives 27+4+12+9+4+42+9+13−2 = 118.
        int h = header + gap + 12 + (open ? 0 : 10) + rows.size() * 9 + gap
                + (stacks.isEmpty() ? 0 : SLOT_SIZE * 2 + 2) + 9 + footer - 2;
        lastH = h;
        // The slots are rebuilt below. A draw from behind or below 60 % ease leaves them empty,
        // which turns aiming off.
        SLOTS_AT.clear();

        // On pivote la carte selon la face.
        Direction right = face.getCounterClockWise();
        pose.pushPose();
        // Matrix columns are right, up and the face normal, so card x follows the right axis and
        // card z follows the facing.
        pose.mulPose(new Quaternionf().setFromNormalized(
                new Matrix3f(right.getStepX(), 0, right.getStepZ(), 0, 1, 0, face.getStepX(), 0, face.getStepZ())));
        // Ouverture : la carte se déplie verticalement depuis son centre.
        pose.scale(1, 0.04F + 0.96F * ease, 1);
        // Negative y scale makes card y grow downward, like GUI coordinates.
        pose.scale(PIXEL, -PIXEL, PIXEL);
        // Centres the card on the anchor.
        pose.translate(-WIDTH / 2F, -h / 2F, 0);
        HoloDraw.begin(buf, ease);
        Matrix4f m = pose.last().pose();
        // Opacity follows ease and goes in the top byte of every colour.
        int a = Math.round(255 * ease) << 24;

        Kit.nine(m, buf, Kit.HUD_QUESTS, 0, 0, WIDTH, h, GUI, 0, a | 0xFFFFFF);

        // De dos : seul le fond est dessiné.
        if (back) {
            pose.popPose();
            return;
        }

        Component nameLine = HoloDraw.wyn(name());
        // Shrinks the name to fit WIDTH − 40 = 95 units and never enlarges it. The max(1, …)
        // avoids dividing by zero for an empty name.
        float s = Math.min(1, (WIDTH - 40) / (float) Math.max(1, font.width(nameLine)));
        HoloDraw.text(pose, buf, nameLine, WIDTH / 2F - font.width(nameLine) * s / 2,
                91 * GUI - 4 * s, s, CREAM, true);

        // The body appears only once the unfold passes 60 %.
        if (ease < 0.6F) { pose.popPose(); return; }

        int x = 13;
        int xr = WIDTH - x;
        int y = header + gap;
        Kit.image(m, buf, open ? PASTILLE_VERTE : PASTILLE, x, y, x + 9, y + 9, 0.3F, a | 0xFFFFFF);
        HoloDraw.text(pose, buf, Component.literal(open ? "OUVERT" : "FERMÉ"), x + 12, y + 1, 1F,
                open ? GREEN : RED, true);
        y += 12;
        if (!open) {
            HoloDraw.text(pose, buf, Component.literal(reopen()), x + 12, y - 1, 0.75F, 0xF0D2C8, false);
            y += 10;
        }
        for (String[] row : rows) {
            HoloDraw.text(pose, buf, Component.literal(row[0]), x, y, 0.75F, GREY, false);
            HoloDraw.textRight(pose, buf, Component.literal(row[1]), xr, y, 0.75F, CREAM);
            y += 9;
        }

        y += gap;
        if (!stacks.isEmpty()) {
            HoloDraw.textCenter(pose, buf, Component.literal("Butin possible"), WIDTH / 2F, y, 1F, GOLD);
            int ow = 91;
            Kit.image(m, buf, Kit.ORNAMENT, (WIDTH - ow) / 2F, y + 10, (WIDTH - ow) / 2F + ow,
                    y + 10 + ow * 32F / 316F, 0.3F, a | 0xFFFFFF);
            y += 18;
            int visible = Math.min(MAX_SHOWN, stacks.size());
            boolean more = stacks.size() > MAX_SHOWN;
            int cellSpan = SLOT_SIZE + 2;
            // Centres the visible cells. For five cells the span is 5·20 + 4·2 = 108, so startX =
            // 67 − 54 = 13.
            int startX = WIDTH / 2 - (visible * SLOT_SIZE + (visible - 1) * 2) / 2;
            for (int i = 0; i < visible; i++) {
                int cx = startX + i * cellSpan;
                // When there are more than five stacks, the last visible cell becomes the "+N"
                // cell with index -1.
                int slot = more && i == visible - 1 ? -1 : i;
                // Stored in card units so aim can hit-test it on the next frame.
                SLOTS_AT.add(new float[]{cx, y, SLOT_SIZE, slot});
                // hovered was set by aim earlier in this frame, against the slots recorded on the
                // previous frame.
                Kit.image(m, buf, hovered == slot ? CASE_ON : CASE, cx, y, cx + SLOT_SIZE, y + SLOT_SIZE, 0.3F, a | 0xFFFFFF);
                if (more && i == visible - 1) {
                    HoloDraw.textCenter(pose, buf, Component.literal("+" + (stacks.size() - MAX_SHOWN + 1)), cx + SLOT_SIZE / 2F, y + 6, 1F, GOLD);
                } else {
                    HoloDraw.item(pose, buf, stacks.get(i), cx + 2, y + 2, SLOT_SIZE - 4);
                }
            }
            // Together with the 18 above, this adds the 42 units set aside in h.
            y += SLOT_SIZE + 4;
        }

        String key = KeyBindings.LOOT_SHEET.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        HoloDraw.textCenter(pose, buf, Component.literal("[" + key + "] tout le butin"),
                WIDTH / 2F, y, 0.7F, DIM);
        pose.popPose();
    }
}
