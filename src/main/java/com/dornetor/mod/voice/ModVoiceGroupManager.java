/*
 * Simple Voice Chat plugin that keeps the server and client API handles in static fields, builds
 * one hidden persistent group per team and records each player's team. Every microphone packet
 * passes one handler in a fixed order: muted speakers are dropped, group delivery goes to
 * GroupProximityVoice, then team speech is handed as Opus bytes to CrossServerVoiceRelay. Joining
 * a player to a team group is retried once a second on a daemon scheduler, hopping onto the server
 * thread, because the player's voice connection may not exist yet. On the client, received sound
 * events feed a timestamp map that drives the talking indicator.
 */
package com.dornetor.mod.voice;

import com.mojang.logging.LogUtils;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Simple-Voice-Chat-Plugin: Teamgruppen, Spielerzuweisung und Weiterleitung der Teamsprache an
 * {@link CrossServerVoiceRelay}. Gruppensprache in Reichweite läuft lokal über
 * {@link GroupProximityVoice}.
 */
@ForgeVoicechatPlugin
public class ModVoiceGroupManager implements VoicechatPlugin {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Single thread used only to delay assignment retries. Because it is a daemon thread, it does
     * not keep the JVM alive at shutdown.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DorneTorMod-VoiceGroupManager");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile because initialize and events set these handles; readers copy them into a local
     * before the null check, so the check and the use see the same value.
     */
    private static volatile VoicechatServerApi vcApi;
    private static volatile VoicechatClientApi vcClientApi;
    /**
     * Plain map, written only inside the synchronized ensureGroup and removeGroup.
     */
    private static final Map<Integer, Group> teamGroups = new HashMap<>();

    /**
     * Maps the id carried by each received sound event to the wall-clock milliseconds of its last
     * packet.
     */
    private static final Map<UUID, Long> lastVoiceAt = new ConcurrentHashMap<>();
    private static final long TALK_TIMEOUT_MS = 400L;
    /** UUID → Team-ID der zugewiesenen Spieler. */
    private static final Map<UUID, Integer> playerTeams = new ConcurrentHashMap<>();
    /**
     * With one-second spacing, 90 attempts give a player roughly 90 seconds to open a voice
     * connection before assignment is abandoned.
     */
    private static final int ASSIGN_MAX_ATTEMPTS = 90;
    private static final long ASSIGN_RETRY_SECONDS = 1L;

    @Override
    public String getPluginId() { return "foxdeathmod-voice"; }

    @Override
    public void initialize(VoicechatApi api) {
        LOG.info("initialize() appelée par Simple Voice Chat (côté mod), api=" + api);
        // Depending on the side it runs on, the plugin receives either the server or the client
        // API; only the server API makes isReady true.
        if (api instanceof VoicechatServerApi svapi) {
            vcApi = svapi;
            LOG.info("vcApi défini avec succès (VoicechatServerApi)");
        } else if (api instanceof VoicechatClientApi capi) {
            vcClientApi = capi;
            LOG.info("vcClientApi défini avec succès (VoicechatClientApi)");
        } else {
            LOG.warn("api n'est ni VoicechatServerApi ni VoicechatClientApi : " + api);
        }
    }


    public static boolean isReady() { return vcApi != null; }

    @Override
    public void registerEvents(EventRegistration registration) {
        // The client handle is refreshed on every connection event, whatever isConnected reports,
        // so a reconnect replaces a stale handle.
        registration.registerEvent(ClientVoicechatConnectionEvent.class, event -> {
            vcClientApi = event.getVoicechat();
            LOG.info("vcClientApi défini via ClientVoicechatConnectionEvent (connected=" + event.isConnected() + ")");
        });

        // Each received sound packet stamps the current time. Entity sounds are keyed by entity id
        // and static sounds by the event's id.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                event -> lastVoiceAt.put(event.getEntityId(), System.currentTimeMillis()));
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
                event -> lastVoiceAt.put(event.getId(), System.currentTimeMillis()));
        registration.registerEvent(
            MicrophonePacketEvent.class,
            event -> {
                VoicechatConnection senderConn = event.getSenderConnection();
                if (senderConn == null || senderConn.getPlayer() == null) return;
                // Gemutete Spieler: Mikrofonpaket serverseitig verwerfen.
                // cancel() verwirft das Paket vor jeder Zustellung ⇒ keine Spiel-/keine Cross-Server-Stimme.
                if (VoiceMute.muted(senderConn.getPlayer().getUuid())) {
                    event.cancel();
                    return;
                }
                // Sprecher in einer Gruppe ⇒ eigene Zustellung statt der normalen Proximity-Sprache.
                try { GroupProximityVoice.handle(event); } catch (Throwable t) {
                    LOG.warn("voix de proximité en groupe : " + t);
                }
                // This runs even after GroupProximityVoice cancelled the event, because cancel
                // does not stop this handler. Only players recorded through assignPlayer are
                // forwarded.
                UUID uuid = senderConn.getPlayer().getUuid();
                Integer teamId = playerTeams.get(uuid);
                if (teamId == null) return;
                byte[] opus = event.getPacket().getOpusEncodedData();
                // Empty or absent Opus frames are not forwarded.
                if (opus == null || opus.length == 0) return;
                // Teamsprache an das serverübergreifende Relay weitergeben.
                CrossServerVoiceRelay.send(teamId, uuid, opus);
            }
        );
    }

    // ===== Relay: lokal verbundene Teammitglieder =====
    public static List<UUID> localTeamMembers(int teamId, UUID exclude) {
        // Returns members of the team whose voice connection is live, except the excluded player.
        // The list is empty when the server API is not yet set.
        VoicechatServerApi api = vcApi;
        if (api == null) return List.of();
        List<UUID> out = new ArrayList<>(4);
        for (Map.Entry<UUID, Integer> e : playerTeams.entrySet()) {
            // Comparing the Integer value with the int teamId unboxes it, so this compares
            // numbers, not references.
            if (e.getValue() != teamId || e.getKey().equals(exclude)) continue;
            VoicechatConnection c = api.getConnectionOf(e.getKey());
            if (c != null && c.isConnected()) out.add(e.getKey());
        }
        return out;
    }

    static VoicechatServerApi serverApi() { return vcApi; }

    // ===== Sprechanzeige =====

    public static boolean isTalking(UUID playerUuid) {
        // A player counts as talking for 400 ms after the last packet: last at 1000 and now 1350
        // gives 350, so true; at 1400 it gives 400, so false. A player who never sent a packet is
        // not talking.
        Long last = lastVoiceAt.get(playerUuid);
        return last != null && (System.currentTimeMillis() - last) < TALK_TIMEOUT_MS;
    }

    /** Hat dieser Spieler Sprache in Simple Voice Chat deaktiviert? Nur über die Client-API abfragbar. */
    public static boolean isDisabled(UUID playerUuid) {
        // Returns false when no client API is available, so on the server this always reports not
        // disabled.
        VoicechatClientApi cApi = vcClientApi;
        return cApi != null && cApi.isDisabled(playerUuid);
    }

    /** Hat dieser Client sein eigenes Mikrofon in Simple Voice Chat stummgeschaltet? */
    public static boolean isSelfMuted() {
        VoicechatClientApi cApi = vcClientApi;
        return cApi != null && cApi.isMuted();
    }

    // ===== Gruppenverwaltung =====

    public static synchronized void ensureGroup(int teamId, String teamName, String voiceType) {
        // Idempotent per team: an existing entry returns at once, so a later name or voice type
        // for the same team is never applied.
        if (vcApi == null) { LOG.warn("ensureGroup(" + teamId + ") ignoré : vcApi == null"); return; }
        if (teamGroups.containsKey(teamId)) return;
        // Only the exact string "isolated" yields an isolated group; anything else, including
        // null, gives a normal one. The random password is not kept anywhere in this class, and
        // the group is hidden.
        Group group = vcApi.groupBuilder()
                .setName(teamName)
                .setType("isolated".equals(voiceType) ? Group.Type.ISOLATED : Group.Type.NORMAL)
                .setPersistent(true)
                .setHidden(true)
                .setPassword(UUID.randomUUID().toString())
                .build();
        teamGroups.put(teamId, group);
    }

    /**
     * The local mapping is dropped before asking Simple Voice Chat. If the removal is refused,
     * only a warning remains, and a later ensureGroup builds a new group.
     */
    public static synchronized void removeGroup(int teamId) {
        Group group = teamGroups.remove(teamId);
        if (group != null && vcApi != null) {
            boolean removed = vcApi.removeGroup(group.getId());
            if (!removed) {
                LOG.warn("removeGroup(" + teamId + ") : suppression refusée par Simple Voice Chat (groupe encore occupé ?)");
            }
        }
    }

    /**
     * The first join attempt runs one second later, not at once. The team and relay start happen
     * even when no group exists yet, so relaying works without a local group.
     */
    public static void assignPlayer(UUID playerUuid, int teamId) {
        // Team immer merken (für das Relay); die SVC-Gruppe wird nur zugewiesen, wenn sie existiert.
        playerTeams.put(playerUuid, teamId);
        CrossServerVoiceRelay.ensureStarted();
        Group group = teamGroups.get(teamId);
        if (group == null) {
            LOG.warn("assignPlayer(" + playerUuid + ") ignoré : aucun groupe SVC pour teamId=" + teamId);
            return;
        }
        scheduleAssign(playerUuid, group, ASSIGN_MAX_ATTEMPTS);
    }

    /**
     * Team and relay state are cleared before the API check, so this works even without a server
     * API. setGroup(null) takes a connected player out of their group.
     */
    public static void unassignPlayer(UUID playerUuid) {
        playerTeams.remove(playerUuid);
        CrossServerVoiceRelay.forget(playerUuid);
        if (vcApi == null) return;
        var conn = vcApi.getConnectionOf(playerUuid);
        if (conn != null) conn.setGroup(null);
    }

    /**
     * The retry runs on the server thread when a server is present; otherwise it runs directly on
     * the scheduler thread.
     */
    private static void scheduleAssign(UUID playerUuid, Group group, int attempts) {
        SCHEDULER.schedule(() -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) server.execute(() -> tryAssign(playerUuid, group, attempts));
            else tryAssign(playerUuid, group, attempts);
        }, ASSIGN_RETRY_SECONDS, TimeUnit.SECONDS);
    }

    // Wiederholt die Zuweisung, bis der Spieler eine SVC-Verbindung hat oder die Versuche aufgebraucht sind.
    private static void tryAssign(UUID playerUuid, Group group, int attempts) {
        // Without a server API, retrying stops silently with no log entry.
        if (vcApi == null) return;
        Integer teamId = playerTeams.get(playerUuid);
        if (teamId == null) return;
        synchronized (ModVoiceGroupManager.class) {
            if (teamGroups.get(teamId) != group) return;
        }
        var conn = vcApi.getConnectionOf(playerUuid);
        if (conn != null) { conn.setGroup(group); return; }
        // Each miss schedules one fewer attempt: starting at 90, the call that sees 1 logs and
        // stops, so at most 90 attempts are made.
        if (attempts > 1) scheduleAssign(playerUuid, group, attempts - 1);
        else LOG.warn("assignPlayer(" + playerUuid + ") abandonné : pas de connexion SVC après " + ASSIGN_MAX_ATTEMPTS + " tentatives");
    }
}
