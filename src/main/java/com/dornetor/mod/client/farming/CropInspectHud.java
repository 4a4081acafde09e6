/*
 * Draws an information card beside the crosshair for the block the player is aiming at, but only
 * while sneaking, with no screen open and the GUI shown. The card can show a seed-fusion altar, a
 * cooking station, a boiling stand or a crop. render picks the card by block type and returns
 * after the first match. Each branch builds its text lines first, because fit sizes the card from
 * them. The card is then drawn under a pose scaled by HudStyle. begin pushes that pose and leaves
 * it on the stack, so every renderX method must end with popPose.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.client.hud.HudStyle;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.farming.BoilingStandBlock;
import com.dornetor.mod.farming.BoilingStandBlockEntity;
import com.dornetor.mod.farming.CookingRecipes;
import com.dornetor.mod.farming.CookingTableBlock;
import com.dornetor.mod.farming.CookingTableBlockEntity;
import com.dornetor.mod.farming.ElvaniaCropBlock;
import com.dornetor.mod.farming.ElvaniaCropBlockEntity;
import com.dornetor.mod.farming.FarmingData;
import com.dornetor.mod.farming.FusionAltarBlock;
import com.dornetor.mod.farming.FusionAltarBlockEntity;
import com.dornetor.mod.potion.ElvaniaPotionItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Encart d'information sur le bloc visé (culture, établi de fusion, station de cuisine,
 *  support d'ébullition), affiché seulement quand le joueur est accroupi. */
public final class CropInspectHud {

    /** Largeur minimale de l’encart. */
    private static final int MIN_W = 118;

    /** Largeur de carte qui contient le titre et les lignes réduites (×0,75). */
    private static int fit(Font font, String title, String... smallLines) {
        // The title is measured at full width, while detail lines are drawn at 0.75 scale and
        // measured the same way. For example, a 100 px title and a 160 px line give max(100, 120)
        // = 120, plus 16 of padding is 136, which is above MIN_W.
        int w = font.width(title);
        for (String line : smallLines) w = Math.max(w, Math.round(font.width(line) * 0.75f));
        // The 16 covers the 7 px left inset plus a matching right margin. Short content never
        // shrinks the card below MIN_W.
        return Math.max(MIN_W, w + 16);
    }

    private CropInspectHud() {}

    /**
     * Checks the guards first, then tests the altar, the cooking station and the boiling stand in
     * that order, each of which draws its own card and returns. Any other block that is not an
     * ElvaniaCropBlock draws nothing.
     */
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, a level, a closed screen and a visible GUI there is nothing to
        // inspect, so nothing is drawn.
        if (mc.player == null || mc.level == null || mc.screen != null || mc.options.hideGui) return;
        if (!mc.player.isShiftKeyDown()) return; // à la demande, jamais en permanence
        // A block hit of type MISS is rejected too, so getBlockPos below always names a block the
        // player is really looking at.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;

        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        if (state.getBlock() instanceof FusionAltarBlock
                && mc.level.getBlockEntity(hit.getBlockPos()) instanceof FusionAltarBlockEntity altar) {
            renderAltar(event.getGuiGraphics(), mc.font, altar);
            return;
        }
        // Station de cuisine : l’information est portée par le bloc principal, la visée peut être n’importe où.
        if (state.getBlock() instanceof CookingTableBlock
                && mc.level.getBlockEntity(CookingTableBlock.mainPos(state, hit.getBlockPos()))
                instanceof CookingTableBlockEntity table) {
            renderTable(event.getGuiGraphics(), mc.font, table);
            return;
        }
        if (state.getBlock() instanceof BoilingStandBlock
                && mc.level.getBlockEntity(hit.getBlockPos()) instanceof BoilingStandBlockEntity stand) {
            renderStand(event.getGuiGraphics(), mc.font, stand);
            return;
        }
        // Only crops reach the rest of this method; the three station cards were handled above.
        if (!(state.getBlock() instanceof ElvaniaCropBlock)) return;

        // The crop's data lives on its root block, so rootPos resolves it before the block entity
        // is read. The age, however, comes from the state of the block actually aimed at.
        BlockPos lower = ElvaniaCropBlock.rootPos(mc.level, state, hit.getBlockPos());
        if (!(mc.level.getBlockEntity(lower) instanceof ElvaniaCropBlockEntity be)) return;
        int age = state.getValue(ElvaniaCropBlock.AGE);

        GuiGraphics g = event.getGuiGraphics();
        net.minecraft.client.gui.Font font = mc.font;

        // L’encart est dessiné à l’échelle de HudStyle, en pixels d’interface virtuels.
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        // vw and vh are the screen size in the card's own scaled units. Centring on them keeps the
        // card next to the crosshair at any HUD scale.
        int vw = Math.round(g.guiWidth() / sc);
        int vh = Math.round(g.guiHeight() / sc);
        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);

        // Hydration is only checked for growing crops (age 0 to 2). A ripe crop is never shown as
        // dry.
        boolean dry = age < 3 && !ElvaniaCropBlock.isHydrated(mc.level, lower);
        String lvl = "Niveau " + be.level();
        String status = dry ? "Terre sèche — ne pousse plus" : age >= 3 ? "Mûr — clic droit pour récolter" : "";

        String title = ((ElvaniaCropBlock) state.getBlock()).kind().plantName;
        // The trailing two spaces on the rarity segment leave room for the diamond drawn between
        // the level and the rarity name. The hint line is passed too, so the card is always wide
        // enough for it, even when it is not shown.
        int W = fit(font, title, lvl + " · " + FarmingData.RARITY_NAMES[be.rarity()] + "  ", status,
                "Arrose à moins de 4 blocs");
        // The card starts 12 px right of the screen centre. With y = centre minus 22 and h = 44,
        // it is vertically centred on the crosshair.
        int x = vw / 2 + 12;
        int y = vh / 2 - 22;
        int h = 44;
        int rc = FarmingData.RARITY_COLORS[be.rarity()];
        // Draws a one-pixel dark border outside the card, then the gradient body, then the 2 px
        // accent bar.
        g.fill(x - 1, y - 1, x + W + 1, y + h + 1, 0xC0060910);
        g.fillGradient(x, y, x + W, y + h, 0xE8151B28, 0xE80B0F18);
        g.fill(x, y, x + 2, y + h, rc); // filet de couleur = rareté, d'un coup d'œil
        g.drawString(font, title, x + 7, y + 5, 0xFFFFD98A, true);
        // Même taille réduite que les autres lignes.
        PageStyle.small(g, font, lvl, x + 7, y + 17, 0xFFE6E9EF);
        // Le nom de la rareté garde sa couleur, séparé du niveau par un losange.
        int lw = Math.round(font.width(lvl) * 0.75f);
        // The diamond sits 5 px after the scaled level text, and the rarity name starts 10 px
        // after it.
        PageStyle.diamond(g, x + 7 + lw + 5, y + 20, 1, 0xFF5C6370);
        PageStyle.small(g, font, FarmingData.RARITY_NAMES[be.rarity()], x + 7 + lw + 10, y + 17, rc);
        if (dry) {
            PageStyle.small(g, font, status, x + 7, y + 30, 0xFFE08070);
            PageStyle.small(g, font, "Arrose à moins de 4 blocs", x + 7, y + 37, 0xFFA0A8B8);
        } else if (age >= 3) {
            PageStyle.small(g, font, status, x + 7, y + 30, 0xFF6EE7A0);
        } else {
            // Barre de croissance : quatre segments, état lisible d'un coup d'œil.
            int segW = (W - 14 - 9) / 4;
            for (int i = 0; i < 4; i++) {
                int sx = x + 7 + i * (segW + 3);
                // Segments 0 to age are lit, so age 0 already lights one segment. This matches the
                // "Stade age + 1 / 4" label.
                g.fill(sx, y + 31, sx + segW, y + 35, i <= age ? 0xFF5FB043 : 0xFF2A3040);
            }
            // Right-aligns the stage label using the width of a fixed template, so the text does
            // not shift as the digit changes.
            PageStyle.small(g, font, "Stade " + (age + 1) + " / 4",
                    x + W - 7 - Math.round(font.width("Stade 0 / 4") * 0.75f), y + 37, 0xFFA0A8B8);
        }
        // Balances the pushPose from the crop path above.
        g.pose().popPose();
    }

    /** Établi de cuisine : cuisson en cours, panier prêt, statut de la file ou contenu de la corbeille. */
    private static void renderTable(GuiGraphics g, net.minecraft.client.gui.Font font,
                                    CookingTableBlockEntity be) {
        // The cases are checked in priority order: active cooking, then a finished result, then a
        // queue status message, then the basket contents.
        CookingRecipes.Recipe r = be.recipe();
        String line1;
        String line2 = "";
        int col2 = 0xFFA0A8B8;
        // Cooking is only shown when a recipe is known; without one, the basket or status branches
        // take over.
        boolean cooking = be.isCooking() && r != null;
        int waiting = be.queue().size();
        if (cooking) {
            // The batch count is prefixed only when more than one portion is being cooked.
            line1 = "En cuisine : " + (be.batch() > 1 ? be.batch() + " × " : "") + r.name();
        } else if (!be.result().isEmpty()) {
            line1 = "Panier : " + be.resultCount() + " × " + be.result().getHoverName().getString();
            line2 = "Accroupi + clic droit : tout prendre";
            col2 = 0xFF6EE7A0;
        } else if (!be.status().isEmpty()) {
            line1 = be.status();
            // The plural "s" is added only when more than one recipe is waiting, so 0 and 1 stay
            // singular.
            line2 = waiting + " recette" + (waiting > 1 ? "s" : "") + " en attente";
        } else {
            int n = be.itemCount();
            line1 = n == 0 ? "Corbeille vide" : n + " ingrédient" + (n > 1 ? "s" : "") + " dans la corbeille";
            line2 = "Clic droit main vide : ouvrir";
            if (n > 0) col2 = 0xFF6EE7A0;
        }

        String title = be.station().title;
        int W = fit(font, title, line1, line2);
        // begin leaves the scaled pose pushed; the popPose at the end of this method pops it.
        int x = begin(g, W);
        int y = cardY(g);
        g.drawString(font, title, x + 7, y + 5, 0xFFFFD98A, true);
        PageStyle.small(g, font, line1, x + 7, y + 18, 0xFFE6E9EF);
        if (cooking) {
            float p = be.clientProgress(0f);
            PageStyle.small(g, font, "Reste " + StationLabel.clock(be.clientRemaining()), x + 7, y + 27, 0xFFFFFFFF);
            // Barre de progression pleine largeur.
            g.fill(x + 7, y + 35, x + W - 7, y + 39, 0xFF2A3040);
            // The filled part spans the (W − 14) px track times the progress. With W = 140 and p =
            // 0.5, it is 63 px wide.
            g.fill(x + 7, y + 35, x + 7 + Math.round((W - 14) * p), y + 39, 0xFFF5BF7A);
        } else {
            PageStyle.small(g, font, line2, x + 7, y + 30, col2);
        }
        g.pose().popPose();
    }

    /** Support d'ébullition : état de chacune des trois branches, avec le temps restant
     *  lu dans {@link BoilingStandBlockEntity#remainingTicks}. */
    private static void renderStand(GuiGraphics g, net.minecraft.client.gui.Font font,
                                    BoilingStandBlockEntity be) {
        // Lignes préparées d'abord : la largeur de la carte en dépend.
        String[] lines = new String[3];
        // cols[i] holds the text colour for branch i and is filled in the same loop as lines[i].
        int[] cols = new int[lines.length];
        boolean anyDone = false;
        boolean any = false;
        for (int i = 0; i < lines.length; i++) {
            ItemStack s = be.slot(i);
            if (s.isEmpty()) { lines[i] = "— libre"; cols[i] = 0xFF5C6370; continue; }
            any = true;
            // A non-empty slot must hold an ElvaniaPotionItem, or this cast throws.
            String name = ((ElvaniaPotionItem) s.getItem()).getDescription().getString();
            if (be.isBoiling(i)) {
                lines[i] = name + " — " + StationLabel.clock(be.remainingTicks(i));
                cols[i] = 0xFFE6E9EF;
            } else {
                lines[i] = name + " — prête";
                cols[i] = 0xFF6EE7A0;
                anyDone = true;
            }
        }
        // The hint depends on all three branches: a finished potion takes priority, then any
        // occupied branch, then the empty-stand prompt.
        String hint = anyDone ? "Clic droit main vide : reprendre"
                : any ? "Accroupi main vide : décrocher" : "Pose un mélange brut sur une branche";

        String title = "Support d'ébullition";
        int W = fit(font, title, lines[0], lines[1], lines[2], hint);
        int h = 56; // plus haute que les autres cartes : trois lignes de branches
        // Branch rows sit at 17, 26 and 35, and the hint at 46. cardY still places the top at
        // centre minus 22, so this taller card reaches further below the crosshair.
        int x = begin(g, W, h);
        int y = cardY(g);
        g.drawString(font, title, x + 7, y + 5, 0xFFFFD98A, true);
        for (int i = 0; i < lines.length; i++) PageStyle.small(g, font, lines[i], x + 7, y + 17 + i * 9, cols[i]);
        PageStyle.small(g, font, hint, x + 7, y + 46, anyDone ? 0xFF6EE7A0 : 0xFFA0A8B8);
        g.pose().popPose();
    }

    /** L'établi de fusion : état de la fusion, résultat ou graines posées, et l'action suivante. */
    private static void renderAltar(GuiGraphics g, net.minecraft.client.gui.Font font, FusionAltarBlockEntity be) {
        String line1;
        String line2 = "";
        int col2 = 0xFFA0A8B8;
        // While a fusion runs, line2 stays empty and the second row is skipped further down.
        if (be.isFusing()) {
            line1 = "Fusion en cours…";
        } else if (!be.result().isEmpty()) {
            line1 = "Résultat : niveau " + FarmingData.seedLevel(be.result());
            line2 = "Clic droit pour le ramasser";
            col2 = 0xFF6EE7A0;
        } else if (be.seedCount() == 2) {
            line1 = "2 graines de niveau " + be.seedLevel();
            line2 = "Clic droit main vide : fusionner";
            col2 = 0xFF6EE7A0;
        } else if (be.seedCount() == 1) {
            line1 = "1 graine de niveau " + be.seedLevel();
            line2 = "Ajoute une graine du même niveau";
        } else {
            line1 = "Vide";
            line2 = "Pose deux graines du même niveau";
        }
        String title = "Établi de fusion des graines";
        int W = fit(font, title, line1, line2);
        int x = begin(g, W);
        int y = cardY(g);
        g.drawString(font, title, x + 7, y + 5, 0xFFFFD98A, true);
        PageStyle.small(g, font, line1, x + 7, y + 18, 0xFFE6E9EF);
        if (!line2.isEmpty()) PageStyle.small(g, font, line2, x + 7, y + 30, col2);
        g.pose().popPose();
    }

    /** Ouvre le cadre d'une carte de hauteur {@code h} en pixels d'interface, à l'échelle de
     *  {@link HudStyle}. La pose reste poussée : l'appelant la dépile. */
    private static int begin(GuiGraphics g, int W) { return begin(g, W, 44); }

    /**
     * Scales the pose like the crop card and draws the same frame, but the accent bar is always
     * gold instead of a rarity colour. Returns the left x; callers recompute the top with cardY,
     * which gives the same value as used here.
     */
    private static int begin(GuiGraphics g, int W, int h) {
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        int vw = Math.round(g.guiWidth() / sc);
        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);
        int x = vw / 2 + 12;
        int y = cardY(g);
        g.fill(x - 1, y - 1, x + W + 1, y + h + 1, 0xC0060910);
        g.fillGradient(x, y, x + W, y + h, 0xE8151B28, 0xE80B0F18);
        g.fill(x, y, x + 2, y + h, 0xFFF5BF7A);
        return x;
    }

    /** Haut de la carte, à la même hauteur que l'encart des cultures. */
    private static int cardY(GuiGraphics g) {
        // Recomputes the scale from the GUI size, so the card top matches begin and the crop card
        // for the same screen.
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        int vh = Math.round(g.guiHeight() / sc);
        return vh / 2 - 22;
    }
}
