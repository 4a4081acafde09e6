/*
 * Draws a roll-charge tile just right of the HUD plate, reading its state from the Combat Roll mod
 * by reflection so this HUD works whether or not that mod is present. init resolves the needed
 * classes and members once. state reads the cooldown each call and returns null whenever the tile
 * should not appear. reserved lets the shortcut row leave room for the tile, and render draws the
 * slot, the icon (dimmed with no charge), a recharge veil and the key label.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.kit.Kit;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Icône « Roulade » dans les raccourcis, ABSENTE tant que le joueur n'a aucune charge
 * (maximum ≤ 0). Même logique que les autres raccourcis : voile de recharge sur l'icône,
 * touche de combat en clé ronde.
 */
public final class RollHud {

    private RollHud() {}

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
            "textures/gui/kit/hud/raccourcis/roulade.png");
    private static final int TILE = 16;

    // --- Lecture de Combat Roll par réflexion (optionnel) ---

    private static boolean tried;
    /**
     * ok becomes true only when every lookup succeeds. Because tried is set first, a missing or
     * changed mod costs a single failed attempt and the tile then stays hidden.
     */
    private static boolean ok;
    private static Class<?> rolling;
    private static Method mManager;
    private static Method mCooldown;
    private static Method mElapsed;
    private static Method mTotal;
    private static Method mAvail;
    private static Method mMax;
    private static Field fKey;

    private static boolean init() {
        if (tried) return ok;
        tried = true;
        // Any Throwable, including a missing class or member, disables the tile for the rest of
        // the session.
        try {
            rolling = Class.forName("net.combat_roll.internals.RollingEntity");
            mManager = rolling.getMethod("getRollManager");
            mCooldown = Class.forName("net.combat_roll.internals.RollManager").getMethod("getCooldown");
            Class<?> info = Class.forName("net.combat_roll.internals.RollManager$CooldownInfo");
            mElapsed = info.getMethod("elapsed");
            mTotal = info.getMethod("total");
            mAvail = info.getMethod("availableRolls");
            mMax = info.getMethod("maxRolls");
            fKey = Class.forName("net.combat_roll.client.Keybindings").getField("roll");
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
        return ok;
    }

    /** {elapsed, total, available, max}, ou null si le jeu ne doit pas afficher l'icône. */
    private static int[] state() {
        Minecraft mc = Minecraft.getInstance();
        // The tile is hidden in creative and spectator modes.
        if (mc.player == null || mc.player.isCreative() || mc.player.isSpectator()) return null;
        // The isInstance check ensures the player actually exposes a roll manager before any
        // reflective call.
        if (!init() || !rolling.isInstance(mc.player)) return null;
        try {
            // The cooldown info comes from the player's roll manager. Any failure, including an
            // unexpected return type in the int casts, is caught below and hides the tile.
            Object info = mCooldown.invoke(mManager.invoke(mc.player));
            int max = (int) mMax.invoke(info);
            if (max <= 0) return null; // aucune charge → icône ABSENTE
            return new int[] { (int) mElapsed.invoke(info), (int) mTotal.invoke(info),
                    (int) mAvail.invoke(info), max };
        } catch (Throwable t) {
            return null;
        }
    }

    /** Largeur réservée à droite de la plaque quand l'icône est affichée (sinon 0). */
    public static int reserved() {
        // The reservation is 16 + 4 = 20 virtual pixels when the tile shows, and 0 otherwise.
        return state() == null ? 0 : TILE + 4;
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null) return;
        int[] s = state();
        if (s == null) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        // This uses the same virtual HUD scale as the plate and shortcut row, so positions line up
        // with them.
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        int vw = Math.round(g.guiWidth() / sc);
        int vh = Math.round(g.guiHeight() / sc);
        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);
        int x = HudRenderer.plateRight(vw) + 3;
        // The tile sits 3 pixels right of the plate, with its bottom 2 pixels above the screen
        // bottom.
        int y = vh - TILE - 2;

        Kit.nine(g, Kit.SLOT, x, y, TILE, TILE, 0.18f);
        boolean ready = s[2] > 0;
        // Flushing first makes the batched slot background draw before the blend and shader-colour
        // changes apply.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The icon is tinted grey when no charge is available, and the colour is reset right after
        // so later draws are not tinted.
        if (!ready) RenderSystem.setShaderColor(0.45f, 0.45f, 0.5f, 1f);
        g.blit(ICON, x + 2, y + 2, 0, 0f, 0f, 12, 12, 12, 12);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        // Voile de recharge tant qu'une charge manque ; il se retire à mesure que la charge revient.
        if (s[2] < s[3] && s[1] > 0) {
            // This is the fraction of the recharge still to go. Elapsed 30 of total 120 leaves
            // 0.75, which covers round(12 × 0.75) = 9 rows from the top, with a light 1-pixel edge
            // at the veil's bottom. The total > 0 check avoids division by zero.
            float left = 1f - Math.min(1f, s[0] / (float) s[1]);
            int oh = Math.round((TILE - 4) * left);
            g.fill(x + 2, y + 2, x + TILE - 2, y + 2 + oh, 0x90060A12);
            if (oh > 0) g.fill(x + 2, y + 2 + oh - 1, x + TILE - 2, y + 2 + oh, 0xC0F5BF7A);
        }
        try {
            // The key label is centred above the tile and cut to three characters, or left blank
            // when unbound. A failed field read only drops the label.
            KeyMapping k = (KeyMapping) fKey.get(null);
            String t = k == null || k.isUnbound() ? ""
                    : k.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
            HudTiles.key(g, font, t.length() <= 3 ? t : t.substring(0, 3), x + TILE / 2, y - 8 + 1);
        } catch (Throwable ignored) {}
        g.pose().popPose();
    }
}
