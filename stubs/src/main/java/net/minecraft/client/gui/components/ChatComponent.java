// Stand-in for Minecraft (net.minecraft.client.gui.components.ChatComponent): holds only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    /** Every line shown in the chat box, oldest first. */
    public List<Component> getMessages() {
        return messages;
    }
}
