/*
 * Shows one quest notification banner at a time near the top of the HUD, with the others waiting
 * in a queue. push turns a JSON payload into a Toast and queues it while holding the lock on
 * QUEUE. render runs every GUI frame: it moves the head of the queue into current, plays that
 * toast's sound once, and draws it until its time runs out. The time on screen shrinks as more
 * toasts wait. The fade and the pop animation both come from the time elapsed since shownAt. Only
 * render writes current and shownAt, and the sound guard fields are only written through
 * playSound, which render calls.
 */
package com.dornetor.mod.client.story;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.hud.HudStyle;
import com.dornetor.mod.client.hud.HudTiles;
import com.dornetor.mod.client.hud.SmoothText;
import com.dornetor.mod.client.map.MapIcons;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.google.gson.JsonObject;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Notification HUD de quête : bannière en haut de l'écran avec pictogramme,
 * en-tête teinté, titre et sous-ligne ; les objectifs accomplis ont un titre
 * plus petit et une durée plus courte.
 * Une seule notification à l'écran ; les suivantes font la queue.
 */
public final class QuestToastHud {

    private QuestToastHud() {}

    /**
     * Fixed content of one notification; durationMs is the base lifetime before it is shortened
     * for queue length.
     */
    private record Toast(String kind, String header, String title, String sub, long durationMs) {
    }

    /**
     * Waiting toasts in arrival order. Every read and write in push and render happens inside a
     * synchronized block on this deque.
     */
    private static final Deque<Toast> QUEUE = new ArrayDeque<>();
    /**
     * Toast being drawn, or null when nothing is shown. render clears it once its shortened
     * duration has passed and takes the next one from QUEUE.
     */
    private static Toast current;
    /**
     * Wall-clock time in milliseconds when current was taken from the queue; lifetime, fade and
     * pop are all measured from it.
     */
    private static long shownAt;

    // Garde-fou sonore : pas deux sons rapprochés, sauf pour un type plus important.
    private static long lastSoundAt;
    /**
     * Rank of the last sound actually played. Within SOUND_GAP_MS, a new sound needs a strictly
     * higher rank to play.
     */
    private static int lastSoundRank;
    private static final long SOUND_GAP_MS = 1500L;

    public static boolean isShowing() {
        return current != null;
    }

    /**
     * Missing fields fall back to kind "info" and empty strings. The header is uppercased with the
     * root locale, so the result does not depend on the user's locale. Objectives get a 2600 ms
     * base and every other kind gets 4200 ms.
     */
    public static void push(JsonObject data) {
        String kind = data.has("kind") ? data.get("kind").getAsString() : "info";
        String title = data.has("title") ? data.get("title").getAsString() : "";
        String sub = data.has("sub") ? data.get("sub").getAsString() : "";
        String header = data.has("header") ? data.get("header").getAsString().toUpperCase(Locale.ROOT) : "";
        long dur = "objective".equals(kind) ? 2600 : 4200;
        // The size test counts queued toasts of every kind, so an objective is dropped once three
        // or more toasts of any kind are waiting.
        synchronized (QUEUE) {
            // Spam d'objectifs : au-delà de 2 en attente, on ignore.
            if ("objective".equals(kind) && QUEUE.size() > 2) return;
            // Quête terminée ou échouée : retire de la file ses objectifs et
            // paliers encore en attente.
            if (("completed".equals(kind) || "failed".equals(kind))) {
                // Objectives carry the quest title in sub, while stages carry it in title, so both
                // fields are matched against the finishing toast's title. For example, completing
                // quest X removes a queued objective whose sub is X and a queued stage titled X.
                QUEUE.removeIf(t -> ("objective".equals(t.kind()) && t.sub().equals(title))
                        || ("stage".equals(t.kind()) && t.title().equals(title)));
            }
            // A newer stage for the same quest replaces the queued older ones, so only the latest
            // update is shown, at the end of the queue.
            if ("stage".equals(kind)) {
                QUEUE.removeIf(t -> "stage".equals(t.kind()) && t.title().equals(title));
            }
            QUEUE.add(new Toast(kind, header, title, sub, dur));
        }
    }

    // ═══════════════════════════ rendu ═══════════════════════════
    public static void render(RenderGuiEvent.Post event) {
        // When there is no player or the GUI is hidden, the queue does not advance. Time still
        // counts, because shownAt is wall-clock based, so an expired toast is cleared on the first
        // visible frame.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        long now = System.currentTimeMillis();
        // File longue → durée écourtée ; on n'écourte jamais sous 1,3 s.
        long duration = 0;
        if (current != null) {
            int waiting;
            synchronized (QUEUE) { waiting = QUEUE.size(); }
            // Duration is base / (1 + 0.5 × min(3, waiting)), floored at 1300 ms. A 4200 ms toast
            // with 2 waiting lasts 2100 ms, and with 3 or more it lasts 1680 ms. An objective with
            // 3 waiting gives 1040 ms, which is raised to 1300.
            duration = Math.max(1300, Math.round(
                    current.durationMs() / (1.0f + 0.5f * Math.min(3, waiting))));
        }
        // Duration is recomputed every frame from the live queue size, so toasts arriving
        // mid-display can end the current one early.
        if (current != null && now - shownAt > duration) current = null;
        if (current == null) {
            synchronized (QUEUE) { current = QUEUE.poll(); }
            if (current == null) return;
            // shownAt is reset and the sound is played exactly once, at the moment a toast becomes
            // current.
            shownAt = now;
            playSound(mc, current.kind(), now);
            int waiting;
            synchronized (QUEUE) { waiting = QUEUE.size(); }
            // Recomputed for the new toast, using the queue size after it was removed from the
            // queue.
            duration = Math.max(1300, Math.round(
                    current.durationMs() / (1.0f + 0.5f * Math.min(3, waiting))));
        }

        float life = (float) (now - shownAt) / duration;
        // Fades in over the first 8% of life and out over the last 15%. At life 0.04 or 0.925,
        // alpha is 0.5. In between, both ramps exceed 1 and alpha clamps to 1.
        float alpha = Mth.clamp(Math.min(life / 0.08f, (1 - life) / 0.15f), 0, 1);
        // Nearly transparent frames are skipped entirely, including the icon.
        if (alpha <= 0.02f) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        boolean accomplish = "objective".equals(current.kind());
        // An explicit header from the payload wins; otherwise each kind has its own label. Unknown
        // kinds such as "info" get an empty header, which skips the header text but still draws
        // the icon.
        String header = !current.header().isEmpty() ? current.header() : switch (current.kind()) {
            case "started" -> "NOUVELLE QUÊTE";
            case "stage" -> "QUÊTE MISE À JOUR";
            case "objective" -> "OBJECTIF ACCOMPLI";
            case "completed" -> "QUÊTE TERMINÉE";
            case "failed" -> "QUÊTE ÉCHOUÉE";
            case "saga" -> "SAGA ACCOMPLIE";
            case "discovery" -> "LIEU DÉCOUVERT";
            case "levelup" -> "NIVEAU SUPÉRIEUR";
            case "succes" -> "SUCCÈS DÉBLOQUÉ";
            default -> "";
        };
        // The accent colour tints only the header text.
        int accent = switch (current.kind()) {
            case "completed" -> 0xFF7BD88F;
            case "failed" -> 0xFFE05A4A;
            case "saga" -> 0xFFB794F6;
            case "discovery" -> 0xFF3FD8C4;
            case "levelup" -> 0xFFFFD98A;
            case "succes" -> 0xFFFFC94A;
            default -> 0xFFF5BF7A;
        };
        // Raccourci contextuel affiché sous le titre.
        String hintLabel = switch (current.kind()) {
            case "started", "stage" -> "Voir le journal";
            case "discovery" -> "Voir sur la carte";
            case "levelup" -> "Voir les métiers";
            default -> "";
        };
        String hintKey = switch (current.kind()) {
            case "started", "stage" -> KeyHint.keyName(KeyBindings.OPEN_QUESTS);
            case "discovery" -> KeyHint.keyName(KeyBindings.OPEN_MAP);
            case "levelup" -> KeyHint.keyName(KeyBindings.OPEN_SKILLS);
            default -> "";
        };

        // Alpha goes into the top byte and is ORed onto the RGB of the title and subline. The
        // header is drawn opaque and gets alpha passed separately to SmoothText.
        int a = Math.round(alpha * 255) << 24;
        // Over the first 260 ms, the scale rises along a quarter sine from 0.85 to 1.05, about
        // 0.99 at 130 ms. Over the next 160 ms it eases linearly back to 1.0 and stays there.
        float pop = (now - shownAt) < 260
                ? 0.85f + 0.2f * (float) Math.sin(((now - shownAt) / 260f) * Math.PI / 2)
                : 1.05f - 0.05f * Mth.clamp((now - shownAt - 260) / 160f, 0, 1);

        // Pictogramme selon le type de notification
        String icon = switch (current.kind()) {
            case "completed" -> "quete_terminee";
            case "failed" -> "interdiction";
            case "saga" -> "etoile";
            case "succes" -> "leader";
            case "discovery" -> "point_interet";
            case "objective" -> "objectif";
            case "started" -> "quete_disponible";
            default -> "quete_principale";
        };
        // Everything is drawn in HUD-scaled units. W is the GUI width in those units. The origin
        // moves to its horizontal centre, 42 units down, before the pop scale is applied, so the
        // banner grows around that point.
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        int W = Math.round(g.guiWidth() / sc);
        Component headC = WynxusStyle.wyn(header);
        Component titleC = WynxusStyle.wyn(current.title());
        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);
        g.pose().translate(W / 2f, 42f, 0f);
        g.pose().scale(pop, pop, 1f);
        // En-tête de la bannière : petit pictogramme + en-tête teinté, légèrement incliné.
        int headW = font.width(headC);
        g.pose().pushPose();
        // The tilt is applied inside its own push/pop, so only the icon and header are rotated,
        // not the title.
        g.pose().mulPose(Axis.ZP.rotationDegrees(-5f));
        // The icon sits 10 units left of where the centred header text starts.
        MapIcons.draw(g, icon, -headW / 2 - 10, 0, 14);
        if (!header.isEmpty()) {
            SmoothText.draw(g, font, headC, 0xFF000000 | (accent & 0xFFFFFF),
                    -headW / 2f, -5f, alpha);
        }
        g.pose().popPose();
        // Objectives get a smaller title and skip the subline entirely.
        float titleScale = accomplish ? 1.0f : 1.3f;
        g.pose().pushPose();
        g.pose().translate(0, 14f, 0);
        g.pose().scale(titleScale, titleScale, 1f);
        g.drawString(font, titleC, -font.width(titleC) / 2, 0, a | 0xF3E6CF, true);
        g.pose().popPose();
        // Sous-ligne unique, centrée : sous-titre + touche d'action.
        String subTxt = current.sub();
        // The hint label is dropped whenever the key name is empty, which also covers kinds that
        // have no shortcut.
        String hintTxt = hintKey.isEmpty() ? "" : hintLabel;
        float subScale = 0.8f;
        int subW = Math.round(font.width(subTxt) * subScale);
        // hintW reserves 14 units beyond the scaled label for the key tile, which is drawn at
        // hx+4, with the label at hx+12.
        int hintW = hintTxt.isEmpty() ? 0 : Math.round(font.width(hintTxt) * subScale) + 14;
        if (!accomplish && (subW > 0 || hintW > 0)) {
            // A 10-unit gap separates sub and hint only when both exist. For example, sub 80 and
            // hint 60 give a total of 150 and x0 of -75, so the hint block starts at 15.
            int totalW = subW + (subW > 0 && hintW > 0 ? 10 : 0) + hintW;
            int x0 = -totalW / 2;
            // The subline sits below the scaled title: 14 + round(10 × 1.3) + 3 = 30 for
            // non-objective titles.
            int subY = 14 + Math.round(10 * titleScale) + 3;
            if (subW > 0) {
                g.pose().pushPose();
                g.pose().translate(x0, subY, 0);
                g.pose().scale(subScale, subScale, 1f);
                g.drawString(font, subTxt, 0, 0, a | 0xD8CFC0, true);
                g.pose().popPose();
            }
            if (hintW > 0) {
                int hx = x0 + totalW - hintW;
                HudTiles.key(g, font, hintKey, hx + 4, subY);
                g.pose().pushPose();
                g.pose().translate(hx + 12, subY, 0);
                g.pose().scale(subScale, subScale, 1f);
                g.drawString(font, hintTxt, 0, 0, a | 0xE2B062, true);
                g.pose().popPose();
            }
        }
        // Balances the pushPose done before the HUD scale, the centring translate and the pop
        // scale.
        g.pose().popPose();
    }

    private static int withAlpha(int argb, int alpha) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (argb & 0xFFFFFF);
    }

    /** Importance croissante pour le garde-fou sonore. */
    private static int rank(String kind) {
        return switch (kind) {
            case "saga" -> 3;
            case "completed", "failed", "levelup", "succes" -> 2;
            case "started", "stage" -> 1;
            default -> 0;
        };
    }

    private static void playSound(Minecraft mc, String kind, long now) {
        // Pas de rafale de sons, sauf pour un type plus important.
        int rank = rank(kind);
        // A sound within 1500 ms of the last played one is skipped unless its rank is strictly
        // higher. For example, a stage 500 ms after a completed is silent, but a saga plays.
        // Skipped sounds don't update lastSoundAt, so the gap counts from the last sound actually
        // heard.
        if (now - lastSoundAt < SOUND_GAP_MS && rank <= lastSoundRank) return;
        lastSoundAt = now;
        lastSoundRank = rank;
        // levelup and succes reuse other kinds' sound keys, and unknown kinds fall back to the
        // stage sound.
        String key = switch (kind) {
            case "saga" -> "saga.completed";
            case "levelup" -> "quest.completed";
            case "succes" -> "saga.completed";
            case "completed", "failed", "started", "stage", "objective" -> "quest." + kind;
            default -> "quest.stage";
        };
        FoxSounds.play(key);
    }
}
