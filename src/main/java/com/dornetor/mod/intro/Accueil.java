/*
 * Sends players to the right place when they log in or respawn. The login and respawn handlers
 * only place the player's UUID in PENDING with a delay in ticks. The server tick handler counts
 * each delay down and then runs handle, which picks one case in turn: leave the intro dimension
 * alone, hold a black veil while a class choice is pending, start a fresh character (Olympe or
 * class screen), resume a pending Olympe run, or send a non-admin Overworld player home. onClone
 * carries the dornetor_* root keys across death, so fresh and introUnfinished still see them
 * afterwards.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.gear.ClassChoice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Accueil à la connexion : un personnage frais part vers l'Olympe (ou l'écran de classe), les autres
 * joueurs présents dans l'Overworld sont ramenés au Quartier 2, ou sur leur île si leur parcours
 * d'arrivée n'est pas terminé.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Accueil {
    private Accueil() {}

    /**
     * Stored in the PlayerPersisted sub-compound through persisted(), not at the root. Its name
     * does not start with dornetor_, so onClone never copies that sub-compound.
     */
    private static final String MARK = "dornetor_accueil";
    /** ~10 min de temps de jeu : au-delà, un personnage existant n'est pas « frais ». */
    private static final int FRESH_TICKS = 12000;

    /**
     * Looked up on each use in sendHome; if the server has no such level, getLevel returns null
     * and sendHome does nothing.
     */
    private static final ResourceKey<Level> Q2 = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.parse("foxdeathmod:quartier2"));
    private static final int HOME_X = 0, HOME_Z = -20;

    /**
     * Root keys that onClone skips, so a respawned player starts without them.
     */
    private static final Set<String> TRANSIENT =
            Set.of("dornetor_intro_mer", "dornetor_grapple_safe");
    /**
     * UUID to ticks left before handle runs. A later put replaces the countdown: a respawn within
     * 30 ticks of login leaves 2.
     */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        // Creates the sub-compound on first access, so the compound returned is the one stored in
        // root and writes to it are kept.
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    /** Frais = jamais validé (marqueur persistant) ET pas engagé dans un parcours d'arrivée en cours. */
    static boolean fresh(ServerPlayer p) {
        CompoundTag d = p.getPersistentData();
        // The persistent marker is checked first; once handle has set it, the player is never
        // fresh again.
        if (persisted(p).getBoolean(MARK)) return false;
        if (d.contains("dornetor_classe")
                || d.contains("dornetor_intro_quete") || d.contains("dornetor_arrivee")) return false;
        // PLAY_TIME is counted in ticks: 11999 is still fresh, 12000 is not.
        return p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) < FRESH_TICKS;
    }

    /** Parcours d'arrivée engagé (quête et/ou classe) mais pas encore conclu (pas de dornetor_arrivee). */
    private static boolean introUnfinished(ServerPlayer p) {
        CompoundTag d = p.getPersistentData();
        // Example: dornetor_intro_quete present and dornetor_arrivee absent gives true; once
        // dornetor_arrivee exists the result is always false.
        return (d.contains("dornetor_intro_quete") || d.contains("dornetor_classe"))
                && !d.contains("dornetor_arrivee");
    }

    /** À la connexion : voile noir si besoin, puis traitement différé de 30 ticks. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Voile noir pour un personnage frais ou un joueur qui sera ramené depuis l'Overworld.
        if (fresh(p) || (p.level().dimension().equals(Level.OVERWORLD) && !adminAuHub(p))) {
            IntroSequence.overlay(p, "black", true, 0);
        }
        // Also queued for players who get no veil, because handle may still send them to Olympe.
        PENDING.put(p.getUUID(), 30);
    }

    /** Après un respawn (hors sortie de l'End) : traitement différé de 2 ticks. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Leaving the End through the exit portal is not queued, so that respawn keeps its normal
        // destination.
        if (e.isEndConquered()) return;
        PENDING.put(p.getUUID(), 2);
    }

    /**
     * À la mort, recopie sur le clone les clés dornetor_* du mort qu'il n'a pas déjà, sauf les
     * transitoires, propres à la vie où l'on est mort (dornetor_intro_mer, dornetor_grapple_safe).
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        // Only death clones copy data; clones made on returning from the End are skipped.
        if (!e.isWasDeath()) return;
        CompoundTag from = e.getOriginal().getPersistentData();
        CompoundTag to = e.getEntity().getPersistentData();
        for (String k : from.getAllKeys()) {
            // Keys the clone already has are kept, never overwritten by the dead entity's values.
            if (k.startsWith("dornetor_") && !TRANSIENT.contains(k) && !to.contains(k)) {
                Tag t = from.get(k);
                // Copied, so the two entities do not share one tag instance.
                if (t != null) to.put(k, t.copy());
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (PENDING.isEmpty()) return;
        MinecraftServer server = e.getServer();
        Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            // Example with 30: ticks 1 to 29 store 29 down to 1, and on tick 30 left is 0, so the
            // entry is handled.
            int left = en.getValue() - 1;
            if (left > 0) { en.setValue(left); continue; }
            // The entry is removed before the online check, so a player who logged out during the
            // delay is simply dropped.
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null) continue;
            // A failure for one player is printed and the loop goes on with the others.
            try { handle(p); } catch (Exception ex) { System.out.println("[DorneTorMod/Accueil] " + ex); }
        }
    }

    private static void handle(ServerPlayer p) {
        // Déjà dans la dimension d'intro : on ne touche à rien.
        if (p.level().dimension().equals(IntroSequence.DIM)) return;
        // Classe en attente : voile noir, rien d'autre.
        if (p.getPersistentData().getString("dornetor_classe_attente").length() > 0) {
            IntroSequence.overlay(p, "black", true, 0);
            return;
        }
        if (fresh(p)) {
            // Marked before dispatching, so an exception in Olympe or ClassChoice still leaves the
            // character non-fresh.
            persisted(p).putBoolean(MARK, true);
            if (p.gameMode.getGameModeForPlayer() != GameType.SURVIVAL)
                p.setGameMode(GameType.SURVIVAL);
            IntroSequence.overlay(p, "black", true, 0);
            // Olympe.enabled decides between Olympe.arrive and the class screen.
            if (Olympe.enabled(p.server)) Olympe.arrive(p);
            else ClassChoice.open(p, true);
        } else if (Olympe.pending(p)) {
            // On ne reprend que depuis l'Overworld.
            if (p.level().dimension().equals(Level.OVERWORLD)) Olympe.resume(p);
        } else if (p.level().dimension().equals(Level.OVERWORLD) && !adminAuHub(p)) {
            // Admins with permission level 2 stay where they are, unless they are fresh.
            sendHome(p);
        }
    }

    /** Admin (niveau 2) non frais : pas de téléportation. */
    private static boolean adminAuHub(ServerPlayer p) {
        // Calls fresh, so a fresh admin is handled like any other player.
        return p.hasPermissions(2) && !fresh(p);
    }

    private static void sendHome(ServerPlayer p) {
        // Parcours d'arrivée commencé mais pas fini → retour sur l'île. Sinon maison classique du Q2.
        boolean island = introUnfinished(p);
        // Island players go to IntroSequence.DIM, all others to the Q2 level.
        ServerLevel lv = p.server.getLevel(island ? IntroSequence.DIM : Q2);
        if (lv == null) return;
        // IntroIslands.ox assigns an island if the player has none yet. For island 1, x = 9 +
        // 20480 = 20489.
        int x = island ? 9 + IntroIslands.ox(p) : HOME_X;
        int z = island ? 72 : HOME_Z;
        lv.getChunk(new BlockPos(x, 64, z));   // charge le chunk pour trouver la surface
        // Surface height taken from the heightmap of the chunk loaded just above.
        int y = lv.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Centred on the block; yaw is 180 on the island and 0 in Q2.
        p.teleportTo(lv, x + 0.5, y, z + 0.5, island ? 180f : 0f, 0f);
        // Clears any fall distance carried from the previous position.
        p.fallDistance = 0f;
        IntroSequence.overlay(p, "black", false, 0); // relâche
    }
}
