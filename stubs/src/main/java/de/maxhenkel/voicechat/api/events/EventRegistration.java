// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.events.EventRegistration): holds only what this mod calls.
package de.maxhenkel.voicechat.api.events;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, java.util.function.Consumer<T> onEvent);
}
