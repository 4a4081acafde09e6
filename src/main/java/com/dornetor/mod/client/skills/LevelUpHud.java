/*
 * Shows a job level-up banner, one at a time, from a FIFO queue. push() builds a Banner from a
 * JSON payload, falling back to the cached job from SkillsClientState, and adds it under the QUEUE
 * lock. render(), called each GUI frame, retires the current banner after DURATION ms of
 * wall-clock time, takes the next one, and plays the level-up sound once when it does. It then
 * draws the background, glow, medallion with icon, shield with level, titles and optional
 * subtitle, all centred on one point in HUD virtual units. current and shownAt are only touched in
 * render().
 */
package com.dornetor.mod.client.skills;

import com.dornetor.mod.client.hud.HudStyle;
import com.dornetor.mod.client.hud.SmoothText;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Bandeau de montée de niveau : métier · niveau · sous-titre. Les bandeaux attendent
 * dans une file FIFO et s'affichent l'un après l'autre.
 */
public final class LevelUpHud {

    /**
     * One queued banner, already resolved: icon, display name, ARGB colour, level and subtitle.
     */
    private record Banner(ItemStack icon, String job, int color, int level, String sub) {}

    private static final Deque<Banner> QUEUE = new ArrayDeque<>();
    private static Banner current;
    private static long shownAt;
    /**
     * How long each banner lasts, in milliseconds of System.currentTimeMillis().
     */
    private static final long DURATION = 4200L;

    public static final int TOP = 36;

    /** Vrai tant qu'un bandeau est à l'écran. */
    public static boolean isShowing() {
        return current != null;
    }

    private LevelUpHud() {}

    /** Ajoute un bandeau à la file. */
    public static void push(JsonObject d) {
        // A missing "job" leaves the id empty, so no cached skill is looked up.
        String jobId = d.has("job") ? d.get("job").getAsString() : "";
        SkillsClientState.Skill sk = jobId.isEmpty() ? null : SkillsClientState.get(jobId);
        String title = d.has("title") ? d.get("title").getAsString() : "";
        // Without a cached skill, the name is the title with everything from " — " removed, so
        // "Mineur — niveau 5" gives "Mineur".
        String job = sk != null ? sk.name : title.replaceFirst(" — .*", "");
        // The level comes first from the payload, then from the cached skill, then defaults to 0.
        int level = d.has("level") ? d.get("level").getAsInt() : (sk != null ? sk.level : 0);
        ItemStack icon = sk != null ? sk.icon : new ItemStack(Items.BOOK);
        int color = sk != null ? sk.argb() : 0xFFFFD98A;
        String sub = d.has("sub") ? d.get("sub").getAsString() : "";
        synchronized (QUEUE) {
            QUEUE.add(new Banner(icon, job, color, level, sub));
        }
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Returning here leaves the timer running, so a banner can expire while the GUI is hidden.
        if (mc.player == null || mc.options.hideGui) return;

        long now = System.currentTimeMillis();
        // Expiry is checked before polling, so the next banner can start on the same frame the old
        // one ends.
        if (current != null && now - shownAt > DURATION) current = null;
        if (current == null) {
            synchronized (QUEUE) {
                // poll() returns null when the queue is empty, and the method then draws nothing.
                current = QUEUE.poll();
            }
            if (current == null) return;
            shownAt = now;
            mc.getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.PLAYER_LEVELUP, 1.1F, 0.7F));
        }

        // t runs from 0 to 1 over the banner's life; the expiry check above keeps it at most 1.
        float t = (now - shownAt) / (float) DURATION;
        // k ramps up over the first 5% (210 ms) and down over the last 8% (336 ms). At t = 0.025,
        // k = min(0.5, 12.2) = 0.5.
        float k = Mth.clamp(Math.min(t / 0.05F, (1F - t) / 0.08F), 0F, 1F);
        if (k <= 0.02F) return; // masqué : inutile de pousser la matrice
        // Easing turns the 0.5 above into 0.75, so opening is fast at first.
        k = 1F - (1F - k) * (1F - k); // ease-out quadratique
        // Pop : 0.8 → 1.05 à l'apparition, puis retour à 1.0
        float bounce = t < 0.08F
                ? 0.8F + 0.25F * (float) Math.sin(t / 0.08F * Math.PI / 2)
                : 1.05F - 0.05F * Mth.clamp((t - 0.08F) / 0.06F, 0F, 1F);
        float alpha = 1F;
        // alpha is fixed at 1, so a8 is 0xFF000000; it is OR-ed into the subtitle's RGB.
        int a8 = Math.round(alpha * 255) << 24;
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        // Unités virtuelles : le bandeau suit l'échelle du HUD.
        float s = HudStyle.scale(g.guiWidth(), g.guiHeight());
        // vw is the screen width in virtual units, so coordinates drawn after scaling by s land on
        // the real screen.
        int vw = Math.round(g.guiWidth() / s);
        Banner b = current;
        g.pose().pushPose();
        g.pose().scale(s, s, 1F);
        float cx = vw / 2f;
        // Everything below is placed relative to this centre point, 64 virtual units from the top.
        g.pose().translate(cx, 64F, 0F);
        // bounce scales both axes, while k squashes only the height, so the banner unfolds
        // vertically. At t = 0.04, bounce = 0.8 + 0.25·sin(π/4) ≈ 0.98.
        g.pose().scale(bounce, bounce * k, 1F);

        float W = 260F;
        // With W = 260, H ≈ 260·140/827·1.45 ≈ 63.8.
        float H = W * 140F / 827F * 1.45F; // ratio du gabarit, hauteur agrandie ×1.45
        // The medallion sits at x = -104 and the shield at x = +104 from the centre.
        float medX = -W * 0.40F;
        float medS = 48F;
        float badX = W * 0.40F;
        float badW = 36F;
        // badH ≈ 43.5 keeps the shield at its 148 by 179 proportions.
        float badH = badW * 179F / 148F;

        // Pulsation discrète de l'éclat
        float ek = 0.9F + 0.1F * (float) Math.sin((now - shownAt) / 160.0);

        // Éclat derrière le médaillon
        float es = 86F * ek;
        // The glow fades with k. The pulse ek swings between 0.8 and 1.0, so es ranges from about
        // 68.8 to 86.
        RenderSystem.setShaderColor(1F, 1F, 1F, 0.8F * k);
        piece(g, ECLAT, medX - es / 2F, 1F - es / 2F, es, es);
        RenderSystem.setShaderColor(1F, 1F, 1F, alpha);

        // Fond du bandeau
        piece(g, BANDEAU, -W / 2F, -H / 2F, W, H);

        // Médaillon à gauche, légèrement sous le centre du bandeau
        piece(g, MEDAILLON, medX - medS / 2F, 1F - medS / 2F, medS, medS);

        // Écusson à droite, porte le niveau
        piece(g, ECUSSON, badX - badW / 2F, 1F - badH / 2F, badW, badH);
        // Restores opaque colour so later drawing isn't tinted.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        // Flushing submits the batched images first, so the icon and text drawn next sit on top of
        // them.
        g.flush();

        // Icône du métier au centre du médaillon
        float ic = 26F;
        g.pose().pushPose();
        g.pose().translate(medX - ic / 2F, 1F - ic / 2F, 0F);
        // The 16 px item is scaled by 26/16 = 1.625 to fill the medallion.
        g.pose().scale(ic / 16F, ic / 16F, 1F);
        g.renderItem(b.icon(), 0, 0);
        g.pose().popPose();

        // Niveau centré sur l'écusson, plus petit à deux chiffres
        Component lvl = WynxusStyle.wyn(String.valueOf(b.level()));
        // Two-digit levels use a smaller scale so they fit on the shield.
        float ns = b.level() >= 10 ? 1.55F : 1.95F;
        float lvlX = (SmoothText.width(font, lvl) - 1) * ns;
        g.pose().pushPose();
        // The level is centred on badX using its scaled width, and the y offset of 3.6·ns centres
        // it vertically.
        g.pose().translate(badX - lvlX / 2F, 0.5F - 3.6F * ns, 0F);
        g.pose().scale(ns, ns, 1F);
        // The job colour is forced to full alpha.
        SmoothText.draw(g, font, lvl, 0xFF000000 | (b.color() & 0xFFFFFF), 0, 0, alpha);
        g.pose().popPose();

        // Textes
        float tcx = (medX + medS / 2F + (badX - badW / 2F)) / 2F;
        // The text block is centred between the medallion's right edge (-80) and the shield's left
        // edge (86), so tcx = 3.
        Component headline = WynxusStyle.wyn("NIVEAU SUPÉRIEUR");
        // Locale.ROOT keeps uppercasing the same whatever the system locale.
        Component jobName = WynxusStyle.wyn(b.job().toUpperCase(Locale.ROOT));
        float hs = 0.8F;
        float jsn = 1.05F;
        float hw = SmoothText.width(font, headline) * hs;
        float jw = SmoothText.width(font, jobName) * jsn;
        g.pose().pushPose();
        // The headline sits above the centre line at y -9.5, and the job name sits just below it
        // at 0.5.
        g.pose().translate(tcx - hw / 2F, -9.5F, 0F);
        g.pose().scale(hs, hs, 1F);
        SmoothText.draw(g, font, headline, 0xFFFFD98A, 0, 0, alpha);
        g.pose().popPose();
        g.pose().pushPose();
        g.pose().translate(tcx - jw / 2F, 0.5F, 0F);
        g.pose().scale(jsn, jsn, 1F);
        SmoothText.draw(g, font, jobName, 0xFFF3E6CF, 0, 0, alpha);
        g.pose().popPose();
        // The subtitle is drawn only when present, centred on x = 0 just under the banner's bottom
        // edge.
        if (!b.sub().isEmpty()) {
            float ss = 0.8F;
            int sw = Math.round(font.width(b.sub()) * ss);
            g.pose().pushPose();
            g.pose().translate(-sw / 2F, H / 2F + 4F, 0F);
            g.pose().scale(ss, ss, 1F);
            g.drawString(font, b.sub(), 0, 0, a8 | 0xD8CFC0, true);
            g.pose().popPose();
        }
        g.pose().popPose();
    }

    // --- Pièces du gabarit v5 ---
    private static final Kit.Piece BANDEAU =
            new Kit.Piece("v5/bandeau", 827, 140, 0, 0, 0, 0);
    /**
     * piece() divides the target rectangle by each piece's width and height given here.
     */
    private static final Kit.Piece MEDAILLON =
            new Kit.Piece("v5/bandeau_medaillon", 176, 177, 0, 0, 0, 0);
    private static final Kit.Piece ECUSSON =
            new Kit.Piece("v5/bandeau_ecusson", 148, 179, 0, 0, 0, 0);
    private static final Kit.Piece ECLAT =
            new Kit.Piece("v5/bandeau_eclat", 162, 154, 0, 0, 0, 0);

    /** Dessine une pièce du kit étirée au rectangle donné. */
    private static void piece(GuiGraphics g, Kit.Piece p, float x, float y, float w, float h) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0F);
        // For example, BANDEAU drawn at W = 260 is scaled by 260/827 ≈ 0.31 across.
        g.pose().scale(w / p.w(), h / p.h(), 1F);
        Kit.image(g, p, 0, 0, p.w(), p.h());
        g.pose().popPose();
    }
}
