/*
 * Server side of the catastrophes (storms, blizzards, sand storms). Each running event is an
 * Active handle with an id, a type, a dimension, a centre, a shape, a power and a life counted in
 * ticks. onTick ages every event once a tick and drops it when its age reaches its duration. Every
 * start or change of the end is announced to the players of the event's dimension with a
 * CatastrophePacket carrying the duration and the current age, so the client ramps in and out on
 * the same clock; a joining or arriving player is sent what runs in its dimension. StormZones
 * drives the events through startZone, setLeft and fade, and is registered from here.
 */
package com.dornetor.mod.catastrophe;

import com.dornetor.mod.network.CatastrophePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Catastrophes : les évènements en cours côté serveur, annoncés aux clients de la dimension.
 */
public final class Catastrophes {
    private Catastrophes() {}

    /**
     * Fondu de sortie, en ticks : le client éteint l'effet sur les 160 derniers ticks, un
     * évènement qui n'a plus que cela à vivre est « en fin ».
     */
    private static final int FADE = 160;

    /** Un évènement en cours (poignée gardée par l'appelant). */
    public static final class Active {
        final MinecraftServer server;
        final int id;
        final String zone;
        final String type;
        final ResourceKey<Level> dim;
        final Vec3 center;
        final float radius, hx, hz, power;
        final long seed;
        /** Âge et durée totale, en ticks ; l'évènement meurt quand l'âge atteint la durée. */
        int age, duration;
        boolean dead;

        Active(MinecraftServer server, int id, String zone, String type, ResourceKey<Level> dim, Vec3 center,
               float radius, float hx, float hz, float power, long seed, int duration) {
            this.server = server;
            this.id = id;
            this.zone = zone;
            this.type = type;
            this.dim = dim;
            this.center = center;
            this.radius = radius;
            this.hx = hx;
            this.hz = hz;
            this.power = power;
            this.seed = seed;
            this.duration = duration;
        }

        /** Le paquet qui décrit l'évènement à cet instant (durée 0 : retrait). */
        CatastrophePacket packet(boolean remove) {
            return new CatastrophePacket(id, type, center.x, center.y, center.z, radius,
                    remove ? 0 : duration, age, seed, hx, hz, power);
        }
    }

    private static final List<Active> ACTIVE = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();
    private static int nextId = 1;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Catastrophes::onTick);
        NeoForge.EVENT_BUS.addListener(Catastrophes::onLogin);
        NeoForge.EVENT_BUS.addListener(Catastrophes::onChangeDim);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ACTIVE.clear());
        StormZones.register();
    }

    /**
     * Lance l'évènement d'une zone : rayon (cercle) ou demi-côtés hx/hz (rectangle, 0 pour un
     * cercle), durée en secondes.
     */
    public static Active startZone(MinecraftServer server, String zone, String type, ResourceKey<Level> dim,
                                   Vec3 center, int radius, float hx, float hz, float power, int seconds) {
        Active a = new Active(server, nextId++, zone, type, dim, center, radius, hx, hz, power,
                RANDOM.nextLong(), seconds * 20);
        ACTIVE.add(a);
        announce(a);
        return a;
    }

    /** Encore en cours ? (null : non) */
    public static boolean alive(Active a) {
        return a != null && !a.dead;
    }

    /** Dans son fondu de sortie ? */
    public static boolean ending(Active a) {
        return a != null && left(a) <= FADE;
    }

    /** Ticks restants (0 si fini). */
    public static int left(Active a) {
        return a == null || a.dead ? 0 : Math.max(0, a.duration - a.age);
    }

    /** Recale la fin : il reste {@code ticks} à partir de maintenant. */
    public static void setLeft(Active a, int ticks) {
        if (!alive(a)) return;
        a.duration = a.age + Math.max(0, ticks);
        announce(a);
    }

    /** Éteint l'évènement en fondu (au plus FADE ticks). */
    public static void fade(Active a) {
        if (!alive(a) || ending(a)) return;
        setLeft(a, FADE);
    }

    private static void onTick(ServerTickEvent.Post e) {
        ACTIVE.removeIf(a -> {
            a.age++;
            if (a.age >= a.duration) a.dead = true;
            return a.dead;
        });
    }

    /** À la connexion : ce qui tourne dans la dimension du joueur. */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        for (Active a : ACTIVE)
            if (a.dim.equals(sp.level().dimension())) PacketDistributor.sendToPlayer(sp, a.packet(false));
    }

    /** Changement de dimension : on retire les évènements quittés, on annonce ceux d'arrivée. */
    private static void onChangeDim(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        for (Active a : ACTIVE) {
            if (a.dim.equals(e.getFrom())) PacketDistributor.sendToPlayer(sp, a.packet(true));
            if (a.dim.equals(e.getTo())) PacketDistributor.sendToPlayer(sp, a.packet(false));
        }
    }

    /** Envoie l'état de l'évènement aux joueurs de sa dimension. */
    private static void announce(Active a) {
        ServerLevel level = a.server.getLevel(a.dim);
        if (level == null) return;
        for (ServerPlayer p : level.players()) PacketDistributor.sendToPlayer(p, a.packet(false));
    }
}
