// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent): holds only what this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatConnectionEvent extends Event {
    boolean isConnected();

    de.maxhenkel.voicechat.api.VoicechatClientApi getVoicechat();
}
