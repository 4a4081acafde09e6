// Stand-in for Brigadier, Mojang's command library (com.mojang.brigadier.arguments.DoubleArgumentType): holds only what this mod calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
