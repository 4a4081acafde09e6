// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatConnection): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    Group getGroup();

    void setGroup(Group group);

    boolean isConnected();

    boolean isDisabled();

    ServerPlayer getPlayer();
}
