/*
 * Cancels the vanilla name tag for every player, leaving MobNameplateOverlay's plate as the only
 * name above players; other entities keep the default behaviour.
 */
package com.dornetor.mod.client.nameplate;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Masque le nametag vanilla au-dessus des joueurs : leur nom est dessiné par
 * {@link MobNameplateOverlay}.
 */
public final class TeammateNameTagHider {

    private TeammateNameTagHider() {}

    /** Coupe le nametag vanilla des joueurs. */
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Player) {
            event.setCanRender(TriState.FALSE);
            return;
        }
    }
}
