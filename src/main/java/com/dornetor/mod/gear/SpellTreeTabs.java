/*
 * Drives the puffish_skills trees from server state, about once a second per player. The spell tab
 * of the active class is unlocked and the others locked, then spells, tab points and talent points
 * are pushed as commands. onPlayerTick builds a key from class, spell tier, best tier, earned
 * points and learned spells, and calls classTalents then apply only when that key differs from the
 * cached one. The in-memory caches CLASS_SHOWN and APPLIED are cleared by onLogout, and learn also
 * clears APPLIED to force a rerun. Earned points, kill progress, learned spells and the
 * talent-reset markers live in the player's PlayerPersisted tag, which onKill feeds with points.
 */
package com.dornetor.mod.gear;

import com.dornetor.mod.succes.Succes;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Les huit onglets de sorts : seul celui de la classe active est déverrouillé.
 * Sorts, points et talents sont pilotés automatiquement depuis Mastery, les
 * sorts appris et les points gagnés, avec un cache pour ne pas renvoyer les
 * commandes au SkillTree à chaque cycle. L'ordre des sorts de chaque classe
 * vient de data/foxdeathmod/spell_unlocks.json.
 */
public final class SpellTreeTabs {
    private SpellTreeTabs() {}

    /**
     * Plafonds de points de talent par tier ([0]=tier1..[4]=tier5) pour l'arbre
     * de CLASSE et l'arbre d'ARME.
     */
    public static final int[] CLASS_POINTS  = {3, 5, 8, 10, 13};
    public static final int[] WEAPON_POINTS = {2, 3, 4, 5, 6};
    /** 1 point tous les N mobs hostiles tués, selon le tier. */
    public static final int[] KILLS_PER_POINT = {100, 150, 200, 250, 300};

    /** Talent de départ de l'arbre de classe, débloqué pour la classe active. */
    private static final java.util.Map<String, String> CLASS_ROOT = java.util.Map.of(
            "guerrier", "e5ljj7jx6pmdjatf",
            "paladin",  "tdimeso8ajcwiygp",
            "clerc",    "ov6ag9tjdhsmldil",
            "voleur",   "63gwys64onqg00ry",
            "archer",   "418rsvnd17egwkse",
            "mage_feu", "m1pc5vz73nx4b28c",
            "mage_givre", "akyr8k2dv9xsy70c",
            "mage_arcanes", "qr4fdarqqqm5ifoa");

    private static final String TALENT_CLASS = "dornetor_talent_class";
    /** Clé à changer pour rejouer le reset unique des arbres. */
    private static final String TALENT_RESET = "dornetor_talent_reset_1711";
    private static final String LEARNED = "dornetor_sorts_appris";

    /**
     * Reset unique des deux arbres, puis vidage de l'arbre de classe au
     * changement de classe et déblocage du talent de départ de la classe.
     */
    private static void classTalents(net.minecraft.server.MinecraftServer server,
                                     ServerPlayer player, String name, PlayerClass cls) {
        // d is the live PlayerPersisted compound, so the puts below are stored on the player.
        net.minecraft.nbt.CompoundTag d = persisted(player);
        // Runs once per player for each value of TALENT_RESET. Both trees are reset, and the
        // recorded class is cleared so the first class chosen afterwards does not trigger a second
        // class-tree reset.
        if (!d.getBoolean(TALENT_RESET)) {
            run(server, "puffish_skills skills reset " + name + " skill_tree_rpgs:class_skills");
            run(server, "puffish_skills skills reset " + name + " skill_tree_rpgs:weapon_skills");
            d.putBoolean(TALENT_RESET, true);
            d.putString(TALENT_CLASS, "");
        }
        String want = cls == null ? "" : cls.id;
        // Seule une classe autre que la précédente (enregistrée) vide l'arbre ;
        // un retour sur la même classe garde ses talents.
        if (want.isEmpty()) return;
        if (!want.equals(d.getString(TALENT_CLASS))) {
            if (!d.getString(TALENT_CLASS).isEmpty())
                run(server, "puffish_skills skills reset " + name + " skill_tree_rpgs:class_skills");
            d.putString(TALENT_CLASS, want);
        }
        // The root talent is unlocked on every application for the active class, not only when the
        // class changes; classes with no entry get no unlock.
        String root = CLASS_ROOT.get(want);
        if (root != null)
            run(server, "puffish_skills skills unlock " + name
                    + " skill_tree_rpgs:class_skills " + root);
    }

    // ===== Sorts appris par le joueur =====

    /** Passe à au moins n sorts appris (0 à 2), persisté entre sessions, et
     *  force un nouvel appliquage. */
    public static void learn(ServerPlayer p, int n) {
        // The value is clamped to 0..2 and only ever raised: a lower or equal value returns before
        // anything is stored or announced.
        n = Math.max(0, Math.min(2, n));
        var d = persisted(p);
        if (n <= d.getInt(LEARNED)) return;
        d.putInt(LEARNED, n);
        Succes.max(p, "sorts_appris", n); // 1 d'abord, 2 ensuite → les 2 succès
        APPLIED.remove(p.getUUID()); // forcer un re-appliquage immédiat
        p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "§6Nouveau sort appris §7: prends l'arme de ta classe en main, il est dans ta barre de sorts"), true);
    }

    /** Sorts appris : valeur mémorisée, relevée selon l'avancement des quêtes
     *  maitre_<classe>. */
    public static int learned(ServerPlayer p) {
        // Quest progress only raises the returned value and is never written back. Example: stored
        // 0 with maitre_archer active at stage valeur gives 2; active at any non-null stage other
        // than rencontre gives at least 1; completed gives 2.
        int n = persisted(p).getInt(LEARNED);
        try {
            var s = com.dornetor.mod.story.server.StoryServer.get();
            com.dornetor.mod.story.server.PlayerStory ps = s == null ? null : s.player(p);
            if (ps != null) for (PlayerClass c : PlayerClass.values()) {
                var st = ps.quest("maitre_" + c.id);
                if (st == null) continue;
                if ("completed".equals(st.status)) n = 2;
                else if (st.active() && st.stage != null && !"rencontre".equals(st.stage)) n = Math.max(n, 1);
                if (st.active() && ("valeur".equals(st.stage) || "retour".equals(st.stage))) n = 2;
            }
        } catch (Throwable ignored) {}
        return n;
    }

    private static net.minecraft.nbt.CompoundTag persisted(Player p) {
        net.minecraft.nbt.CompoundTag root = p.getPersistentData();
        // The sub-compound is created on first access, so reads default to 0 or empty. The
        // returned tag is the one held in the player's data, so writes to it persist.
        if (!root.contains("PlayerPersisted"))
            root.put("PlayerPersisted", new net.minecraft.nbt.CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    private static final String TALENT_POINTS = "dornetor_talent_points";
    private static final String TALENT_KILLS = "dornetor_talent_kills";

    /** Points de talent gagnés par les kills. */
    public static int earnedPoints(Player p) {
        return persisted(p).getInt(TALENT_POINTS);
    }

    /** À chaque mob hostile tué, avance vers le prochain point. Au plafond du
     *  tier, rien n'est gagné jusqu'au tier suivant. */
    public static void onKill(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        // Only kills credited to a server player, of entities implementing Enemy, count.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy)) return;
        // The tier is clamped to 1..5 and turned into an index; the cap comes out as CLASS_POINTS,
        // since that array is larger at every index.
        int t = Math.max(1, Math.min(5, bestTier(p))) - 1;
        int cap = Math.max(CLASS_POINTS[t], WEAPON_POINTS[t]);
        var d = persisted(p);
        int points = d.getInt(TALENT_POINTS);
        // Points add up across tiers. At tier 1 the cap is 3, reached after 300 kills; at tier 2
        // the cap rises to 5, with 150 kills per extra point. At the cap, kills are not counted at
        // all.
        if (points >= cap) return;
        int kills = d.getInt(TALENT_KILLS) + 1;
        int need = KILLS_PER_POINT[t]; // plus le tier monte, plus il faut de kills
        if (kills < need) { d.putInt(TALENT_KILLS, kills); return; }
        // The kill counter restarts from zero after each point, and the next point's requirement
        // is read from whatever tier applies at that time.
        d.putInt(TALENT_KILLS, 0);
        points++;
        d.putInt(TALENT_POINTS, points);
        p.displayClientMessage(net.minecraft.network.chat.Component.literal(points >= cap
                        ? "§6Dernier point de talent du tier §7: passe au tier suivant chez ton maître pour en gagner d'autres"
                        : "§6Nouveau point de talent §7(onglet Talents de l'inventaire)"), true);
    }

    /** Tier de maîtrise requis pour le sort d'indice index (les deux premiers au tier 1). */
    private static int tierFor(int index) { return Math.max(1, index); }

    /** Classe dont l'onglet est actuellement déverrouillé, par joueur. */
    private static final java.util.Map<java.util.UUID, String> CLASS_SHOWN = new java.util.HashMap<>();
    /** Dernier état appliqué (classe, tiers, points, sorts appris) : on ne pousse
     *  les commandes au SkillTree que s'il a changé, sinon charge serveur inutile
     *  toutes les secondes. */
    private static final java.util.Map<java.util.UUID, String> APPLIED = new java.util.HashMap<>();
    /**
     * Spell ids per class id, in unlock order, loaded once by order().
     */
    private static java.util.Map<String, java.util.List<String>> ORDER;

    private static java.util.Map<String, java.util.List<String>> order() {
        // The map is cached even when the resource is missing or unreadable. A failed load keeps
        // whatever was read so far for the rest of the run, and classes absent from it get no
        // spells.
        if (ORDER != null) return ORDER;
        java.util.Map<String, java.util.List<String>> m = new java.util.HashMap<>();
        try (java.io.InputStream in = SpellTreeTabs.class.getResourceAsStream(
                "/data/foxdeathmod/spell_unlocks.json")) {
            if (in != null) {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(
                        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                for (String k : o.keySet()) {
                    java.util.List<String> l = new java.util.ArrayList<>();
                    o.getAsJsonArray(k).forEach(e -> l.add(e.getAsString()));
                    m.put(k, l);
                }
            }
        } catch (Exception ignored) {}
        return ORDER = m;
    }

    /** Meilleure maîtrise du joueur, toutes classes : gouverne les points de
     *  talent attribuables. */
    public static int bestTier(ServerPlayer p) {
        // Starts at 1, so a player without any mastery still counts as tier 1.
        int best = 1;
        for (PlayerClass c : PlayerClass.values()) best = Math.max(best, Mastery.tier(p, c));
        return best;
    }

    /** ~1s : déverrouille l'onglet de la classe active et verrouille les autres,
     *  puis applique sorts, points et talents quand l'état a changé. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Acts on one tick in twenty (tickCount of 7 modulo 20), about once a second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 7) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        String name = player.getGameProfile().getName();
        PlayerClass cls = PlayerClass.active(player);
        String want = cls == null ? "" : cls.id;

        // Onglet visible = celui de la classe active. On ne (dé)verrouille que
        // si ça a changé.
        String had = CLASS_SHOWN.get(player.getUUID());
        if (!want.equals(had)) {
            CLASS_SHOWN.put(player.getUUID(), want);
            for (PlayerClass c : PlayerClass.values()) {
                // On a class change, only the new tab is unlocked and the previous one locked; the
                // other tabs are left alone. With no class, want is empty, nothing opens and the
                // previous tab is locked.
                boolean open = c.id.equals(want);
                // Au premier affichage de la session (had null), tous les
                // autres onglets sont verrouillés.
                if (open || had == null || c.id.equals(had))
                    run(server, "puffish_skills category " + (open ? "unlock " : "lock ")
                            + name + " foxdeathmod:sorts_" + c.id);
            }
        }
        // Spell tier follows mastery of the active class, while talent tier uses the best mastery
        // across all classes.
        int spellTier = cls == null ? 0 : Mastery.tier(player, cls);
        int talentTier = bestTier(player);
        int earned = earnedPoints(player);
        int learned = learned(player);
        // Example key: mage_feu|2|3|4|1. Any change in these five values reruns classTalents and
        // apply; an identical key skips every command.
        String key = want + "|" + spellTier + "|" + talentTier + "|" + earned + "|" + learned;
        if (key.equals(APPLIED.get(player.getUUID()))) return;
        // The key is stored before the commands run, so a failing command is not retried until the
        // state changes.
        APPLIED.put(player.getUUID(), key);
        classTalents(server, player, name, cls); // reset unique + talent de classe
        apply(server, name, cls, spellTier, talentTier, earned, learned);
    }

    /** Débloque ou verrouille les sorts de la classe selon la maîtrise et les
     *  sorts appris, puis fixe les points des onglets de sorts et de talents. */
    private static void apply(MinecraftServer server, String name, PlayerClass cls,
                              int spellTier, int talentTier, int earned, int learned) {
        if (cls != null) {
            java.util.List<String> spells = order().getOrDefault(cls.id, java.util.List.of());
            int unlocked = 0;
            // tierFor gives tier 1 to indexes 0 and 1, and tier i beyond that. Example with
            // spellTier 1 and learned 1: spell 0 unlocks, spell 1 stays locked because learned is
            // not above 1, and spell 2 needs tier 2. Every spell is sent either lock or unlock, so
            // a lower state relocks spells.
            for (int i = 0; i < spells.size(); i++) {
                // Palier de maîtrise atteint ; les 2 premiers sorts demandent en
                // plus d'avoir été appris, à partir du 3ème seul le tier compte.
                boolean on = spellTier >= tierFor(i) && (i >= 2 || learned > i);
                if (on) unlocked++;
                run(server, "puffish_skills skills " + (on ? "unlock " : "lock ") + name
                        + " foxdeathmod:sorts_" + cls.id + " " + spells.get(i));
            }
            // La jonction de la classe est toujours débloquée.
            run(server, "puffish_skills skills unlock " + name
                    + " foxdeathmod:sorts_" + cls.id + " " + cls.id + "_jonction");
            // Points de l'onglet = nombre de sorts débloqués, recalés à chaque application.
            run(server, "puffish_skills points set " + name
                    + " foxdeathmod:sorts_" + cls.id + " " + unlocked);
        }
        // Example at talent tier 2 with 5 earned points and a class root: the class tree gets
        // min(5,5)+1 = 6 and the weapon tree gets min(3,5) = 3.
        int t = Math.max(1, Math.min(5, talentTier)) - 1;
        // Arbre de classe : points gagnés dans la limite du tier, +1 pour le
        // talent de départ de la classe.
        int classPoints = Math.min(CLASS_POINTS[t], earned) + (cls != null && CLASS_ROOT.containsKey(cls.id) ? 1 : 0);
        run(server, "puffish_skills points set " + name + " skill_tree_rpgs:class_skills "
                + classPoints);
        run(server, "puffish_skills points set " + name + " skill_tree_rpgs:weapon_skills "
                + Math.min(WEAPON_POINTS[t], earned));
    }

    /** Au logout, on oublie l'état mémorisé : à la reconnexion, le premier tick
     *  reverrouille les onglets et réapplique tout. */
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        CLASS_SHOWN.remove(event.getEntity().getUUID());
        APPLIED.remove(event.getEntity().getUUID());
    }

    private static void run(MinecraftServer server, String cmd) {
        try {
            // Commands run at permission level 4 with output suppressed. Exceptions are swallowed
            // so that one failing command does not stop the rest of the sequence.
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput().withPermission(4), cmd);
        } catch (Exception ignored) {}
    }
}
