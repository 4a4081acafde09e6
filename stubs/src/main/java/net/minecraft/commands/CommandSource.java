// Stand-in for Minecraft (net.minecraft.commands.CommandSource): where a command's output goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    /** The source that drops everything. */
    CommandSource NULL = message -> { };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }
    default boolean acceptsFailure() { return true; }
    default boolean shouldInformAdmins() { return true; }
}
