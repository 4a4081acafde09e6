// Stand-in for Minecraft (net.minecraft.client.gui.components.toasts.ToastComponent): holds only what this mod calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.client.event.ToastAddEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ToastComponent {
    private final List<Toast> queued = new ArrayList<>();

    /** Queues a toast unless a ToastAddEvent listener cancels it. */
    public void addToast(Toast toast) {
        if (!NeoForge.EVENT_BUS.post(new ToastAddEvent(toast)).isCanceled()) {
            queued.add(toast);
        }
    }

    /** The toasts waiting to be shown, oldest first. */
    public List<Toast> getQueued() {
        return queued;
    }
}
