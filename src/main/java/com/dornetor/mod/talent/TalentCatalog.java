/*
 * Holds fixed talent data per job and helpers that read and normalise a job's picks string. A
 * picks string has one character per level, index l-1 for level l: a letter from that level's pair
 * at ordinary levels, '1' or '2' at levels 10, 20 and 30 for the first or second major, '.' when
 * nothing is chosen. clean turns any input into a valid string of MAX characters, and count,
 * chosen, has and unspent read such strings against a level. The CLIENT maps are a client-side
 * copy that TalentSpeed reads.
 */
package com.dornetor.mod.talent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Catalogue des talents : 30 niveaux par métier, chaque niveau propose deux stats
 * (Durabilité / Rendement / Vitesse) ; aux paliers 10, 20 et 30, deux capacités majeures
 * au choix, passives ou actives. Un métier = 30 caractères (un par niveau, '.' = non choisi).
 */
public final class TalentCatalog {
    private TalentCatalog() {}

    /** Niveau maximum d'un métier. */
    public static final int MAX = 30;

    /**
     * The keys of PAIRS and MAJORS match this list.
     */
    public static final List<String> JOBS = List.of("mining", "farming", "woodcutting");

    /**
     * Per-rank bonuses; the texts in statEffect state the same percentages.
     */
    public static final float SPEED_PER = 0.02f; // +2 % de vitesse par rang
    public static final float YIELD_PER = 0.015f; // +1,5 % de chance d'unité bonus par rang
    public static final float WEAR_PER = 0.02f; // -2 % d'usure par rang

    /** Niveaux 1 à 29 : les deux stats proposées ; "--" aux paliers majeurs. */
    private static final Map<String, String[]> PAIRS = new HashMap<>();

    static {
        // Each string splits into 29 two-letter pairs, index l-1 for level l; the "--" entries sit
        // at levels 10 and 20 and pair never returns them. Level 30 has no entry.
        PAIRS.put("mining", ("RD VR VD RD VR VD RD VR VD -- VD RD VR VD RD VR VD RD VR "
                + "-- VR VD RD VR VD RD VR VD RD").split(" "));
        PAIRS.put("farming", ("VR VD RD VR VD RD VR VD RD -- RD VR VD RD VR VD RD VR VD "
                + "-- VD RD VR VD RD VR VD RD VR").split(" "));
        PAIRS.put("woodcutting", ("VD RD VR VD RD VR VD RD VR -- VR VD RD VR VD RD VR VD "
                + "RD -- RD VR VD RD VR VD RD VR VD").split(" "));
    }

    /** Capacité majeure (palier 10, 20 ou 30). */
    public record Major(String id, String name, String desc, boolean active, int cooldown) {}

    /**
     * Per job, three rows for levels 10, 20 and 30, each holding the two choices in the order that
     * '1' and '2' select.
     */
    private static final Map<String, Major[][]> MAJORS = new HashMap<>();

    static {
        MAJORS.put("mining", new Major[][]{
                {new Major("acharne", "Mineur acharné",
                        "Après 5 blocs minés d'affilée, +20 % de vitesse pendant 8 s.", false, 0),
                        new Major("oeil", "Œil du mineur",
                                "Après un minerai, les minerais à 5 blocs s'éclairent 3 s, même derrière la pierre.", false, 0)},
                {new Major("filon", "Filon riche",
                        "En entamant un nouveau filon, 5 % de chance de 2 à 4 minerais en plus.", false, 0),
                        new Major("frenesie", "Frénésie minière",
                                "Chaque minerai à moins de 3 s du précédent : +5 % de vitesse, jusqu'à +30 %.", false, 0)},
                {new Major("chaine", "Extraction en chaîne",
                        "12 % de chance de casser aussi jusqu'à 4 minerais identiques collés.", false, 0),
                        new Major("vision", "Vision tellurique",
                                "Compétence : les minerais à 12 blocs s'éclairent 8 s. Recharge 90 s.", true, 90)}});
        MAJORS.put("farming", new Major[][]{
                {new Major("abondante", "Récolte abondante",
                        "À chaque récolte, 10 % de chance d'un produit en plus.", false, 0),
                        new Major("semis", "Semis rapide",
                                "En plantant, 20 % de chance de semer aussi une case voisine (1 graine de plus).", false, 0)},
                {new Major("moisson", "Moisson organisée",
                        "Compétence : récolte les plants mûrs en 3 × 3. Recharge 45 s.", true, 45),
                        new Major("nourriciere", "Terre nourricière",
                                "Chaque plantation a 20 % de chance de démarrer un stade plus loin.", false, 0)},
                {new Major("grande_moisson", "Grande moisson",
                        "Compétence : récolte les plants mûrs en 5 × 5. Recharge 3 min.", true, 180),
                        new Major("jardin", "Jardin vivifiant",
                                "Compétence : les plants en 7 × 7 gagnent un stade. Recharge 3 min.", true, 180)}});
        MAJORS.put("woodcutting", new Major[][]{
                {new Major("rythme", "Rythme du bûcheron",
                        "Après 5 bûches coupées d'affilée, +20 % de vitesse pendant 8 s.", false, 0),
                        new Major("sens", "Sens de la forêt",
                                "En frappant un tronc, les bûches de l'arbre s'éclairent 5 s.", false, 0)},
                {new Major("coupe", "Coupe guidée",
                        "15 % de chance de couper aussi 2 bûches au-dessus (toutes les 15 s au plus).", false, 0),
                        new Major("silviculture", "Silviculture",
                                "Les feuilles des arbres que tu abats donnent plus souvent leur pousse.", false, 0)},
                {new Major("abattage", "Abattage contrôlé",
                        "Compétence (vise un tronc) : abat jusqu'à 12 bûches du tronc. Recharge 3 min.", true, 180),
                        new Major("reboiseur", "Reboiseur expert",
                                "Un arbre abattu en entier est replanté avec une pousse de ton inventaire.", false, 0)}});
    }

    /** Copies côté client : choix, niveaux et buffs actifs (valeur, fin en ms) par métier. */
    public static final Map<String, String> CLIENT_PICKS = new ConcurrentHashMap<>();
    public static final Map<String, Integer> CLIENT_LEVELS = new ConcurrentHashMap<>();
    /**
     * TalentSpeed adds the entries whose key starts with the job name and a dot, reading the bonus
     * at index 0 and its end time in epoch milliseconds at index 1.
     */
    public static final Map<String, double[]> CLIENT_BUFF = new ConcurrentHashMap<>();

    public static boolean tracks(String job) {
        return PAIRS.containsKey(job);
    }

    public static boolean major(int level) {
        return level == 10 || level == 20 || level == 30;
    }

    /** Les deux stats du niveau (lettres), null aux paliers majeurs ou hors 1 à 29. */
    public static String pair(String job, int level) {
        var p = PAIRS.get(job);
        // Gives null for an unknown job, a level outside 1 to 29, or level 10 or 20.
        if (p == null || level < 1 || level > MAX - 1 || major(level)) return null;
        return p[level - 1];
    }

    public static Major[] majors(String job, int level) {
        var m = MAJORS.get(job);
        // Maps levels 10, 20 and 30 to rows 0, 1 and 2; any other level or an unknown job gives
        // null.
        return m != null && major(level) ? m[level / 10 - 1] : null;
    }

    public static Major[][] allMajors(String job) {
        return MAJORS.get(job);
    }

    /**
     * Any character other than D, R or V, including '.' and '1', gives "?".
     */
    public static String statName(char c) {
        return switch (c) {
            case 'D' -> "Durabilité";
            case 'R' -> "Rendement";
            case 'V' -> "Vitesse";
            default -> "?";
        };
    }

    /**
     * Farming words its D and V effects for the hoe and crop growth; other jobs name mining for
     * "mining" and cutting for anything else.
     */
    public static String statEffect(String job, char c) {
        return switch (c) {
            case 'D' -> job.equals("farming") ? "\u22122 % d'usure de la houe (labour)"
                    : "\u22122 % d'usure de l'outil";
            case 'R' -> "+1,5 % de chance d'une unité de plus";
            case 'V' -> job.equals("farming") ? "+2 % de vitesse de pousse de tes plants"
                    : "+2 % de vitesse de " + (job.equals("mining") ? "minage" : "coupe");
            default -> "";
        };
    }

    /** Aucun choix : un '.' par niveau. */
    public static String empty() {
        return ".".repeat(MAX);
    }

    /** Remplace par '.' tout choix invalide (stat hors paire du niveau, majeure autre que 1 ou 2). */
    public static String clean(String job, String s) {
        var b = new StringBuilder(MAX);
        for (int l = 1; l <= MAX; l++) {
            // A null or short input is padded with '.', and characters past MAX are dropped, so
            // the result is always MAX long.
            char c = s != null && s.length() >= l ? s.charAt(l - 1) : '.';
            if (major(l)) {
                // Major levels keep only '1' or '2'.
                b.append(c == '1' || c == '2' ? c : '.');
            } else {
                String p = pair(job, l);
                // A letter survives only if it is in that level's pair: with pair "RD", 'R' stays
                // and 'V' becomes '.'.
                b.append(p != null && p.indexOf(c) >= 0 ? c : '.');
            }
        }
        return b.toString();
    }

    /** Nombre de niveaux (hors paliers majeurs) jusqu'à {@code level} où la stat est choisie. */
    public static int count(String picks, int level, char stat) {
        if (picks == null) return 0;
        int n = 0;
        // Stops at the level, at MAX or at the string's end, whichever comes first; for picks
        // "VRV" and level 2, stat 'V' counts 1.
        for (int l = 1; l <= Math.min(level, Math.min(MAX, picks.length())); l++) {
            if (!major(l) && picks.charAt(l - 1) == stat) n++;
        }
        return n;
    }

    /** Capacité majeure choisie au palier, si obtenue. */
    public static Major chosen(String job, String picks, int level, int palier) {
        // A tier the level has not reached, or a string too short to hold it, gives null.
        if (picks == null || level < palier || picks.length() < palier) return null;
        char c = picks.charAt(palier - 1);
        var m = majors(job, palier);
        // Any character other than '1' or '2', such as '.', gives null.
        return m == null ? null : c == '1' ? m[0] : c == '2' ? m[1] : null;
    }

    /** La capacité (id donné) est-elle choisie à l'un des trois paliers ? */
    public static boolean has(String job, String picks, int level, String id) {
        // Tries levels 10, 20 and 30 in turn; each counts only once the level reaches it.
        for (int p = 10; p <= MAX; p += 10) {
            var m = chosen(job, picks, level, p);
            if (m != null && m.id().equals(id)) return true;
        }
        return false;
    }

    /** Niveaux jusqu'à {@code level} sur lesquels aucun choix n'a été fait. */
    public static int unspent(String picks, int level) {
        // null reads as nothing chosen, so every level up to the cap counts.
        if (picks == null) picks = empty();
        int n = 0;
        // Reads one character per level up to min(level, MAX), so a non-null string must be at
        // least that long, as clean and empty always make it; level 3 with "R.." gives 2.
        for (int l = 1; l <= Math.min(level, MAX); l++) {
            if (picks.charAt(l - 1) == '.') n++;
        }
        return n;
    }
}
