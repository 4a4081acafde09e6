/*
 * Gives each player one of COUNT starting islands, laid out along the X axis, and turns an island
 * number into a world X offset. The choice is made on the first call to island (and so to ox or
 * shift) and stored in the player's persistent data. Later calls return the stored value without
 * choosing again. Occupancy counts only online players holding an island, and choose uses it
 * together with the party list and IntroReset.busy.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.server.survie.SurvieSocial;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les îles de départ de la dimension d'intro : COUNT copies alignées sur l'axe X, tous les SPACING
 * blocs.
 *
 * Règle de choix : l'île d'un coéquipier en ligne s'il y reste de la place ; sinon n'importe quelle
 * île vide ; sinon la moins peuplée sous PER joueurs ; les îles en remise à neuf (IntroReset.busy)
 * sont évitées, sauf en dernier recours où l'on prend la moins peuplée. Le choix est PERSISTÉ
 * (dornetor_intro_ile).
 */
public final class IntroIslands {
    private IntroIslands() {}

    public static final int COUNT = 8;
    /** Joueurs max par île avant de passer à une autre. */
    public static final int PER = 3;
    /** Écart en X entre deux îles, en blocs. */
    public static final int SPACING = 20480;
    public static final int TEMPLATE = 8;

    static final String KEY = "dornetor_intro_ile";

    /** Numéro d'île du joueur (attribution immédiate + persistante : le joueur tient son île). */
    public static int island(ServerPlayer p) {
        CompoundTag d = p.getPersistentData();
        // floorMod keeps a stored value inside 0..COUNT-1: -1 gives 7 and 9 gives 1.
        if (d.contains(KEY)) return Math.floorMod(d.getInt(KEY), COUNT);
        int k = choose(p);
        // Stored before logging, so the log line and any later caller see the same island.
        d.putInt(KEY, k);
        LogUtils.getLogger().info("[Intro] {} : île {} ({} joueur(s) déjà dessus)",
                p.getGameProfile().getName(), k, occupancy(p.server, p)[k]);
        return k;
    }

    /** Décalage monde de l'île du joueur. */
    public static int ox(ServerPlayer p) { return island(p) * SPACING; }

    /** Décalage monde de l'île n. */
    public static int ox(int island) { return island * SPACING; }

    /** Re-jalonne un repère de l'île #0 sur l'île du joueur. */
    public static BlockPos shift(ServerPlayer p, BlockPos b) {
        return b.offset(ox(p), 0, 0);
    }

    /** Libère l'île du joueur. */
    static void free(ServerPlayer p) { p.getPersistentData().remove(KEY); }

    /** Le joueur a-t-il déjà son île ? */
    static boolean assigned(ServerPlayer p) { return p.getPersistentData().contains(KEY); }

    /** Île actuelle du joueur, -1 si aucune île attribuée. */
    static int islandOf(ServerPlayer p) {
        CompoundTag d = p.getPersistentData();
        return d.contains(KEY) ? Math.floorMod(d.getInt(KEY), COUNT) : -1;
    }

    /** Nombre de joueurs connectés ayant une île, par île, sans compter except. */
    public static int[] occupancy(MinecraftServer s, ServerPlayer except) {
        // Players who are offline do not count, even if they still hold an island.
        int[] occ = new int[COUNT];
        for (ServerPlayer o : s.getPlayerList().getPlayers()) {
            if (o == except) continue;
            int i = islandOf(o);
            if (i >= 0) occ[i]++;
        }
        return occ;
    }

    private static int choose(ServerPlayer p) {
        // Computed once, excluding p; every step below uses it.
        int[] occ = occupancy(p.server, p);
        // 1) l'île d'un coéquipier en ligne, s'il y reste de la place
        for (ServerPlayer m : SurvieSocial.onlineParty(p)) {
            if (m == p) continue;
            int i = islandOf(m);
            // The first teammate in onlineParty order whose island has room and is not busy
            // decides.
            if (i >= 0 && occ[i] < PER && !IntroReset.busy(i)) return i;
        }
        // 2) n'importe quelle île vide ET non en remise à neuf
        for (int i = 0; i < COUNT; i++) if (occ[i] == 0 && !IntroReset.busy(i)) return i;
        // 3) partager l'île la moins garnie, en écartant celles en cours de remise à neuf
        int best = -1;
        for (int i = 0; i < COUNT; i++)
            if (occ[i] < PER && !IntroReset.busy(i) && (best < 0 || occ[i] < occ[best])) best = i;
        if (best >= 0) return best;
        // 4) tout est plein : l'île la moins peuplée
        best = 0;
        // Ignores PER and busy: if all islands hold 3 players, island 0 is returned.
        for (int i = 1; i < COUNT; i++) if (occ[i] < occ[best]) best = i;
        return best;
    }
}
