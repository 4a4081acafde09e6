// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatClientApi): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatClientApi extends VoicechatApi {
    boolean isMuted();

    boolean isDisabled(java.util.UUID playerUuid);
}
