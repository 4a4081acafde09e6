package com.dornetor.mod.client.voice;

import com.dornetor.mod.network.MicMuteReportPacket;
import com.dornetor.mod.voice.ModVoiceGroupManager;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tick client : relit l'état de mute local toutes les 10 ticks et ne le
 * renvoie au serveur que s'il a changé depuis le dernier envoi.
 */
public final class MicMuteTicker {

    private static final int INTERVAL_TICKS = 10;

    private static int counter = 0;
    private static Boolean lastReported = null;

    private MicMuteTicker() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().player == null) {
            // Déconnecté : on oublie l'état connu pour renvoyer dès une
            // nouvelle connexion.
            lastReported = null;
            return;
        }
        // The state is polled every 10th tick. With 20 ticks per second that is twice a second.
        if (++counter < INTERVAL_TICKS) return;
        counter = 0;

        boolean muted = ModVoiceGroupManager.isSelfMuted();
        // A null lastReported forces a send, so the first poll after connecting always reports the
        // state even when it is unmuted.
        if (lastReported != null && lastReported == muted) return;
        lastReported = muted;

        PacketDistributor.sendToServer(new MicMuteReportPacket(muted));
    }
}
