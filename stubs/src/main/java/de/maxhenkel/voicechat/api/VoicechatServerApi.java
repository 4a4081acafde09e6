// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatServerApi): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(java.util.UUID playerUuid);

    Group.Builder groupBuilder();

    boolean removeGroup(java.util.UUID groupId);

    de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel createStaticAudioChannel(java.util.UUID channelId);

    void sendEntitySoundPacketTo(VoicechatConnection connection, de.maxhenkel.voicechat.api.packets.EntitySoundPacket packet);

    void sendStaticSoundPacketTo(VoicechatConnection connection, de.maxhenkel.voicechat.api.packets.StaticSoundPacket packet);
}
