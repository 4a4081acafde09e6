/*
 * Keeps friendships, friend requests, teams of up to five players and short-lived team invitations
 * for a NeoForge server, and exposes them through chat commands, a client panel fed by packets,
 * and bridge listeners. Every action reaches handle or a helper on the server thread. The helper
 * changes the shared static Data, writes it with save, sends the change to SurvieApi and calls
 * push, so each affected online player gets a fresh SocialSyncPacket. onServerStarted must run
 * first: it sets server, which nearly every method uses, and load fills data from the JSON file
 * and, when the API answers, from the API state. Invites live only in memory and are swept on
 * ticks, and the tick handler also sends teammates' health and position to everyone online.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.network.OpenSocialScreenPacket;
import com.dornetor.mod.network.PartyStatsPacket;
import com.dornetor.mod.network.SocialSyncPacket;
import com.dornetor.mod.network.TeamChatPacket;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Social : amis, équipes, invitations (expirent après 5 min), chat d'équipe.
 *
 * /amis → panneau Amis · /equipe → panneau Équipe · dégâts alliés désactivés · /tc message.
 *
 * Si l'API est activée et joignable au démarrage, elle fait foi ; sinon les amis/équipes
 * sont pilotés par la copie locale (elvania_social.json). Les invitations restent en mémoire.
 */
public final class SurvieSocial {
    /**
     * Resolved against the world root by file(); save writes a sibling with a ".tmp" suffix first
     * and then moves it over this name.
     */
    private static final String FILE = "elvania_social.json";
    /** Durée de validité d'une invitation d'équipe. */
    private static final long INVITE_TTL_MS = 5 * 60 * 1000L;
    /**
     * Checked both when inviting and again when accepting, since other players may join between
     * the invite and its acceptance.
     */
    private static final int MAX_MEMBERS = 5;

    /**
     * Gson fills Data and Team by field name, so renaming one of their fields stops existing files
     * from restoring that value.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Whole persisted state, serialised as one object; loadFile replaces the static reference
     * wholesale, so a reference kept elsewhere would go stale.
     */
    private static final class Data {
        /**
         * Counter for locally assigned team ids; finishCreate and load keep it above every known
         * id, so local ids do not collide with API ones.
         */
        int nextTeamId = 1;
        /**
         * Keyed by Team.id; insertion order keeps teamOf's scan and the saved file order stable.
         */
        Map<Integer, Team> teams = new LinkedHashMap<>();
        /**
         * Friendship is stored in both directions; every add or remove path touches both players'
         * sets.
         */
        Map<UUID, Set<UUID>> friends = new HashMap<>();      // amis (copie locale)
        /**
         * Only the receiver's set holds a pending request, which is why friendAdd looks in the
         * requester's own set to detect a crossing request.
         */
        Map<UUID, Set<UUID>> requests = new HashMap<>();     // demandes reçues : to → set(from)
        /**
         * Fallback for nameOf and findByName when a player is offline; refreshed on login and from
         * the API's /players list.
         */
        Map<UUID, String> names = new HashMap<>();           // dernier nom connu (hors-ligne)
    }

    /**
     * members includes the owner. teamOf returns the first team whose list holds a player, and
     * create, invite and accept all refuse a player who already has a team.
     */
    private static final class Team {
        int id;
        String name;
        UUID owner;
        List<UUID> members = new ArrayList<>();
    }

    /**
     * expires is an absolute wall-clock time in milliseconds, compared against the clock by the
     * tick sweep.
     */
    private record Invite(int teamId, UUID from, long expires) {}

    /**
     * Not final because loadFile replaces it with the deserialised object.
     */
    private static Data data = new Data();
    /**
     * Keyed by invitee, so a newer invite replaces any earlier one; never saved, and cleared on
     * logout.
     */
    private static final Map<UUID, Invite> invites = new HashMap<>();
    /**
     * Null until onServerStarted; onLogout and onServerTick check it, but most helpers use it
     * directly.
     */
    private static MinecraftServer server;
    /**
     * Counts server ticks so the tick handler only does its work every 20th tick.
     */
    private static int tick;

    /**
     * Order matters: the API client starts before load queries it, and the bridge listeners are
     * installed only after data has been loaded.
     */
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent e) {
        server = e.getServer();
        SurvieApi.start(server);
        load();
        // server.execute queues each bridge callback on the server thread, the thread that
        // commands and events use, so all access to the static maps stays on one thread.
        com.dornetor.mod.bridge.ServerBridge.setSocialActionListener(
                (id, action, target, name) -> server.execute(() -> handle(id, action, target, name)));
        com.dornetor.mod.bridge.ServerBridge.setTeamChatSubmitListener(
                (id, msg) -> server.execute(() -> teamChat(id, msg)));
        // (Re)crée les groupes vocaux des équipes existantes
        for (Team t : data.teams.values()) {
            // Voice groups are keyed by team id, the same id later used to assign, unassign and
            // remove them.
            com.dornetor.mod.bridge.ServerBridge.voiceEnsureGroup(t.id, t.name, "normal");
        }
    }

    /**
     * Registers /equipe with its subcommands, /amis and /friends for the friends tab, and /tc for
     * team chat; most of them route into the same handle the panel uses.
     */
    public static void registerCommands(net.neoforged.neoforge.event.RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // A bare /equipe opens the panel on tab 1 (team), while /amis opens tab 0 (friends).
        d.register(Commands.literal("equipe")
                .executes(c -> open(c.getSource().getPlayerOrException(), 1))
                .then(Commands.literal("creer")
                        .executes(c -> act(c.getSource(), "team_create", null))
                        .then(Commands.argument("nom", StringArgumentType.greedyString())
                                .executes(c -> {
                                    // The greedy argument takes the rest of the line, so names may
                                    // contain spaces; teamCreate trims the name and cuts it to 32
                                    // characters.
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    handle(p.getUUID(), "team_create", nobody(),
                                            StringArgumentType.getString(c, "nom"));
                                    return 1;
                                })))
                .then(Commands.literal("inviter")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> act(c.getSource(), "team_invite",
                                        EntityArgument.getPlayer(c, "joueur")))))
                // Demander à rejoindre l'équipe d'un joueur → prévient son chef
                .then(Commands.literal("rejoindre")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> {
                                    // Goes straight to askToJoin, because handle has no action for
                                    // join requests.
                                    askToJoin(c.getSource().getPlayerOrException(),
                                            EntityArgument.getPlayer(c, "joueur"));
                                    return 1;
                                })))
                .then(Commands.literal("accepter").executes(c -> act(c.getSource(), "team_accept", null)))
                .then(Commands.literal("refuser").executes(c -> act(c.getSource(), "team_decline", null)))
                .then(Commands.literal("quitter").executes(c -> act(c.getSource(), "team_leave", null))));
        // The same command node is registered under both names.
        for (String alias : List.of("amis", "friends")) {
            d.register(Commands.literal(alias)
                    .executes(c -> open(c.getSource().getPlayerOrException(), 0)));
        }
        // /tc without a message has no executes, so brigadier reports the command as incomplete.
        d.register(Commands.literal("tc")
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(c -> {
                            teamChat(c.getSource().getPlayerOrException().getUUID(),
                                    StringArgumentType.getString(c, "message"));
                            return 1;
                        })));
    }

    private static UUID nobody() { return new UUID(0, 0); }

    /**
     * Adapts a command context to handle: the target's UUID and profile name become handle's
     * target and name, and commands without a target pass nobody() and an empty name.
     */
    private static int act(CommandSourceStack src, String action, ServerPlayer target)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        handle(p.getUUID(), action, target == null ? nobody() : target.getUUID(),
                target == null ? "" : target.getGameProfile().getName());
        return 1;
    }

    /** /equipe rejoindre : envoie une demande au chef de l'équipe du joueur visé. */
    private static void askToJoin(ServerPlayer p, ServerPlayer other) {
        // Checks run in order: the target has a team, the caller has none, an invite already
        // covers that team, then the owner is online; each failure reports through done, which
        // also refreshes the caller's panel.
        Team t = teamOf(other.getUUID());
        if (t == null) {
            done(p, false, null, other.getGameProfile().getName() + " n'a pas d'équipe.");
            return;
        }
        if (teamOf(p.getUUID()) != null) {
            done(p, false, null, "Quittez d'abord votre équipe actuelle.");
            return;
        }
        // Une invitation déjà reçue pour cette équipe = "rejoindre" revient à l'accepter directement
        Invite inv = invites.get(p.getUUID());
        // Example: the owner of team 3 already invited p, and p then uses /equipe rejoindre on a
        // member of team 3; the invite is consumed by teamAccept instead of pinging the owner.
        if (inv != null && inv.teamId == t.id) {
            teamAccept(p);
            return;
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(t.owner);
        if (owner == null) {
            done(p, false, null, "Le chef de « " + t.name + " » n'est pas connecté.");
            return;
        }
        // The owner gets a clickable line that runs /equipe inviter with the requester's name, so
        // granting a join request is an ordinary invite that the requester must still accept.
        owner.sendSystemMessage(clickable(
                p.getGameProfile().getName() + " demande à rejoindre « " + t.name + " » — ",
                "/equipe inviter " + p.getGameProfile().getName(), "[accepter]"));
        done(p, true, "Demande envoyée au chef de « " + t.name + " ».", null);
    }

    /**
     * Records the current name, reports presence to the API, reattaches the player to their team's
     * voice group, and refreshes the panels of friends and teammates so they see the player
     * online.
     */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // put returns the previous name, which is null on first login; equals treats that as a
        // change, so a save follows.
        String old = data.names.put(p.getUUID(), p.getGameProfile().getName());
        if (!p.getGameProfile().getName().equals(old)) save();
        SurvieApi.write("POST", "/players/seen", SurvieApi.obj(
                "uuid", p.getUUID().toString(), "username", p.getGameProfile().getName(), "online", true));
        Team t = teamOf(p.getUUID());
        if (t != null) {
            com.dornetor.mod.bridge.ServerBridge.voiceEnsureGroup(t.id, t.name, "normal");
            com.dornetor.mod.bridge.ServerBridge.voiceAssignPlayer(p.getUUID(), t.id);
        }
        pushAround(p.getUUID());
        // Set.of() as default avoids inserting an empty entry for players with no requests.
        int pending = data.requests.getOrDefault(p.getUUID(), Set.of()).size();
        if (pending > 0) {
            p.sendSystemMessage(clickable(pending + " demande(s) d'ami en attente — ", "/amis", "[ouvrir]"));
        }
    }

    /**
     * Drops any pending invite so it cannot be accepted after reconnecting; nameOf falls back to
     * the stored name if the player is no longer listed.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().getUUID();
        invites.remove(id);
        SurvieApi.write("POST", "/players/seen", SurvieApi.obj(
                "uuid", id.toString(), "username", nameOf(id), "online", false));
        com.dornetor.mod.bridge.ServerBridge.voiceUnassignPlayer(id);
        // The null check covers a logout that arrives before onServerStarted has set server.
        if (server != null) server.execute(() -> pushAround(id));
    }

    /** Dégâts alliés désactivés : un coéquipier ne peut pas te blesser. */
    public static void onDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;
        // getSource().getEntity() is the entity credited with the damage, so a teammate's arrow is
        // blocked as well as a melee hit; self-inflicted damage passes.
        if (!(e.getSource().getEntity() instanceof ServerPlayer attacker) || victim == attacker) return;
        Team t = teamOf(victim.getUUID());
        // Testing the victim's team for the attacker works in both directions and covers the
        // owner, who is a member too.
        if (t != null && t.members.contains(attacker.getUUID())) e.setCanceled(true);
    }

    public static void onServerTick(ServerTickEvent.Post e) {
        // ++tick runs before the modulo, so the work runs on ticks 20, 40, and so on, about once a
        // second at 20 ticks per second.
        if (server == null || ++tick % 20 != 0) return;
        // Expired invites only disappear here, so an invite stays usable until the next sweep
        // after its expiry.
        invites.values().removeIf(i -> i.expires < System.currentTimeMillis());
        // Diffusion des stats de groupe à tous les joueurs en ligne
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Team t = teamOf(p.getUUID());
            // Players without a team still receive a packet each second, carrying an empty list.
            List<PartyStatsPacket.Member> members = new ArrayList<>();
            if (t != null) {
                for (UUID m : t.members) {
                    // Offline members are skipped, so the list holds only online teammates, the
                    // receiver included.
                    ServerPlayer o = server.getPlayerList().getPlayer(m);
                    if (o == null) continue;
                    members.add(new PartyStatsPacket.Member(o.getUUID(), o.getGameProfile().getName(),
                            o.getHealth(), o.getMaxHealth(), 0.0, 0.0, "",
                            o.getX(), o.getY(), o.getZ(), o.getYRot()));
                }
            }
            PacketDistributor.sendToPlayer(p, new PartyStatsPacket(members));
        }
    }

    // ── Actions (depuis le panneau) ──────────────────────────────────────────

    private static void handle(UUID playerId, String action, UUID target, String name) {
        // Actions from a player who is no longer online are dropped; unknown action strings fall
        // through to the empty default.
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p == null) return;
        switch (action) {
            case "friend_add" -> friendAdd(p, name);
            case "friend_accept" -> friendAccept(p, target);
            case "friend_decline" -> {
                // getOrDefault with a fresh set means a missing entry is not created; removing
                // from that throwaway set does nothing.
                data.requests.getOrDefault(p.getUUID(), new HashSet<>()).remove(target);
                save();
                // The API is told to delete the pair in every case, even when no local request
                // existed.
                apiUnfriend(p.getUUID(), target);
                done(p, true, "Demande refusée.", null);
            }
            case "friend_remove" -> {
                // ok is true only if target was in the caller's friend set; the reverse side is
                // cleaned either way.
                boolean ok = data.friends.getOrDefault(p.getUUID(), new HashSet<>()).remove(target);
                data.friends.getOrDefault(target, new HashSet<>()).remove(p.getUUID());
                save();
                apiUnfriend(p.getUUID(), target);
                done(p, ok, nameOf(target) + " n'est plus dans vos amis.", "Impossible de retirer cet ami.");
                // Refreshes the removed friend's panel; done has already refreshed the caller's.
                push(target);
            }
            case "team_create" -> teamCreate(p, name);
            case "team_invite" -> teamInvite(p, target);
            case "team_kick" -> teamKick(p, target);
            case "team_leave" -> teamLeave(p);
            case "team_accept" -> teamAccept(p);
            case "team_decline" -> {
                Invite inv = invites.remove(p.getUUID());
                done(p, true, "Invitation refusée.", null);
                if (inv != null) msg(inv.from, p.getGameProfile().getName() + " a refusé l'invitation.", false);
            }
            case "refresh" -> push(p.getUUID());
            default -> {}
        }
    }

    /**
     * Resolves the name to a UUID, refuses the player themself and existing friends, and turns a
     * crossing request into an acceptance. Otherwise it records a request in the target's set,
     * notifies the target if online and refreshes both panels.
     */
    private static void friendAdd(ServerPlayer p, String targetName) {
        if (targetName == null || targetName.isBlank()) return;
        // findByName tries online players first, then any stored name case-insensitively, so
        // players who logged in at least once can be asked while offline.
        UUID target = findByName(targetName.trim());
        if (target == null) {
            done(p, false, null, "Aucun joueur nommé " + targetName + ".");
            return;
        }
        if (target.equals(p.getUUID())) {
            done(p, false, null, "Vous ne pouvez pas vous ajouter vous-même.");
            return;
        }
        if (friendsOf(p.getUUID()).contains(target)) {
            done(p, false, null, nameOf(target) + " est déjà dans vos amis.");
            return;
        }
        // S'il vous a déjà envoyé une demande → acceptation directe
        if (data.requests.getOrDefault(p.getUUID(), Set.of()).contains(target)) {
            friendAccept(p, target);
            return;
        }
        // Repeated requests are harmless because the target's set ignores duplicates.
        data.requests.computeIfAbsent(target, k -> new HashSet<>()).add(p.getUUID());
        save();
        apiFriend(p.getUUID(), target, "pending");
        done(p, true, "Demande envoyée à " + nameOf(target) + ".", null);
        ServerPlayer o = server.getPlayerList().getPlayer(target);
        if (o != null) {
            o.sendSystemMessage(clickable(p.getGameProfile().getName() + " veut être votre ami — ", "/amis", "[voir]"));
        }
        push(target);
    }

    /**
     * ok is true only if the request still exists, so a stale panel button or a double click ends
     * in the failure message instead of a friendship.
     */
    private static void friendAccept(ServerPlayer p, UUID from) {
        boolean ok = data.requests.getOrDefault(p.getUUID(), new HashSet<>()).remove(from);
        if (ok) {
            friendsOf(p.getUUID()).add(from);
            friendsOf(from).add(p.getUUID());
            // Also clears any request in the opposite direction, so neither panel still lists a
            // pending request between the two.
            data.requests.getOrDefault(from, new HashSet<>()).remove(p.getUUID());
            save();
            apiFriend(from, p.getUUID(), "accepted");
            msg(from, p.getGameProfile().getName() + " a accepté votre demande d'ami.", true);
        }
        done(p, ok, "Vous êtes maintenant amis avec " + nameOf(from) + ".", "Cette demande n'existe plus.");
        push(from);
    }

    /**
     * Players waiting for the API's team id; a second create from the same player while the call
     * is in flight is ignored without a message.
     */
    private static final Set<UUID> creating = new HashSet<>();

    /**
     * Without the API, the local counter supplies the id at once; with it, the id comes from the
     * response and finishCreate runs later on the server thread.
     */
    private static void teamCreate(ServerPlayer p, String wanted) {
        if (teamOf(p.getUUID()) != null) {
            done(p, false, null, "Vous avez déjà une équipe.");
            return;
        }
        String name = (wanted == null || wanted.isBlank())
                ? "Équipe de " + p.getGameProfile().getName() : wanted.trim();
        // Example: a 40-character name keeps only its first 32 characters.
        if (name.length() > 32) name = name.substring(0, 32);
        // Effectively final copy so the lambda below can capture it.
        final String teamName = name;
        if (!SurvieApi.enabled()) {
            finishCreate(p, data.nextTeamId++, teamName);
            return;
        }
        UUID id = p.getUUID();
        if (!creating.add(id)) return; // anti double-clic / spam
        SurvieApi.call("POST", "/social/teams",
                SurvieApi.obj("name", teamName, "owner", id.toString()))
                .thenAccept(r -> server.execute(() -> {
                    creating.remove(id);
                    ServerPlayer pl = server.getPlayerList().getPlayer(id);
                    if (pl == null) return;
                    if (!r.ok() || r.body() == null || !r.body().isJsonObject()) {
                        done(pl, false, null, "Impossible de créer l'équipe pour le moment, réessayez.");
                        return;
                    }
                    // Checked again because the player may have joined a team while the request
                    // was pending.
                    if (teamOf(id) != null) return; // déjà dans une équipe entre-temps
                    finishCreate(pl, r.body().getAsJsonObject().get("id").getAsInt(), teamName);
                }));
    }

    /**
     * Shared end of both creation paths. Raising nextTeamId to teamId + 1 keeps later local ids
     * clear of API-assigned ones: an API id of 7 moves the counter from 3 to 8.
     */
    private static void finishCreate(ServerPlayer p, int teamId, String teamName) {
        Team t = new Team();
        t.id = teamId;
        data.nextTeamId = Math.max(data.nextTeamId, teamId + 1);
        t.name = teamName;
        t.owner = p.getUUID();
        t.members.add(p.getUUID());
        data.teams.put(t.id, t);
        save();
        DiscordBridge.teamsChanged();
        com.dornetor.mod.bridge.ServerBridge.voiceEnsureGroup(t.id, t.name, "normal");
        com.dornetor.mod.bridge.ServerBridge.voiceAssignPlayer(p.getUUID(), t.id);
        done(p, true, "Équipe « " + t.name + " » créée — invitez vos amis !", null);
    }

    /**
     * Only the owner can invite, and the target must be online, without a team, and the team below
     * MAX_MEMBERS. The new invite replaces any earlier one the target held, from any team.
     */
    private static void teamInvite(ServerPlayer p, UUID target) {
        Team t = teamOf(p.getUUID());
        if (t == null || !t.owner.equals(p.getUUID())) {
            done(p, false, null, "Seul le chef d'équipe peut inviter.");
            return;
        }
        ServerPlayer o = server.getPlayerList().getPlayer(target);
        if (o == null) {
            done(p, false, null, nameOf(target) + " n'est pas connecté.");
            return;
        }
        if (teamOf(target) != null) {
            done(p, false, null, o.getGameProfile().getName() + " a déjà une équipe.");
            return;
        }
        if (t.members.size() >= MAX_MEMBERS) {
            done(p, false, null, "Équipe complète (" + MAX_MEMBERS + " joueurs).");
            return;
        }
        // The TTL is added to the current clock, so an invite sent at time T is swept at the first
        // tick after T + 300000 ms.
        invites.put(target, new Invite(t.id, p.getUUID(), System.currentTimeMillis() + INVITE_TTL_MS));
        done(p, true, "Invitation envoyée à " + o.getGameProfile().getName() + ".", null);
        o.sendSystemMessage(clickable(p.getGameProfile().getName() + " vous invite dans « " + t.name + " » — ",
                "/equipe accepter", "[rejoindre]"));
        push(target);
    }

    /**
     * The invite is removed before validation, so a failed accept discards it too. The team is
     * looked up again because it may have been dissolved, and its size is rechecked because others
     * may have joined.
     */
    private static void teamAccept(ServerPlayer p) {
        Invite inv = invites.remove(p.getUUID());
        Team t = inv == null ? null : data.teams.get(inv.teamId);
        if (t == null || teamOf(p.getUUID()) != null || t.members.size() >= MAX_MEMBERS) {
            done(p, false, null, "Cette invitation n'est plus valable.");
            return;
        }
        // Local state and the file come first, then the API, external hooks and voice, then
        // messages and finally the panels of all members, the newcomer included.
        t.members.add(p.getUUID());
        save();
        SurvieApi.write("PUT", "/social/teams/" + t.id + "/members/" + p.getUUID(),
                SurvieApi.obj("role", "member"));
        DiscordBridge.teamsChanged();
        com.dornetor.mod.bridge.ServerBridge.voiceAssignPlayer(p.getUUID(), t.id);
        done(p, true, "Vous avez rejoint l'équipe !", null);
        // The newcomer is left out of the broadcast because done already told them.
        teamBroadcast(t, p.getGameProfile().getName() + " a rejoint l'équipe.", p.getUUID());
        pushTeam(t);
    }

    /**
     * Fails when the caller is not the owner, targets themself, or the target is not a member;
     * remove comes last in the condition, so the list changes only once the other checks pass.
     */
    private static void teamKick(ServerPlayer p, UUID target) {
        Team t = teamOf(p.getUUID());
        if (t == null || !t.owner.equals(p.getUUID()) || target.equals(p.getUUID())
                || !t.members.remove(target)) {
            done(p, false, null, "Impossible d'exclure ce membre.");
            return;
        }
        save();
        SurvieApi.write("DELETE", "/social/teams/" + t.id + "/members/" + target, null);
        DiscordBridge.teamsChanged();
        com.dornetor.mod.bridge.ServerBridge.voiceUnassignPlayer(target);
        done(p, true, nameOf(target) + " a été exclu de l'équipe.", null);
        msg(target, "Vous avez été exclu de l'équipe « " + t.name + " ».", false);
        push(target);
        pushTeam(t);
    }

    /**
     * An owner leaving dissolves the team for everyone, while a plain member only removes
     * themself.
     */
    private static void teamLeave(ServerPlayer p) {
        Team t = teamOf(p.getUUID());
        if (t == null) {
            done(p, false, null, "Vous n'avez pas d'équipe.");
            return;
        }
        if (t.owner.equals(p.getUUID())) {
            // Removing the team also voids every outstanding invite to it, so none can be accepted
            // later.
            data.teams.remove(t.id);
            invites.values().removeIf(i -> i.teamId == t.id);
            save();
            SurvieApi.write("DELETE", "/social/teams/" + t.id, null);
            DiscordBridge.teamsChanged();
            for (UUID m : t.members) com.dornetor.mod.bridge.ServerBridge.voiceUnassignPlayer(m);
            com.dornetor.mod.bridge.ServerBridge.voiceRemoveGroup(t.id);
            // t still holds its members after leaving the map, and the broadcast and pushes below
            // rely on that; the pushes skip the owner because done refreshes them.
            teamBroadcast(t, "L'équipe « " + t.name + " » a été dissoute.", p.getUUID());
            done(p, true, "Équipe dissoute.", null);
            for (UUID m : t.members) if (!m.equals(p.getUUID())) push(m);
        } else {
            t.members.remove(p.getUUID());
            save();
            SurvieApi.write("DELETE", "/social/teams/" + t.id + "/members/" + p.getUUID(), null);
            DiscordBridge.teamsChanged();
            com.dornetor.mod.bridge.ServerBridge.voiceUnassignPlayer(p.getUUID());
            done(p, true, "Vous avez quitté l'équipe.", null);
            // except is null because the leaver is already out of t.members.
            teamBroadcast(t, p.getGameProfile().getName() + " a quitté l'équipe.", null);
            pushTeam(t);
        }
    }

    /**
     * The message goes as a TeamChatPacket to online members only, the sender included; nothing is
     * stored for offline members.
     */
    private static void teamChat(UUID playerId, String message) {
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p == null || message == null || message.isBlank()) return;
        Team t = teamOf(playerId);
        if (t == null) {
            msg(playerId, "Vous n'avez pas d'équipe — /equipe pour en créer une.", false);
            return;
        }
        TeamChatPacket packet = new TeamChatPacket(p.getGameProfile().getName(), message.trim());
        for (UUID m : t.members) {
            ServerPlayer o = server.getPlayerList().getPlayer(m);
            if (o != null) PacketDistributor.sendToPlayer(o, packet);
        }
    }

    // ── Panneau ──────────────────────────────────────────────────────────────

    private static int open(ServerPlayer p, int tab) {
        // Syncs first so the screen opens with current data.
        push(p.getUUID());
        PacketDistributor.sendToPlayer(p, new OpenSocialScreenPacket(tab));
        return 1;
    }

    /**
     * Builds the whole panel state for one online player: friends, incoming requests, the team
     * roster with roles, the name of a pending inviter, and online players they could add. Offline
     * ids return at once.
     */
    private static void push(UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null) return;
        List<SocialSyncPacket.Entry> friends = new ArrayList<>();
        for (UUID f : friendsOf(id)) friends.add(entry(f, ""));
        List<SocialSyncPacket.Entry> requests = new ArrayList<>();
        for (UUID r : data.requests.getOrDefault(id, Set.of())) requests.add(entry(r, ""));
        Team t = teamOf(id);
        List<SocialSyncPacket.Entry> members = new ArrayList<>();
        if (t != null) for (UUID m : t.members) {
            // The role is derived from ownership, not stored.
            members.add(entry(m, m.equals(t.owner) ? "owner" : "member"));
        }
        Invite inv = invites.get(id);
        String inviteFrom = "";
        // An invite whose team was dissolved is not shown, even while it is still in the map.
        if (inv != null && data.teams.containsKey(inv.teamId)) inviteFrom = nameOf(inv.from);
        // Candidats à l'ajout : joueurs en ligne qui ne sont ni amis ni auteurs d'une demande reçue
        Set<UUID> known = new HashSet<>(friendsOf(id));
        // Candidates exclude friends, incoming requesters and the player themself; players they
        // have already asked are not excluded.
        known.addAll(data.requests.getOrDefault(id, Set.of()));
        known.add(id);
        List<SocialSyncPacket.Entry> candidates = new ArrayList<>();
        for (ServerPlayer o : server.getPlayerList().getPlayers()) {
            if (!known.contains(o.getUUID())) candidates.add(entry(o.getUUID(), ""));
        }
        PacketDistributor.sendToPlayer(p, new SocialSyncPacket(friends, requests,
                t == null ? 0 : t.id, t == null ? "" : t.name, members, inviteFrom, candidates));
    }

    private static void pushTeam(Team t) {
        for (UUID m : t.members) push(m);
    }

    /**
     * Used on login and logout so everyone whose panel shows this player's online flag gets
     * refreshed; the set removes duplicates when friends are also teammates.
     */
    private static void pushAround(UUID id) {
        Set<UUID> around = new HashSet<>(friendsOf(id));
        Team t = teamOf(id);
        if (t != null) around.addAll(t.members);
        around.add(id);
        for (UUID u : around) push(u);
    }

    /**
     * Shows the chosen message above the hotbar, green or red; a null message shows nothing, but
     * the caller's panel is always sent again.
     */
    private static void done(ServerPlayer p, boolean ok, String success, String failure) {
        String m = ok ? success : failure;
        if (m != null) p.displayClientMessage(Component.literal(m).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        push(p.getUUID());
    }

    private static SocialSyncPacket.Entry entry(UUID id, String role) {
        // The online flag is computed live, at sync time.
        return new SocialSyncPacket.Entry(id, nameOf(id), server.getPlayerList().getPlayer(id) != null, role);
    }

    // ── API publique ─────────────────────────────────────────────────────────

    /** Joueur + membres de son équipe présents (serveur). */
    public static List<ServerPlayer> onlineParty(ServerPlayer p) {
        // A player without a team gets a list holding only themself.
        List<ServerPlayer> out = new ArrayList<>();
        Team t = teamOf(p.getUUID());
        if (t == null) {
            out.add(p);
            return out;
        }
        for (UUID m : t.members) {
            ServerPlayer o = p.server.getPlayerList().getPlayer(m);
            if (o != null) out.add(o);
        }
        // contains prevents adding p twice; p is only missing here if the lookup by UUID did not
        // find them.
        if (!out.contains(p)) out.add(p);
        return out;
    }

    /**
     * False when a has no team; otherwise tests b against a's member list.
     */
    public static boolean sameTeam(UUID a, UUID b) {
        Team t = teamOf(a);
        return t != null && t.members.contains(b);
    }

    /**
     * A linear scan over all teams, run on each player-vs-player damage event and for each player
     * every second, so its cost grows with the team count.
     */
    private static Team teamOf(UUID id) {
        for (Team t : data.teams.values()) if (t.members.contains(id)) return t;
        return null;
    }

    /**
     * Returns a copy, so callers cannot change the stored set.
     */
    public static Set<UUID> friends(UUID id) {
        return new HashSet<>(friendsOf(id));
    }

    public static String name(UUID id) {
        return nameOf(id);
    }

    public static String teamName(UUID id) {
        Team t = teamOf(id);
        return t == null ? null : t.name;
    }

    /**
     * computeIfAbsent creates and keeps an empty set for any id queried, so later add calls write
     * straight into data.friends; such empty entries are also saved.
     */
    private static Set<UUID> friendsOf(UUID id) {
        return data.friends.computeIfAbsent(id, k -> new HashSet<>());
    }

    /**
     * Returns "?" for an id that is neither online nor in the name map.
     */
    private static String nameOf(UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().getName();
        return data.names.getOrDefault(id, "?");
    }

    /**
     * The online lookup uses the server's own name matching; the stored fallback ignores case and
     * returns the first match in HashMap order if several ids share a name.
     */
    private static UUID findByName(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p != null) return p.getUUID();
        for (Map.Entry<UUID, String> e : data.names.entrySet())
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        return null;
    }

    /**
     * Does nothing for offline players; good news shows in green, anything else in yellow.
     */
    private static void msg(UUID id, String text, boolean good) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) p.displayClientMessage(
                Component.literal(text).withStyle(good ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
    }

    private static void teamBroadcast(Team t, String text, UUID except) {
        for (UUID m : t.members) if (!m.equals(except)) msg(m, text, true);
    }

    /**
     * Gold text followed by an underlined yellow link that runs the command as the player who
     * clicks it.
     */
    private static Component clickable(String text, String command, String link) {
        return Component.literal(text).withStyle(ChatFormatting.GOLD).append(Component.literal(link)
                .withStyle(Style.EMPTY.withColor(ChatFormatting.YELLOW).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))));
    }

    /**
     * Needs server, so save and loadFile only work after onServerStarted has set it.
     */
    private static Path file() {
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE);
    }

    // ── Synchronisation API ──────────────────────────────────────────────────

    private static void apiFriend(UUID a, UUID b, String status) {
        // Direction matters: a is the requester and b the receiver, matching how load rebuilds
        // pending rows into requests[b].
        SurvieApi.write("PUT", "/social/friends",
                SurvieApi.obj("a", a.toString(), "b", b.toString(), "status", status));
    }

    private static void apiUnfriend(UUID a, UUID b) {
        // Used both for declined requests and for removed friendships.
        SurvieApi.write("POST", "/social/friends/delete",
                SurvieApi.obj("a", a.toString(), "b", b.toString()));
    }

    /** API = source principale ; repli sur la copie locale si injoignable. */
    private static void load() {
        // The file is always read first, so it serves as the fallback when the API is disabled or
        // unreachable and as the source for a first import.
        loadFile();
        if (!SurvieApi.enabled()) return;
        SurvieApi.Result players = SurvieApi.getNow("/players");
        SurvieApi.Result state = SurvieApi.getNow("/social/state");
        // Both results must succeed, or the state read from the file stays in use unchanged.
        if (!players.ok() || !state.ok()) {
            LogUtils.getLogger().warn("[Social] API injoignable au démarrage : copie locale utilisée");
            return;
        }
        JsonObject st = state.body().getAsJsonObject();
        // Migration initiale : l'API social est vide mais la copie locale ne l'est pas
        boolean apiEmpty = st.getAsJsonArray("friends").isEmpty() && st.getAsJsonArray("teams").isEmpty();
        boolean localHas = !data.teams.isEmpty()
                || data.friends.values().stream().anyMatch(s -> !s.isEmpty())
                || data.requests.values().stream().anyMatch(s -> !s.isEmpty());
        if (apiEmpty && localHas) {
            importToApi();
            players = SurvieApi.getNow("/players");
            state = SurvieApi.getNow("/social/state");
            if (!players.ok() || !state.ok()) return;
            st = state.body().getAsJsonObject();
        }
        // Noms à jour
        for (JsonElement el : players.body().getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            // Names from the API are merged into the local name map rather than replacing it.
            data.names.put(UUID.fromString(o.get("uuid").getAsString()), o.get("username").getAsString());
        }
        // Relations depuis l'API
        data.friends.clear();
        data.requests.clear();
        data.teams.clear();
        for (JsonElement el : st.getAsJsonArray("friends")) {
            JsonObject o = el.getAsJsonObject();
            UUID a = UUID.fromString(o.get("a").getAsString());
            UUID b = UUID.fromString(o.get("b").getAsString());
            // Any status other than "accepted" is treated as pending from a to b and stored in b's
            // incoming set.
            if ("accepted".equals(o.get("status").getAsString())) {
                friendsOf(a).add(b);
                friendsOf(b).add(a);
            } else {
                data.requests.computeIfAbsent(b, k -> new HashSet<>()).add(a);
            }
        }
        for (JsonElement el : st.getAsJsonArray("teams")) {
            JsonObject o = el.getAsJsonObject();
            Team t = new Team();
            t.id = o.get("id").getAsInt();
            t.name = o.get("name").getAsString();
            t.owner = UUID.fromString(o.get("owner").getAsString());
            for (JsonElement m : o.getAsJsonArray("members")) {
                t.members.add(UUID.fromString(m.getAsJsonObject().get("uuid").getAsString()));
            }
            // The owner is put first if the API's member list omits them, keeping the owner a
            // member as teamOf and teamLeave expect.
            if (!t.members.contains(t.owner)) t.members.add(0, t.owner);
            data.teams.put(t.id, t);
            // Example: teams 2 and 9 leave nextTeamId at 10 or higher.
            data.nextTeamId = Math.max(data.nextTeamId, t.id + 1);
        }
        // Rewrites the file so a later start without the API begins from the API's state.
        save(); // copie locale = miroir de l'API
        LogUtils.getLogger().info("[Social] {} équipe(s) chargée(s) depuis l'API", data.teams.size());
    }

    /** Pousse la copie locale existante dans l'API (migration unique). */
    private static void importToApi() {
        // Runs once from load: names go as one batch, then each friendship, each pending request
        // and each team, all through sendNow.
        List<Object> list = new ArrayList<>();
        data.names.forEach((id, n) -> list.add(SurvieApi.obj(
                "uuid", id.toString(), "username", n, "online", false)));
        SurvieApi.sendNow("POST", "/players/seen-batch", SurvieApi.obj("players", list));
        Set<String> done = new HashSet<>();
        data.friends.forEach((a, set) -> set.forEach(b -> {
            // Friendships are stored both ways; the ordered key, smaller UUID first, sends each
            // pair once.
            String k = a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
            if (done.add(k)) SurvieApi.sendNow("PUT", "/social/friends",
                    SurvieApi.obj("a", a.toString(), "b", b.toString(), "status", "accepted"));
        }));
        data.requests.forEach((to, froms) -> froms.forEach(from ->
                SurvieApi.sendNow("PUT", "/social/friends",
                        SurvieApi.obj("a", from.toString(), "b", to.toString(), "status", "pending"))));
        for (Team t : data.teams.values()) {
            SurvieApi.Result r = SurvieApi.sendNow("POST", "/social/teams",
                    SurvieApi.obj("name", t.name, "owner", t.owner.toString()));
            // A team the API rejects is skipped along with its members; the API assigns new ids,
            // which is why load fetches the state again.
            if (!r.ok() || r.body() == null) continue;
            int id = r.body().getAsJsonObject().get("id").getAsInt();
            // The owner is sent with the team creation, so only the other members are added here.
            for (UUID m : t.members) if (!m.equals(t.owner)) {
                SurvieApi.sendNow("PUT", "/social/teams/" + id + "/members/" + m, SurvieApi.obj("role", "member"));
            }
        }
        LogUtils.getLogger().info("[Social] données locales importées dans l'API");
    }

    private static void loadFile() {
        try {
            Path f = file();
            if (Files.exists(f)) {
                // A null result keeps the current data; an unreadable file is logged and the
                // in-memory state is kept as well.
                Data d = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Data.class);
                if (d != null) data = d;
            }
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Social] lecture de {} impossible", FILE, ex);
        }
    }

    private static void save() {
        try {
            // Writing to a temporary sibling and then moving it over the real file means a failure
            // during the write leaves the previous file whole.
            Path tmp = file().resolveSibling(FILE + ".tmp");
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            Files.move(tmp, file(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Social] écriture de {} impossible", FILE, ex);
        }
    }

    /**
     * Static holder that cannot be instantiated.
     */
    private SurvieSocial() {}
}
