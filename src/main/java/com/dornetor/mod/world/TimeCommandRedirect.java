/*
 * Catches time and weather commands run from a dimension other than the overworld. It cancels them
 * and reruns the same text with the source moved to the overworld, so they act on the overworld's
 * clock and weather. time query is left to run where it was issued.
 */
package com.dornetor.mod.world;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.CommandEvent;

/** Redirige /time et /weather lancées hors de l'overworld vers l'overworld. */
public final class TimeCommandRedirect {
    private TimeCommandRedirect() {}

    public static void onCommand(CommandEvent e) {
        String in = e.getParseResults().getReader().getString();
        String cmd = in.startsWith("/") ? in.substring(1) : in;
        if (!cmd.startsWith("time ") && !cmd.startsWith("weather ")) return;
        // /time query garde sa sémantique par dimension
        if (cmd.startsWith("time query")) return;

        CommandSourceStack src = e.getParseResults().getContext().getSource();
        ServerLevel main = src.getServer().overworld();
        if (src.getLevel() == main) return;

        // The rerun passes through this handler again, but its source is now the overworld, so the
        // check above returns early and it does not loop.
        e.setCanceled(true);
        src.getServer().getCommands().performPrefixedCommand(
                src.withLevel(main), cmd);
    }
}
