/*
 * Zooms the first-person view while an engineer scope is being used: each FOV computation checks
 * the player's current use item and overrides the modifier when it is an EngineerItems.Scope.
 */
package com.dornetor.mod.client.engineer;

import com.dornetor.mod.engineer.EngineerItems;

import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/** Narrows the field of view while the engineer scope is held and aimed. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ScopeZoom {

    private ScopeZoom() {
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        Player player = event.getPlayer();

        if (player.isUsingItem() && player.getUseItem().getItem() instanceof EngineerItems.Scope) {
            // Scales the field of view to one eighth, replacing the computed modifier rather than
            // combining with it.
            event.setNewFovModifier(0.125F);
        }
    }
}
