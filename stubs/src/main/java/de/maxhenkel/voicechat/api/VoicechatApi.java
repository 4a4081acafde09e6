// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatApi): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
    double getVoiceChatDistance();
}
