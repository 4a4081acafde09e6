/*
 * Client-setup hook of the Zrikon gear, added on the mod bus by DorneTorMod. The Zrikon sets are
 * class armour pieces built by Gear.makeCrafted from the items named in the gear table
 * (/elvania/gear_pieces.json); those items, their models and renderers belong to the armour
 * classes and the mods that register them, so nothing of the mod's own is left to wire here.
 */
package com.dornetor.mod.client.item;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Câblage client des objets Zrikon. */
public final class ZrikonsItemsClient {

    private ZrikonsItemsClient() {}

    /** Rien à enregistrer : voir l'en-tête. */
    public static void onClientSetup(FMLClientSetupEvent event) {
    }
}
