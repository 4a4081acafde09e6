/*
 * Keeps each player's carried coin balance in memory, keyed by UUID, with a JSON copy in the world
 * folder and, when the API is enabled, a remote copy. `add`, `take` and `reset` change the map
 * through `changed`, which marks the file out of date, queues the id for upload and sends the new
 * balance to the player if they are online. `save` writes the file and then uploads only the
 * queued ids. It runs every 600 ticks while changes are pending, on `flush`, after `reset` and at
 * server stop. At startup the file is read first, then the API's list replaces it unless the API
 * returns nothing.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.network.PocketSyncPacket;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ============================================================================
 *  POCHE — l'argent porté par chaque joueur
 * ============================================================================
 *
 *  Copie locale dans le dossier du monde ; quand l'API est active, les poches
 *  sont lues au démarrage (GET /pockets) et les soldes modifiés y sont
 *  renvoyés à chaque sauvegarde (PUT /pockets).
 */
public final class SurviePocket {

    // Pièces lâchées par les mobs : désactivé.
    static final boolean MOB_COINS = false;

    private SurviePocket() {}

    private static final Gson GSON = new Gson();
    /**
     * Sound id foxdeathmod:ui.money, with variable range, played to one player at a time by
     * `sound`.
     */
    private static final SoundEvent MONEY =
            SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ui.money"));
    private static final String FILE = "elvania_pockets.json";

    /**
     * Reassigned whole on load, so no reference to it should be kept. A UUID with no entry reads
     * as a balance of 0.
     */
    private static Map<UUID, Long> pockets = new HashMap<>();
    private static MinecraftServer server;
    /**
     * True when the in-memory balances differ from the file; cleared only by a successful `save`.
     */
    private static boolean dirty;
    /**
     * UUIDs whose balance has not yet been sent to the API; emptied by `pushChanged` and filled
     * again by `changed`.
     */
    private static final Set<UUID> changedIds = new HashSet<>();
    /**
     * Counts only ticks spent while `dirty` is set, because `onServerTick` checks `dirty` first.
     */
    private static int tick;

    public static long get(UUID id) {
        return pockets.getOrDefault(id, 0L);
    }

    public static void add(UUID id, long amount) {
        // Zero and negative amounts are ignored, so this can never lower a balance.
        if (amount <= 0) return;
        pockets.merge(id, amount, Long::sum);
        changed(id);
    }

    public static boolean take(UUID id, long amount) {
        // Rejects a negative amount or one larger than the balance. For example, a balance of 50
        // and a request of 60 returns false and changes nothing. An amount of 0 succeeds and still
        // counts as a change.
        if (amount < 0 || get(id) < amount) return false;
        pockets.put(id, get(id) - amount);
        changed(id);
        return true;
    }

    /** Tintement de pièces pour un SEUL joueur. */
    public static void sound(ServerPlayer p) {
        p.playNotifySound(MONEY, SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    private static void changed(UUID id) {
        dirty = true;
        changedIds.add(id);
        // Before the server starts, the change is still marked dirty and queued; only the client
        // update is skipped.
        if (server == null) return; // hors serveur : pas d'envoi réseau
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) {
            PacketDistributor.sendToPlayer(p, new PocketSyncPacket(get(id)));
        }
    }

    public static void onServerStarted(ServerStartedEvent e) {
        server = e.getServer();
        try {
            Path f = file();
            if (Files.exists(f)) {
                // The file maps UUID strings to numbers. A read or parse error is logged and
                // leaves the current map in place.
                Map<UUID, Long> m = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8),
                        new TypeToken<Map<UUID, Long>>() {}.getType());
                // A null result leaves the map untouched; otherwise the map is copied into a fresh
                // HashMap so it can be changed.
                if (m != null) pockets = new HashMap<>(m);
            }
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Poche] lecture de {} impossible", FILE, ex);
        }
        // With the API disabled, the local file is the only source.
        if (!SurvieApi.enabled()) return;
        var r = SurvieApi.getNow("/pockets");
        if (r.ok() && r.body() != null) {
            JsonArray arr = r.body().getAsJsonArray();
            // API vide mais copie locale remplie : on republie la copie locale
            // plutôt que d'effacer les poches.
            if (arr.isEmpty() && !pockets.isEmpty()) {
                // Queues every local id so that `pushChanged` uploads the whole local copy to the
                // empty remote side.
                changedIds.addAll(pockets.keySet());
                pushChanged();
                return;
            }
            // A non-empty API answer replaces the local map, and ids held only locally are
            // dropped. `dirty` is not set, so the file is rewritten only after a later change.
            pockets = new HashMap<>();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                pockets.put(UUID.fromString(o.get("uuid").getAsString()), o.get("amount").getAsLong());
            }
        } else {
            LogUtils.getLogger().warn("[Poche] API injoignable au démarrage : copie locale utilisée");
        }
    }

    /** Remet à zéro et renvoie le montant d'avant. */
    public static long reset(UUID id) {
        // The player's entry stays in the map with 0 rather than being removed. The change is
        // saved and pushed at once instead of waiting for the tick timer.
        long before = get(id);
        pockets.put(id, 0L);
        changed(id);
        save();
        return before;
    }

    /** Envoie à l'API les soldes des seuls joueurs modifiés. */
    private static void pushChanged() {
        // The ids are cleared before the write, so any change made after this point starts a new
        // batch.
        if (!SurvieApi.enabled() || changedIds.isEmpty()) return;
        List<Object> list = new ArrayList<>();
        for (UUID id : changedIds) {
            // Reads the current balance at push time, so several changes to one player produce a
            // single entry with the latest value.
            list.add(SurvieApi.obj("uuid", id.toString(), "amount", get(id)));
        }
        changedIds.clear();
        SurvieApi.write("PUT", "/pockets", SurvieApi.obj("pockets", list));
    }

    public static void onServerStopping(ServerStoppingEvent e) {
        // The API is stopped last, after every flush and save that may send data to it.
        SurvieQuests.flush();
        save();
        SurvieJobs.flush();
        SurvieApi.stop();
        pockets = new HashMap<>();
        dirty = false;
        changedIds.clear();
        tick = 0;
    }

    public static void onServerTick(ServerTickEvent.Post e) {
        // 600 ticks at 20 ticks per second is 30 seconds. Because the counter only moves while
        // `dirty` is true, the first save comes 600 dirty ticks after a change.
        if (dirty && (++tick % 600) == 0) save(); // 30 s
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Sends the stored balance on every login so the client display matches the server,
            // since `changed` only reaches players who are online.
            PacketDistributor.sendToPlayer(p, new PocketSyncPacket(get(p.getUUID())));
        }
    }

    /** La poche ne perd rien à la mort. */
    public static void onDeath(LivingDeathEvent e) {
    }

    // ---- Commandes ----

    public static void registerCommands(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // /argent : votre solde en poche.
        d.register(Commands.literal("argent").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            p.sendSystemMessage(Component.literal("En poche : " + get(p.getUUID()) + " pièces")
                    .withStyle(ChatFormatting.GOLD));
            return 1;
        }));
        // /pay <joueur> <montant> : virement entre joueurs.
        d.register(Commands.literal("pay")
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("montant", LongArgumentType.longArg(1))
                                .executes(c -> {
                                    ServerPlayer from = c.getSource().getPlayerOrException();
                                    ServerPlayer to = EntityArgument.getPlayer(c, "joueur");
                                    long amount = LongArgumentType.getLong(c, "montant");
                                    // Paying yourself does nothing and returns 0, with no message.
                                    if (to == from) return 0;
                                    // The payer is charged first, so a failed charge leaves the
                                    // recipient untouched. For example, a payer with 100 who sends
                                    // 30 drops to 70 and the recipient gains 30.
                                    if (!take(from.getUUID(), amount)) {
                                        from.displayClientMessage(Component.literal(
                                                "Vous n'avez pas assez en poche.").withStyle(ChatFormatting.RED),
                                                true);
                                        return 0;
                                    }
                                    add(to.getUUID(), amount);
                                    sound(from);
                                    sound(to);
                                    from.displayClientMessage(Component.literal("Vous avez donné " + amount
                                            + " pièces à " + to.getGameProfile().getName() + ".")
                                            .withStyle(ChatFormatting.GREEN), true);
                                    to.displayClientMessage(Component.literal(from.getGameProfile().getName()
                                            + " vous a donné " + amount + " pièces.")
                                            .withStyle(ChatFormatting.GREEN), true);
                                    return 1;
                                }))));
        // /eco give|take <joueur> <montant> : admin.
        d.register(Commands.literal("eco").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("give").then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("montant", LongArgumentType.longArg(1)).executes(c -> {
                            ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
                            add(p.getUUID(), LongArgumentType.getLong(c, "montant"));
                            c.getSource().sendSuccess(() -> Component.literal(
                                    p.getGameProfile().getName() + " : " + get(p.getUUID()) + " pièces"), false);
                            return 1;
                        }))))
                .then(Commands.literal("take").then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("montant", LongArgumentType.longArg(1)).executes(c -> {
                            ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
                            // Clamps the amount to the balance so `take` cannot fail. For example,
                            // a balance of 20 and a request of 50 removes 20 and leaves 0.
                            long amount = Math.min(get(p.getUUID()), LongArgumentType.getLong(c, "montant"));
                            take(p.getUUID(), amount);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    p.getGameProfile().getName() + " : " + get(p.getUUID()) + " pièces"), false);
                            return 1;
                        })))));
    }

    // ---- Persistance ----

    private static Path file() {
        // Needs `server`, so it only works after `onServerStarted` has run.
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE);
    }

    /**
     * Lets other code force a save without writing an unchanged file.
     */
    public static void flush() {
        if (dirty) save();
    }

    private static void save() {
        if (server == null) return;
        try {
            // Writes to a sibling temp file and then moves it over the real one, so the real file
            // is only replaced by complete JSON.
            Path tmp = file().resolveSibling(FILE + ".tmp");
            Files.writeString(tmp, GSON.toJson(pockets), StandardCharsets.UTF_8);
            Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING);
            // Set only after the move succeeds. On a write error, `dirty` and the queued ids
            // remain, and the next save tries again.
            dirty = false;
            pushChanged();
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Poche] écriture de {} impossible", FILE, ex);
        }
    }
}
