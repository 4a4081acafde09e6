/*
 * Holds the three fixed faille themes with their French texts and colours. A theme is picked
 * either by id through of, or by location through at. at scans every FailleManager instance and
 * takes the theme of the first whose bounds, grown by 4 blocks, contain the position. Unknown ids,
 * null ids and unmatched positions all fall back to RUINES. isFonderie, isGel and bossShort
 * compare by identity against the constants.
 */
package com.dornetor.mod.faille;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Textes et couleurs d'un thème de faille : titre, clés, lieu, boss et message de la herse.
 */
public record FailleTheme(
        /** Identifiant du thème. */
        String id,
        /** Titre en capitales et sa couleur « #rrggbb ». */
        String upperTitle, String titleColor,
        /** Nom de la clé, au singulier et au pluriel. */
        String key, String keys,
        /** Lieu (« dans les ruines »…). */
        String where,
        /** Boss : nom, couleur et message de sa chute. */
        String bossName, String bossColor, String bossDeath,
        /** Message quand la herse reste fermée tant que le boss vit. */
        String gateLocked) {

    public static final FailleTheme RUINES = new FailleTheme(
        "ruines", "LES RUINES ENGOUFFRÉES", "#8CD05A",
        "Clé de ronce", "Clés de ronce", "dans les ruines",
        "La Reine-racine", "#8CD05A",
        "La Reine-racine s'effondre. La herse du trésor s'ouvre dans un grincement.",
        "La herse ne bougera pas tant que le gardien de ces ruines vit.");

    public static final FailleTheme FONDERIE = new FailleTheme(
        "fonderie", "LA FONDERIE NAINE", "#F59A3C",
        "Clé de bronze", "Clés de bronze", "dans la fonderie",
        "Le Maître-forgeron", "#F59A3C",
        "Le Maître-forgeron s'écroule sur son enclume. La herse du trésor se relève dans un fracas de chaînes.",
        "La herse ne bougera pas tant que le Maître-forgeron frappe encore.");

    public static final FailleTheme GEL = new FailleTheme(
        "gel", "LA FORTERESSE GELÉE", "#9ADCFF",
        "Clé de givre", "Clés de givre", "dans la forteresse",
        "Le Roi-liche", "#9ADCFF",
        "Le Roi-liche se brise comme du verre. La herse du trésor se relève dans un craquement de glace.",
        "La herse ne bougera pas tant que le Roi-liche règne sur ce sommet.");

    /** Thème de la faille dont les limites (élargies de 4 blocs) contiennent {@code pos} ; RUINES sinon. */
    public static FailleTheme at(net.minecraft.world.level.Level level, BlockPos pos) {
        // Non-server levels, such as the client, have no server to list instances from, so they
        // always get RUINES.
        if (!(level instanceof net.minecraft.server.level.ServerLevel s)) return RUINES;
        for (FailleManager.Instance i : FailleManager.all(s.getServer()))
            if (i.bounds != null && i.bounds.inflatedBy(4).isInside(pos)) return of(i.theme);
        return RUINES;
    }

    public static FailleTheme of(String id) {
        // null is mapped to "" because a string switch on null throws; both then land in default.
        return switch (id == null ? "" : id) {
            case "fonderie" -> FONDERIE;
            case "gel" -> GEL;
            default -> RUINES;
        };
    }

    /**
     * Identity works because of only ever returns these three constants; a FailleTheme built
     * elsewhere with equal values matches neither.
     */
    public boolean isFonderie() { return this == FONDERIE; }
    public boolean isGel() { return this == GEL; }

    /** Nom court du boss pour une phrase. */
    public String bossShort() {
        // RUINES gets the generic "la gardienne" rather than a short form of its bossName.
        return this == FONDERIE ? "le Maître-forgeron" : this == GEL ? "le Roi-liche" : "la gardienne";
    }
}
