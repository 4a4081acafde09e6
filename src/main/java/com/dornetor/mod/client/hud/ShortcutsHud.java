/*
 * Draws a right-aligned row of shortcut tiles in the bottom-right corner, each showing an icon and
 * the current key of its binding. count decides how many tiles fit between the plate (plus the
 * roll tile, when shown) and the right edge. render switches to virtual units and, while the intro
 * is locked, narrows the row to the backpack and group tiles. topGui gives the top of the reserved
 * band in real pixels.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.intro.IntroQuestHud;
import com.dornetor.mod.client.kit.Kit;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Raccourcis aux panneaux ouvrables : sac à dos, quêtes, carte, ailes, compétences, groupe,
 * livre. Discrets : icône seule en slots (Kit), touches rondes (HudTiles).
 */
public final class ShortcutsHud {

    private ShortcutsHud() {}

    /** icon = fichier sous gui/kit/hud/raccourcis/. key = touche à afficher. */
    private record Shortcut(String icon, Supplier<KeyMapping> key) {
        ResourceLocation tex() {
            return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "textures/gui/kit/hud/raccourcis/" + icon + ".png");
        }
    }

    /**
     * Order matters: the intro lock picks indices 0 and 5 from this list.
     */
    private static final List<Shortcut> ALL = List.of(
            new Shortcut("sac_a_dos", () -> Minecraft.getInstance().options.keyInventory),
            new Shortcut("parchemin", () -> KeyBindings.OPEN_QUESTS),
            new Shortcut("carte", () -> KeyBindings.OPEN_MAP),
            new Shortcut("ailes", () -> KeyBindings.DRAKONIN_TOGGLE),
            new Shortcut("arbre", () -> KeyBindings.OPEN_SKILLS),
            new Shortcut("groupe", () -> KeyBindings.OPEN_TEAM),
            new Shortcut("livre", () -> KeyBindings.OPEN_GUIDE));
    private static final int TILE = 16, GAP = 2;
    private static final int MARGIN_R = 3, MARGIN_B = 1;
    private static final int LABEL_H = 8; // hauteur de la touche ronde
    /** Hauteur réservée pour les raccourcis. ÉCHELLE VIRTUELLE. */
    public static final int HEIGHT = 28;

    /** Combien de raccourcis tiennent entre la plaque (et la roulade) et le bord droit. */
    private static int count(int vw) {
        // The row may start 6 pixels right of the plate, plus the roll tile's reservation.
        int left = HudRenderer.plateRight(vw) + 6 + RollHud.reserved();
        int available = (vw - MARGIN_R) - left;
        // Each tile takes TILE + GAP. Adding GAP once counts the last tile without its trailing
        // gap: 70 available gives 72 / 18 = 4 tiles. The result is clamped to between 0 and 7.
        return Math.max(0, Math.min(ALL.size(), (available + GAP) / (TILE + GAP)));
    }

    /** Le bandeau ne s'affiche pas sans joueur, en F1, ni sous un écran. */
    public static boolean visible() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && !mc.options.hideGui && mc.screen == null;
    }

    /** Haut de la zone réservée aux raccourcis, en PIXELS RÉELS. */
    public static int topGui(GuiGraphics g) {
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        int vh = Math.round(g.guiHeight() / sc);
        // This converts the band top back to real pixels; a scale of 0.5 and height 240 give vh
        // 480, then (480 - 28) × 0.5 = 226.
        return Math.round((vh - HEIGHT) * sc);
    }

    /**
     * Raccourcis à l'ÉCHELLE VIRTUELLE, alignés sur le bord droit. Les cases partent de la
     * touche vanilla de l'inventaire puis les autres ; le nombre affiché dépend de la largeur
     * disponible ({@link #count}).
     */
    public static void render(RenderGuiEvent.Post event) {
        if (!visible()) return;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        int vw = Math.round(g.guiWidth() / sc);
        int vh = Math.round(g.guiHeight() / sc);
        int n = count(vw);
        // Intro verrouillée : seuls Sac & Groupe restent.
        List<Shortcut> shown = ALL;
        if (IntroQuestHud.locked()) {
            shown = List.of(ALL.get(0), ALL.get(5)); // Sac + Groupe
            // Even when locked, the width-based count still applies, capped at the two tiles that
            // remain.
            n = Math.min(shown.size(), n);
        }
        if (n == 0) return;

        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);
        // Tiles sit flush with the bottom margin plus one pixel.
        int y = vh - MARGIN_B - 1 - TILE;
        // The row width is n × 16 + (n - 1) × 2, placed so the row ends at the right margin.
        int x = (vw - MARGIN_R) - (n * TILE + (n - 1) * GAP);
        for (int i = 0; i < n; i++) {
            Shortcut s = shown.get(i);
            Kit.nine(g, Kit.SLOT, x, y, TILE, TILE, 0.18f);
            // Icône seule, AU NATIF : pas de teinte Kit.
            g.flush();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            g.blit(s.tex(), x + 2, y + 2, 0, 0f, 0f, 12, 12, 12, 12);
            RenderSystem.disableBlend();
            // Touche en disque rond, centrée au-dessus de la case.
            HudTiles.key(g, font, keyName(s.key().get()), x + TILE / 2, y - LABEL_H + 1);
            x += TILE + GAP;
        }
        g.pose().popPose();
    }

    /** Nom court de la touche (≤ 3 lettres, style [B]) ou « - » si non liée. */
    private static String keyName(KeyMapping k) {
        // Unbound or missing keys show "-".
        if (k == null || k.isUnbound()) return "-";
        String t = k.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        // Long key names are cut to three characters; "SPACE" shows as "SPA".
        return t.length() <= 3 ? t : t.substring(0, 3);
    }
}
