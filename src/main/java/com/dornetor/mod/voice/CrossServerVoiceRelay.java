package com.dornetor.mod.voice;

import com.mojang.logging.LogUtils;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Relais vocal INTER-SERVEURS.
 *
 * Les groupes voix ({@link ModVoiceGroupManager}) sont propres à chaque serveur : des
 * membres d'une même équipe sur des serveurs différents ne peuvent pas s'entendre par
 * de simples groupes voix. Ce relais reconstruit, localement à chaque serveur, un canal
 * STATIQUE par joueur parlant vers les membres de son équipe présents sur ce serveur.
 *
 * Transport : UDP sur LOOPBACK UNIQUEMENT. Pas de mixage/décodage en Java : l'Opus est
 * réinjecté tel quel.
 *
 * Limité AUX ÉQUIPES : un joueur n'est relayé que s'il a une équipe, et ses paquets ne
 * vont qu'aux membres de la MÊME équipe.
 */
public final class CrossServerVoiceRelay {

    private static final Logger LOG = LogUtils.getLogger();

    /** Ports de jeu des serveurs participant au relais. */
    private static final int[] BACKEND_PORTS = {25566, 25567, 25568};
    /** Port UDP de relais = port de jeu + OFFSET. */
    private static final int RELAY_PORT_OFFSET = 300;

    private static final byte[] MAGIC = {'F', 'X', 'V', '1'};
    /** Magic(4) + teamId(4) + speakerUUID(16). */
    private static final int HEADER_SIZE = MAGIC.length + 4 + 16;
    /** Taille max d'une trame relayée. */
    private static final int MAX_PACKET = 1500;

    // null tant que le relais n'est pas actif.
    private static volatile DatagramSocket socket;
    private static volatile InetAddress localhost;
    private static volatile int[] peerPorts = new int[0];
    private static volatile boolean starting;

    /** Canal STATIQUE par joueur parlant. */
    private static final Map<UUID, StaticAudioChannel> channels = new ConcurrentHashMap<>();
    /** Cibles actuellement poussées dans chaque canal (évite un re-sync à chaque paquet). */
    private static final Map<UUID, Set<UUID>> channelTargets = new ConcurrentHashMap<>();

    private CrossServerVoiceRelay() {}

    /**
     * Démarre le relais UNE fois (thread-safe) quand le serveur COURANT est un serveur
     * dédié dont le port figure dans BACKEND_PORTS. Sans effet si déjà actif.
     */
    public static synchronized void ensureStarted() {
        if (socket != null || starting) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.isDedicatedServer()) return; // intégré : pas de relais
        int ownPort = server.getPort();
        if (Arrays.stream(BACKEND_PORTS).noneMatch(p -> p == ownPort)) {
            LOG.warn("Relais vocal inactif : port de jeu {} absent de BACKEND_PORTS", ownPort);
            return;
        }
        int ownRelayPort = ownPort + RELAY_PORT_OFFSET;
        int[] peers = Arrays.stream(BACKEND_PORTS)
                .filter(p -> p != ownPort)
                .map(p -> p + RELAY_PORT_OFFSET)
                .toArray();
        starting = true;
        try {
            localhost = InetAddress.getLoopbackAddress();
            DatagramSocket s = new DatagramSocket(ownRelayPort, localhost);
            peerPorts = peers;
            socket = s;
            Thread t = new Thread(CrossServerVoiceRelay::receiveLoop, "DorneTorMod-VoiceRelay");
            t.setDaemon(true);
            t.start();
            LOG.info("Relais vocal inter-serveurs actif sur 127.0.0.1:{} (pairs {})",
                    ownRelayPort, Arrays.toString(peers));
        } catch (IOException e) {
            LOG.error("Relais vocal : impossible d'ouvrir la socket {}", ownRelayPort, e);
        } finally {
            starting = false;
        }
    }

    /** Appelé depuis l'event {@code MicrophonePacketEvent} pour un joueur LOCAL. */
    static void send(int teamId, UUID speaker, byte[] opus) {
        DatagramSocket s = socket;
        if (s == null || opus.length + HEADER_SIZE > MAX_PACKET) return;
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + opus.length);
        buf.put(MAGIC);
        buf.putInt(teamId);
        buf.putLong(speaker.getMostSignificantBits());
        buf.putLong(speaker.getLeastSignificantBits());
        buf.put(opus);
        byte[] data = buf.array();
        for (int port : peerPorts) {
            try {
                s.send(new DatagramPacket(data, data.length, localhost, port));
            } catch (IOException ignored) {
                // pair injoignable : on ignore, on réessaie au prochain paquet
            }
        }
    }

    private static void receiveLoop() {
        byte[] buffer = new byte[MAX_PACKET];
        DatagramSocket s = socket;
        while (s != null && !s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                handle(packet);
            } catch (IOException e) {
                if (s.isClosed()) return;
            } catch (Exception e) {
                LOG.warn("Relais vocal : trame ignorée", e);
            }
        }
    }

    private static void handle(DatagramPacket packet) {
        if (packet.getLength() <= HEADER_SIZE) return;
        ByteBuffer buf = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
        for (byte b : MAGIC) {
            if (buf.get() != b) return; // pas un paquet de ce relais
        }
        int teamId = buf.getInt();
        UUID speaker = new UUID(buf.getLong(), buf.getLong());
        byte[] opus = new byte[buf.remaining()];
        buf.get(opus);

        VoicechatServerApi api = ModVoiceGroupManager.serverApi();
        if (api == null) return; // mod vocal pas encore initialisé
        List<UUID> listeners = ModVoiceGroupManager.localTeamMembers(teamId, speaker);
        if (listeners.isEmpty()) {
            // Plus aucun destinataire ici : on libère le canal du locuteur.
            drop(speaker);
            return;
        }

        // Canal statique DÉDIÉ par joueur parlant, recréé s'il a été fermé.
        StaticAudioChannel channel = channels.get(speaker);
        if (channel == null || channel.isClosed()) {
            channel = api.createStaticAudioChannel(speaker);
            if (channel == null) return; // on retentera au prochain paquet
            channel.setBypassGroupIsolation(true);
            channels.put(speaker, channel);
            channelTargets.remove(speaker);
        }

        // On ne re-synchronise les cibles que si l'ensemble destinataire a changé.
        Set<UUID> wanted = ConcurrentHashMap.newKeySet();
        wanted.addAll(listeners);
        if (!wanted.equals(channelTargets.get(speaker))) {
            channel.clearTargets();
            for (UUID listener : listeners) {
                VoicechatConnection conn = api.getConnectionOf(listener);
                if (conn != null) channel.addTarget(conn);
            }
            channelTargets.put(speaker, wanted);
        }
        channel.send(opus);
    }

    /** Nettoie l'état de relais d'un joueur qui quitte ce serveur. */
    static void forget(UUID playerUuid) {
        drop(playerUuid);
        channelTargets.values().forEach(targets -> targets.remove(playerUuid));
        channelTargets.forEach((speaker, targets) -> {
            if (targets.isEmpty()) drop(speaker);
        });
    }

    /** Détruit le canal statique d'un locuteur (plus aucun destinataire local). */
    private static void drop(UUID speaker) {
        StaticAudioChannel channel = channels.remove(speaker);
        if (channel != null) channel.clearTargets();
        channelTargets.remove(speaker);
    }
}
