// Stand-in for Minecraft (net.minecraft.network.chat.ClickEvent): holds only what this mod calls.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && c.value.equals(value); }

    @Override
    public int hashCode() { return 31 * action.hashCode() + value.hashCode(); }

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;
    }
}
