// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.ServerPlayer): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer {
    java.util.UUID getUuid();

    Object getPlayer();
}
