// Stand-in for Brigadier, Mojang's command library (com.mojang.brigadier.exceptions.CommandSyntaxException): holds only what this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
