// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ToastAddEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.components.toasts.Toast;
import net.neoforged.bus.api.ICancellableEvent;

/** A toast is about to be queued; cancelling drops it. */
public class ToastAddEvent extends net.neoforged.bus.api.Event implements ICancellableEvent {
    private final Toast toast;

    public ToastAddEvent(Toast toast) {
        this.toast = toast;
    }

    public Toast getToast() {
        return toast;
    }
}
