// Stand-in for Minecraft (net.minecraft.commands.arguments.DimensionArgument): holds only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class DimensionArgument implements ArgumentType<ResourceLocation> {
    public static DimensionArgument dimension() { return new DimensionArgument(); }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument(name, ResourceLocation.class);
        ServerLevel level = c.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) throw CommandSyntaxException.of("Unknown dimension: " + id);
        return level;
    }

    /**
     * No listSuggestions override, so no dimension IDs are suggested here; Minecraft suggests the
     * server's levels.
     */
    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException { return ResourceLocationArgument.read(reader); }
}
