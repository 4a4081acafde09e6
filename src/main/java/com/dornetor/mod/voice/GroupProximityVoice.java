/*
 * Replaces Simple Voice Chat's normal delivery of a microphone packet when the speaker is in a
 * group. handle walks every online player and sends a positional entity sound to those in range
 * who are not cut off by an isolated group. Group mates out of range get a static sound instead.
 * After the loop the event is cancelled so the packet is not delivered twice. Speakers without an
 * API, a server player or a group return early and leave the event untouched.
 */
package com.dornetor.mod.voice;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Eigene Zustellung für Sprecher in einer SVC-Gruppe: nahe Spieler hören räumlich (sofern keine
 *  isolierte Gruppe sie trennt), Gruppenmitglieder außer Reichweite hören statisch. Die normale
 *  Zustellung wird danach abgebrochen. */
final class GroupProximityVoice {
    private GroupProximityVoice() {}

    static void handle(MicrophonePacketEvent event) {
        VoicechatServerApi api = event.getVoicechat();
        VoicechatConnection sender = event.getSenderConnection();
        if (api == null || sender == null || sender.getPlayer() == null) {
            return;
        }
        Group group = sender.getGroup();
        if (group == null) {
            return;
        }
        if (!(sender.getPlayer().getPlayer() instanceof ServerPlayer sp)) {
            return;
        }
        MicrophonePacket packet = event.getPacket();
        boolean whisper = packet.isWhispering();
        // Whispering halves the configured voice distance: a distance of 48 gives 24 blocks. The
        // same value becomes the audible distance of the entity packet.
        double range = api.getVoiceChatDistance() * (whisper ? 0.5 : 1.0);
        UUID me = sp.getUUID();
        UUID gid = group.getId();
        boolean isolated = group.getType() == Group.Type.ISOLATED;
        for (ServerPlayer other : sp.server.getPlayerList().getPlayers()) {
            if (other == sp) {
                continue;
            }
            VoicechatConnection conn = api.getConnectionOf(other.getUUID());
            // Listeners without a connected, enabled voice connection are skipped and receive
            // neither packet type.
            if (conn == null || !conn.isConnected() || conn.isDisabled()) {
                continue;
            }
            Group og = conn.getGroup();
            boolean mate = og != null && og.getId().equals(gid);
            // The squared distance is compared against range squared, which avoids a square root;
            // a range of 24 compares against 576. Listeners in another level or in spectator mode
            // never count as near.
            boolean near = other.level() == sp.level()
                    && other.distanceToSqr(sp) <= range * range
                    && !other.isSpectator();
            // A near listener hears spatially if they are a mate, or if neither the speaker's
            // group nor the listener's group is isolated. A near non-mate gets nothing when either
            // side is in an isolated group.
            if (near && (mate || (!isolated && (og == null || og.getType() != Group.Type.ISOLATED)))) {
                // Nah und nicht durch eine isolierte Gruppe getrennt ⇒ räumlich.
                api.sendEntitySoundPacketTo(conn, packet.entitySoundPacketBuilder()
                        .entityUuid(me).whispering(whisper).distance((float) range)
                        .channelId(me).build());
            } else if (mate) {
                // Gruppenmitglied außer Reichweite ⇒ statisch.
                api.sendStaticSoundPacketTo(conn, packet.staticSoundPacketBuilder()
                        .channelId(me).build());
            }
        }
        event.cancel(); // normale Proximity-Zustellung unterdrücken (wir haben selbst zugestellt).
    }
}
