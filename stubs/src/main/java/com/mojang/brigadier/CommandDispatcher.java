// Stand-in for Brigadier, Mojang's command library (com.mojang.brigadier.CommandDispatcher): holds only what this mod calls.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
