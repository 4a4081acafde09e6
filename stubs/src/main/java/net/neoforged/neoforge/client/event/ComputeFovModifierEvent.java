// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ComputeFovModifierEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;

public class ComputeFovModifierEvent extends net.neoforged.bus.api.Event {
    private final Player player;
    private float newFovModifier;

    /**
     * NeoForge also keeps the given value as the original for getFovModifier; here it only seeds
     * the new modifier.
     */
    public ComputeFovModifierEvent(Player player, float fovModifier) {
        this.player = player;
        this.newFovModifier = fovModifier;
    }

    public Player getPlayer() {
        return player;
    }

    public float getNewFovModifier() {
        return newFovModifier;
    }

    public void setNewFovModifier(float newFovModifier) {
        this.newFovModifier = newFovModifier;
    }
}
