// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatPlugin): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {
    }

    default void registerEvents(de.maxhenkel.voicechat.api.events.EventRegistration registration) {
    }
}
