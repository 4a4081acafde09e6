// Stand-in for Minecraft (net.minecraft.server.commands.SummonCommand): the game's /summon, registered by Commands.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/** /summon &lt;entity&gt; [pos] [nbt]: a new entity of that type there (at the source when no position is given), read from the NBT given. */
public final class SummonCommand {
    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .executes(c -> summon(c, c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> summon(c, Vec3Argument.getVec3(c, "pos")))
                                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                                        .executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"),
                                                CompoundTagArgument.getCompoundTag(c, "nbt")))))));
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 at) throws CommandSyntaxException {
        return summon(c, at, new CompoundTag());
    }

    /** The entity is read from the NBT given (Tags and the type's own fields), then placed; only one given no NBT is set up as a fresh spawn. */
    private static int summon(CommandContext<CommandSourceStack> c, Vec3 at, CompoundTag nbt) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "entity");
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw CommandSyntaxException.of("Unknown entity '" + id + "'");
        var level = c.getSource().getLevel();
        CompoundTag tag = nbt.copy();
        tag.putString("id", id.toString());
        // This follows whether the NBT is empty, not whether it was given. So "/summon <entity>
        // <pos> {}" is set up as a fresh spawn here. The game does not do that for NBT given
        // explicitly.
        Entity e = nbt.isEmpty() ? BuiltInRegistries.ENTITY_TYPE.get(id).create(level)
                : EntityType.loadEntityRecursive(tag, level, loaded -> loaded);
        // This stub does not check that the position is within spawnable bounds, as the game does.
        if (e != null) e.moveTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
        if (e == null) throw CommandSyntaxException.of("Unable to summon entity");
        if (nbt.isEmpty() && e instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.COMMAND, null);
        // Only this entity is added, not its passengers loaded from NBT. There is also no
        // duplicate-UUID error, unlike the game, which adds the entity with its passengers.
        level.addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.literal("Summoned new ").append(e.getDisplayName()), true);
        return 1;
    }
}
