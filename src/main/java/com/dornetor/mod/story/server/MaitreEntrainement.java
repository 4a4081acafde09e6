/*
 * Runs per-player training sessions in a fixed castle courtyard dimension. An admin command picks
 * a station there, spawns a personal copy of a master NPC beside it and teleports the player in.
 * The player's original dimension and pose are kept in a session map keyed by UUID. Stopping a
 * session, through the return command, logout or a new start, removes the copy and can send the
 * player back.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.entity.npc.NpcRegistry;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "foxdeathmod")
public final class MaitreEntrainement {

    private MaitreEntrainement() {}

    /**
     * All training happens in this one dimension; start fails if it is not loaded.
     */
    private static final ResourceKey<Level> Q2 = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.parse("foxdeathmod:quartier2"));
    /**
     * Entity tag marking a training station inside the courtyard search box.
     */
    private static final String TAG = "dornetor_maitre_poste";

    /**
     * station is an index into the x-sorted station list; dim, x, y, z, yaw and pitch are where
     * the player stood before training.
     */
    private record Session(String cloneId, int station, ResourceKey<Level> dim,
                           double x, double y, double z, float yaw, float pitch) {}

    /**
     * At most one session per player, because start always stops any existing one first.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** Postes marqués du tag dornetor_maitre_poste dans la cour ; sinon 8 postes par défaut
     *  à z=-474.5, y=105, triés par x. */
    private static List<double[]> stations(ServerLevel lv) {
        // Tagged entities inside the box from x −80..80, y 90..130, z −500..−440 become stations
        // at their exact positions.
        List<double[]> out = new ArrayList<>();
        for (Entity e : lv.getEntities((Entity) null,
                new AABB(-80, 90, -500, 80, 130, -440),
                en -> en.getTags().contains(TAG))) {
            out.add(new double[]{e.getX(), e.getY(), e.getZ()});
        }
        if (out.isEmpty()) {
            // The fallback stations are block centres: x = −50 gives −49.5, so the eight stations
            // run from −49.5 to 50.5 at y 105, z −474.5.
            for (int x : new int[]{-50, -39, -28, -17, 17, 28, 39, 50}) {
                out.add(new double[]{x + 0.5, 105, -474.5});
            }
        }
        // Sorting by x keeps station indices stable between calls, which the free-station check
        // depends on.
        out.sort((a, b) -> Double.compare(a[0], b[0]));
        return out;
    }

    /**
     * Returns false with no effect when the story server, the courtyard level or the master NPC is
     * missing.
     */
    public static boolean start(ServerPlayer p, String npcId) {
        StoryServer st = StoryServer.get();
        ServerLevel lv = p.server.getLevel(Q2);
        if (st == null || lv == null) return false;
        JsonObject master = st.catalog().npcs().get(npcId);
        if (master == null) return false;
        // Runs before the free-station scan so the player's own old station counts as free again;
        // back=false avoids a useless teleport.
        Session prev = SESSIONS.get(p.getUUID());
        stop(p, false); // une seule session à la fois

        List<double[]> stations = stations(lv);
        // Poste libre au hasard, sinon n'importe quel poste.
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < stations.size(); i++) {
            final int fi = i;
            // A station is free when no session holds its index; with every station taken, any
            // station may be shared.
            if (SESSIONS.values().stream().noneMatch(s -> s.station == fi)) free.add(i);
        }
        if (free.isEmpty()) for (int i = 0; i < stations.size(); i++) free.add(i);
        int idx = free.get(p.getRandom().nextInt(free.size()));
        double[] s = stations.get(idx);
        // Le maître se tient à 4 blocs du poste, côté centre de la cour.
        double mx = s[0] + (s[0] < 0 ? 4 : -4);
        double my = s[1];
        // For mx = −45.5 the offset is −4, so atan2(−4, 8.5) is about −25.2°, and negating it
        // gives a yaw of about 25.2°; the right-hand stations get about −25.2°.
        float myaw = (float) Math.toDegrees(-Math.atan2(s[0] - mx, 8.5));

        // One clone per player: npc id, "_ent_", then the first 8 UUID characters, so a new start
        // by the same player replaces their own clone.
        String cloneId = npcId + "_ent_" + p.getUUID().toString().substring(0, 8);
        // Deep copy so the catalog master is never changed; only id, world, position and
        // interaction are overridden.
        JsonObject def = master.deepCopy();
        def.addProperty("id", cloneId);
        def.addProperty("world", "foxdeathmod:quartier2");
        def.addProperty("dimension", "foxdeathmod:quartier2");
        JsonObject pos = new JsonObject();
        pos.addProperty("x", mx); pos.addProperty("y", my); pos.addProperty("z", s[2]);
        pos.addProperty("yaw", myaw);
        def.add("position", pos);
        JsonObject inter = new JsonObject();
        inter.addProperty("bubble", "Lance ton sort sur le mannequin !");
        // Empty dialogue and greeting leave the clone with only its bubble text.
        inter.addProperty("dialogue", ""); // pas de dialogue
        inter.addProperty("greeting", "");
        inter.addProperty("bubbleRadius", 8);
        def.add("interaction", inter);
        // The clone goes straight into the live registry and is never written to the catalog or
        // the web store.
        NpcRegistry.upsert(def.toString());

        SESSIONS.put(p.getUUID(), prev != null
                ? new Session(cloneId, idx, prev.dim, prev.x, prev.y, prev.z, prev.yaw, prev.pitch)
                : new Session(cloneId, idx, p.level().dimension(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        // The player lands 9.5 blocks toward +z from the station, facing yaw 180 with a slight
        // downward pitch.
        p.teleportTo(lv, s[0], s[1], s[2] + 9.5, 180f, 8f);
        p.displayClientMessage(Component.literal(
                "Ton maître t'attend dans la cour du château : lance ton sort trois fois près du mannequin.")
                .withStyle(st2 -> st2.withColor(0xF5BF7A)), true);
        return true;
    }

    /**
     * Safe to call with no active session. back=true returns the player to the saved pose, but
     * only if that dimension is still loaded.
     */
    public static void stop(ServerPlayer p, boolean back) {
        Session s = SESSIONS.remove(p.getUUID());
        if (s == null) return;
        NpcRegistry.remove(s.cloneId);
        if (back) {
            ServerLevel to = p.server.getLevel(s.dim);
            if (to != null) p.teleportTo(to, s.x, s.y, s.z, s.yaw, s.pitch);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logout drops the clone and frees the station without teleporting.
        if (e.getEntity() instanceof ServerPlayer p) stop(p, false);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Both subcommands need permission level 2 and target a named player; the training
        // command's result is 1 on success and 0 when start refused.
        e.getDispatcher().register(Commands.literal("maitre")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("entrainement")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("pnj", StringArgumentType.word())
                                        .executes(c -> start(EntityArgument.getPlayer(c, "joueur"),
                                                StringArgumentType.getString(c, "pnj")) ? 1 : 0))))
                .then(Commands.literal("retour")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> {
                                    stop(EntityArgument.getPlayer(c, "joueur"), true);
                                    return 1;
                                }))));
    }
}
