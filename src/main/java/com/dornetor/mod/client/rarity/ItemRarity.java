package com.dornetor.mod.client.rarity;

import com.dornetor.mod.item.StackRarity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Rarité LÉGÈRE d'un objet pour l'UI client (cadre d'inventaire + glow au sol).
 *
 * <p>On ne lit QUE le niveau + la couleur de la teinte, via {@link StackRarity}.
 * Objets SANS rareté = rang négatif.
 *
 * <p>Niveaux : 0 Commun, 1 Peu commun, 2 Rare, 3 Épique, 4 Légendaire.
 */
public record ItemRarity(int rank, int color, String name) {

    /** Aucune rareté — rang négatif (avant le Commun 0). */
    public static final ItemRarity ORDINARY = new ItemRarity(-1, 0xFFC8CCD6, "");
    private static final String[] NAMES = {"COMMUN", "PEU_COMMUN", "RARE", "EPIQUE", "LEGENDAIRE"};

    // Alias lisibles des rangs. Les valeurs doivent rester dans 0..4 (tableau NAMES).
    public static final int COMMON = 0;
    public static final int UNCOMMON = 1;
    public static final int RARE = 2;
    public static final int EPIC = 3;
    public static final int LEGENDARY = 4;

    /** Lit la rareté posée sur l'objet. Jamais null. */
    public static ItemRarity of(ItemStack stack) {
        int[] r = StackRarity.read(stack);
        // Assumes read returns rank in 0..4 and the colour as its second value; any other rank
        // throws on the NAMES lookup.
        return r == null ? ORDINARY : new ItemRarity(r[0], r[1], NAMES[r[0]]);
    }

    /** Vrai si aucune rareté n'est posée (= objet ordinaire, rendu inchangé). */
    public boolean isOrdinary() {
        return rank < 0;
    }

    /** Teinte le fond d'un slot d'inventaire selon la rareté (Peu commun et plus). */
    public static void slotTint(GuiGraphics g, int x, int y, int size, ItemStack stack) {
        ItemRarity r = of(stack);
        // Common and unrated items are left untinted.
        if (r.rank < UNCOMMON) return;
        int rgb = r.color & 0xFFFFFF;
        // Alpha goes in the top byte: Epic and up fade from 0x10 to 0x60, Legendary to 0x70,
        // others from 0x06 to 0x48.
        int top = r.rank >= 3 ? 0x10 : 0x06;
        int bottom = r.rank >= 4 ? 0x70 : (r.rank >= 3 ? 0x60 : 0x48);
        g.fillGradient(x + 1, y + 1, x + size - 1, y + size - 1,
                (top << 24) | rgb, (bottom << 24) | rgb);
        // Outline is 75% opaque for Epic and up, 50% otherwise.
        int border = (r.rank >= 3 ? 0xC0 : 0x80) << 24;
        g.renderOutline(x, y, size, size, border | rgb);
    }
}
