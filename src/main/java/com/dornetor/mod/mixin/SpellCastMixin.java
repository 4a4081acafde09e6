/*
 * Reports each spell cast to SpellCasts before the spell engine handles it. If the target class or
 * method is absent, the hook does nothing.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.story.server.SpellCasts;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards spell casts to {@link SpellCasts}; a silent no-op without the spell engine. */
@Pseudo
@Mixin(targets = "net.spell_engine.internals.SpellTriggers", remap = false)
public abstract class SpellCastMixin {
    /**
     * With require = 0, a missing target method is not an error; the hook is simply not applied.
     */
    @Inject(method = "onSpellCast", at = @At("HEAD"), remap = false, require = 0)
    private static void dornetor$onSpellCast(Player player, Holder<?> spell, List<?> targets, CallbackInfo ci) {
        // Runs at the head, before the cast proceeds.
        try {
            SpellCasts.onCast(player, spell);
        } catch (Throwable ignored) {
            // Any failure here is swallowed so the cast itself goes on.
        }
    }
}
