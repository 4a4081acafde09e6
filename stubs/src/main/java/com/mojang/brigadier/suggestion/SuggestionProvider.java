// Stand-in for Brigadier, Mojang's command library (com.mojang.brigadier.suggestion.SuggestionProvider): holds only what this mod calls.
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<S> {
}
