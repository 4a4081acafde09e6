// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientChatReceivedEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.ICancellableEvent;

/** A chat message reached the client; cancelling hides it, the shown message may be replaced. */
public class ClientChatReceivedEvent extends net.neoforged.bus.api.Event implements ICancellableEvent {
    private Component message;

    public ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** A system message; an overlay one goes to the action bar. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
