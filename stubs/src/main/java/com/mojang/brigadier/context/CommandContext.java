// Stand-in for Brigadier, Mojang's command library (com.mojang.brigadier.context.CommandContext): holds only what this mod calls.
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
