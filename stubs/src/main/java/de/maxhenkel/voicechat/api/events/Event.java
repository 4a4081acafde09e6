// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.events.Event): holds only what this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean isCancellable();

    boolean cancel();

    boolean isCancelled();
}
