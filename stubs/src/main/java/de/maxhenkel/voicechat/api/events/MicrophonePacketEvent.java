// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.events.MicrophonePacketEvent): holds only what this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface MicrophonePacketEvent extends Event {
    de.maxhenkel.voicechat.api.packets.MicrophonePacket getPacket();

    de.maxhenkel.voicechat.api.VoicechatConnection getSenderConnection();

    de.maxhenkel.voicechat.api.VoicechatServerApi getVoicechat();
}
