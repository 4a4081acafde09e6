// Stand-in for Brigadier, Mojang's command library (com.mojang.brigadier.builder.LiteralArgumentBuilder): holds only what this mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> {
}
