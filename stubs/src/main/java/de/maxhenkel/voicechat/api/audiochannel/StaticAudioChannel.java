// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel): holds only what this mod calls.
package de.maxhenkel.voicechat.api.audiochannel;

public interface StaticAudioChannel {
    void send(byte[] opusData);

    boolean isClosed();

    void addTarget(de.maxhenkel.voicechat.api.VoicechatConnection connection);

    void clearTargets();

    void setBypassGroupIsolation(boolean bypass);
}
