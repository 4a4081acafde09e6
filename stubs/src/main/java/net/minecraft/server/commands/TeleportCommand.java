// Stand-in for Minecraft (net.minecraft.server.commands.TeleportCommand): the game's /tp, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** /tp &lt;targets&gt; &lt;x y z&gt;: each target moved there in the source's level, keeping its turn. */
public final class TeleportCommand {
    private TeleportCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This stub takes only targets with coordinates. The game's /tp also takes a destination
        // entity, a rotation or facing, and coordinates alone for the source.
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3()).executes(c -> {
                            var targets = EntityArgument.getEntities(c, "targets");
                            var to = Vec3Argument.getVec3(c, "location");
                            for (Entity e : targets) e.teleportTo(c.getSource().getLevel(), to.x, to.y, to.z, Set.of(), e.getYRot(), e.getXRot());
                            String who = targets.size() == 1 ? targets.iterator().next().getName().getString() : targets.size() + " entities";
                            c.getSource().sendSuccess(() -> Component.literal("Teleported " + who + " to " + to.x + ", " + to.y + ", " + to.z), true);
                            return targets.size();
                        }))));
    }
}
