/*
 * Keeps a list of catastrophe zones read from the game API and, once a second, starts, resyncs or
 * fades one Catastrophes event per zone id. Every 600 ticks a sync posts the running events with
 * their remaining seconds and, on a valid reply, swaps in a new immutable zone list; nothing is
 * applied before the first successful sync. RUNNING maps each zone id to its event handle, and SIG
 * maps it to the signature that event was started with, so apply can spot a moved or changed zone.
 * Server stop clears all of this.
 */
package com.dornetor.mod.catastrophe;

import com.dornetor.mod.server.survie.SurvieApi;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Zones de catastrophe relues depuis l'API. Plusieurs zones peuvent exister et se chevaucher.
 * Chaque seconde, le serveur calcule la catastrophe active de chaque zone et lance/éteint
 * l'évènement correspondant (tempête, blizzard, sable).
 */
public final class StormZones {

    private StormZones() {}

    /** Une zone telle que décrite par l'API (instants en millisecondes). */
    record Zone(String id, String name, boolean rect, int x, int z, int r, int w, int h,
        String type, float power, boolean periodic, long start, long end, long anchor,
        int everyMin, int durMin, boolean on, String dim) {

        /** Signature de la géométrie : tout changement ici impose de recréer l'évènement. */
        String sig() {
            // Compared against SIG in apply: any change in shape, position, size, power, type or
            // dimension fades the running event and starts a new one. Timing fields are left out,
            // so a timing change only resyncs the end.
            return (rect ? "r" : "c") + x + "," + z + "," + r + "," + w + "," + h + "," + power + "," + type + "," + dim;
        }

        /** Millisecondes restant sous la zone à {@code now} (0 = pas en cours). */
        long remaining(long now) {
            if (!on) return 0;
            if (periodic) {
                // Cycle and duration are in minutes, each at least 1. With every 60 and lasting
                // 15, at 70 min after the anchor the phase is 10 min, so 5 min remain; 20 min into
                // a cycle it returns 0.
                long cycle = Math.max(1, everyMin) * 60_000L;
                long dure = Math.max(1, durMin) * 60_000L;
                if (now < anchor) return 0;
                // A duration at least as long as the cycle means the zone is always on, so this
                // reports a full cycle left.
                if (dure >= cycle) return cycle;
                long phase = (now - anchor) % cycle;
                return phase < dure ? dure - phase : 0;
            }
            return (now >= start && now < end) ? end - now : 0;
        }

        /** Millisecondes avant le prochain début de zone à {@code now} (-1 = aucun à venir). */
        long next(long now) {
            if (!on) return -1;
            if (periodic) {
                long cycle = Math.max(1, everyMin) * 60_000L;
                if (now < anchor) return anchor - now;
                // During an active phase this still gives the following start: in the example
                // above, 70 min after the anchor returns 50 min.
                return cycle - ((now - anchor) % cycle);
            }
            // Once a one-off zone has started this returns -1, so the command shows it as ended
            // when nothing remains.
            return now < start ? start - now : -1;
        }
    }

    private static final ResourceKey<Level> QUARTIER = ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.parse("foxdeathmod:quartier2"));

    /**
     * Replaced as a whole by sync with an immutable copy, so apply and the command each iterate a
     * stable snapshot.
     */
    private static volatile List<Zone> zones = List.of();
    /**
     * Stays false until the first valid API reply, and apply never runs while it is false. With
     * the API disabled, no zone is ever applied.
     */
    private static volatile boolean loaded;
    private static volatile long loadedAt;
    private static final Map<String, Catastrophes.Active> RUNNING = new HashMap<>();
    private static final Map<String, String> SIG = new HashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(StormZones::onTick);
        NeoForge.EVENT_BUS.addListener(StormZones::onCommands);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> { RUNNING.clear(); SIG.clear(); zones = List.of(); loaded = false; });
    }

    private static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        int tick = server.getTickCount();
        // First read at tick 100, then every 600 ticks.
        if (tick % 600 == 100) sync(server);      // relecture de l'API toutes les 30 s
        if (tick % 20 != 0 || !loaded) return;    // application chaque seconde
        // Any error is logged and swallowed so that a faulty zone cannot break the server tick;
        // the next second tries again.
        try {
            apply(server, System.currentTimeMillis());
        } catch (Throwable x) {
            LogUtils.getLogger().warn("[Tempêtes] {}", x.toString());
        }
    }

    private static void apply(MinecraftServer server, long now) {
        Set<String> live = new HashSet<>();
        for (Zone z : zones) {
            live.add(z.id());
            long leftMs = z.remaining(now);
            Catastrophes.Active cur = RUNNING.get(z.id());
            boolean alive = Catastrophes.alive(cur);

            // Under 3 s left counts as over, so the event fades instead of starting for a moment.
            // leftTicks is ms / 50 capped at 1,728,000, which keeps the int cast in range: 90,000
            // ms gives 1800 ticks.
            if (leftMs > 3000) {
                int leftTicks = (int) Math.min(1_728_000, leftMs / 50);
                if (alive && !z.sig().equals(SIG.get(z.id()))) {
                    Catastrophes.fade(cur);
                    alive = false;              // géométrie changée → nouvelle instance
                }
                // An event that is already fading while the zone has more than 200 ticks left gets
                // replaced by a fresh one.
                if (alive && Catastrophes.ending(cur) && leftTicks > 200) alive = false; // en fondu alors que la zone dure encore → on relance
                if (!alive) {
                    ResourceKey<Level> dim = dim(z.dim());
                    ServerLevel level = server.getLevel(dim);
                    // If the dimension is not loaded, the zone is skipped this second and tried
                    // again on the next one.
                    if (level == null) continue;
                    Vec3 center = new Vec3(z.x() + 0.5, level.getSeaLevel(), z.z() + 0.5);
                    // Circles pass half-extents of 0 and rectangles pass half of w and h. The
                    // event is centred on the block middle at sea level, with a duration in
                    // seconds of at least 10.
                    cur = Catastrophes.startZone(server, z.id(), typeOf(z.type()), dim, center,
                        z.r(), z.rect() ? z.w() / 2f : 0f, z.rect() ? z.h() / 2f : 0f, z.power(), Math.max(10, leftTicks / 20));
                    RUNNING.put(z.id(), cur);
                    SIG.put(z.id(), z.sig());
                } else if (Math.abs(Catastrophes.left(cur) - leftTicks) > 400) {
                    Catastrophes.setLeft(cur, leftTicks); // resynchronise la fin sur la zone
                }
            } else if (alive) {
                Catastrophes.fade(cur); // la zone n'est plus en cours → on éteint l'évènement
            }
        }
        // ménage : on retire les évènements morts et on éteint ceux dont la zone a disparu
        Iterator<Map.Entry<String, Catastrophes.Active>> it = RUNNING.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            // Dead events leave both maps. Events whose zone id has dropped out of the list are
            // faded here and removed on a later pass once dead.
            if (!Catastrophes.alive(en.getValue())) { it.remove(); SIG.remove(en.getKey()); continue; }
            if (!live.contains(en.getKey())) Catastrophes.fade(en.getValue());
        }
    }

    private static String typeOf(String t) {
        return switch (t == null ? "" : t) { case "neige" -> "blizzard"; case "sable" -> "sable"; default -> "tempete"; };
    }

    private static ResourceKey<Level> dim(String d) {        // null ou illisible → quartier2
        ResourceLocation rl = d == null || d.isEmpty() ? null : ResourceLocation.tryParse(d);
        return rl == null ? QUARTIER : ResourceKey.create(Registries.DIMENSION, rl);
    }

    private static void sync(MinecraftServer server) {       // POST /world/tempetes/sync : relit les zones + dit ce qui tourne
        if (!SurvieApi.enabled()) return;
        List<Map<String, Object>> actives = new ArrayList<>();
        for (var en : RUNNING.entrySet()) {
            // Reports only live events, with remaining time converted from ticks to seconds.
            if (Catastrophes.alive(en.getValue()))
                actives.add(SurvieApi.obj("id", en.getKey(), "reste", Catastrophes.left(en.getValue()) / 20));
        }
        SurvieApi.side("POST", "/world/tempetes/sync", SurvieApi.obj("actives", actives)).thenAccept(r -> {
            if (!r.ok() || r.body() == null || !r.body().isJsonObject() || !r.body().getAsJsonObject().has("zones")) return; // on garde l'ancienne liste
            List<Zone> out = new ArrayList<>();
            for (JsonElement el : r.body().getAsJsonObject().getAsJsonArray("zones")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    // A zone that fails to parse is logged and skipped without losing the others.
                    // Defaults: r, w and h at least 8, power 0.8 when absent, active unless actif
                    // is false, empty strings and zero numbers.
                    out.add(new Zone(str(o, "id"), str(o, "nom"), "rect".equals(str(o, "forme")),
                        num(o, "x"), num(o, "z"), Math.max(8, num(o, "r")), Math.max(8, num(o, "w")), Math.max(8, num(o, "h")),
                        str(o, "type"), o.has("intensite") ? o.get("intensite").getAsFloat() : 0.8f,
                        "periodique".equals(str(o, "mode")), lng(o, "debutMs"), lng(o, "finMs"), lng(o, "ancreMs"),
                        num(o, "toutesMin"), num(o, "dureeMin"), !o.has("actif") || o.get("actif").getAsBoolean(), str(o, "dim")));
                } catch (Exception ex) {
                    LogUtils.getLogger().warn("[Tempêtes] zone illisible : {}", el);
                }
            }
            // Set even for an empty list, so an empty reply fades every running event on the next
            // apply through the cleanup loop.
            zones = List.copyOf(out);
            loaded = true;
            loadedAt = System.currentTimeMillis();
        });
    }

    /**
     * A missing or JSON-null key gives an empty string or 0. A value of the wrong type throws, and
     * the per-zone catch handles it.
     */
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    private static int num(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0; }
    private static long lng(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; }

    private static String dureeTexte(long ms) {                     // ex. 177 min → « 2 h 57 min »
        // Rounds to whole minutes with a floor of 1, then drops the zero parts, so the result is
        // never empty: 1500 min gives 1 j 1 h.
        long m = Math.max(1, Math.round(ms / 60_000.0));
        long j = m / 1440, h = (m % 1440) / 60, mi = m % 60;
        return ((j > 0 ? j + " j " : "") + (h > 0 ? h + " h " : "") + (mi > 0 ? mi + " min" : "")).trim();
    }

    /** Admin : /tempetes liste les zones et leur état ; /tempetes recharger relit l'API. */
    private static void onCommands(RegisterCommandsEvent e) {
        // Requires permission level 2; the bare command lists the zones and returns how many there
        // are.
        e.getDispatcher().register(Commands.literal("tempetes")
            .requires(s -> s.hasPermission(2))
            .executes(ctx -> {
                long now = System.currentTimeMillis();
                StringBuilder sb = new StringBuilder("Zones de tempête (admin)");
                sb.append(loaded ? " — relues il y a " + (now - loadedAt) / 1000 + " s :" : " — pas encore relues (API ?) :");
                if (zones.isEmpty()) sb.append(" aucune");
                for (Zone z : zones) {
                    long left = z.remaining(now), next = z.next(now);
                    sb.append("\n- ").append(z.name()).append(" (")
                        .append(z.rect() ? z.w() + "×" + z.h() : "rayon " + z.r()).append(" en ")
                        .append(z.x()).append(' ').append(z.z()).append(", ").append(Math.round(z.power() * 100)).append(" %) : ")
                        .append(!z.on() ? "désactivée"
                            : left > 0 ? "EN COURS, reste " + dureeTexte(left)
                            : next >= 0 ? "dans " + dureeTexte(next) : "terminée");
                }
                String msg = sb.toString();
                ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
                return zones.size();
            })
            .then(Commands.literal("recharger").executes(ctx -> {
                // The reply is sent at once, but the list changes only when the API answers the
                // sync.
                sync(ctx.getSource().getServer());
                ctx.getSource().sendSuccess(() -> Component.literal("Zones de tempête : relecture demandée à l'API"), false);
                return 1;
            })));
    }
}
