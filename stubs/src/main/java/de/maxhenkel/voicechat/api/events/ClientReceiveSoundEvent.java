// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent): holds only what this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface ClientReceiveSoundEvent extends Event {
    java.util.UUID getId();

    byte[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        java.util.UUID getEntityId();
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
