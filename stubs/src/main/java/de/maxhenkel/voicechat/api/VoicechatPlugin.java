// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatPlugin): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatPlugin {
}
