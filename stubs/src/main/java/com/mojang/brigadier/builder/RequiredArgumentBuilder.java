// Stand-in for Brigadier, Mojang's command library (com.mojang.brigadier.builder.RequiredArgumentBuilder): holds only what this mod calls.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> {
}
