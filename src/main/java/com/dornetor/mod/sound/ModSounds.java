/*
 * Creates the mod's sound events at class initialisation, each as a variable-range event whose
 * location is the given path under the foxdeathmod namespace.
 */
package com.dornetor.mod.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Sons de la mod. */
public final class ModSounds {
    private ModSounds() {
    }

    public static final SoundEvent NODE_PICKAXE = ev("node.pickaxe");
    public static final SoundEvent NODE_AXE = ev("node.axe");
    public static final SoundEvent SHIP_REPAIR = ev("ship.repair");

    private static SoundEvent ev(String id) {
        return SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("foxdeathmod", id));
    }
}
