// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientChatEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.ICancellableEvent;

/** The local player is about to send a chat line; cancelling keeps it, the text may be replaced. */
public class ClientChatEvent extends net.neoforged.bus.api.Event implements ICancellableEvent {
    private String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
