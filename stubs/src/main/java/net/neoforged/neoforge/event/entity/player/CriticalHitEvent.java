// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.CriticalHitEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final boolean criticalHit;
    private float damageMultiplier;

    public CriticalHitEvent(Player player, float damageMultiplier, boolean criticalHit) {
        super(player);
        this.damageMultiplier = damageMultiplier;
        this.criticalHit = criticalHit;
    }

    public boolean isCriticalHit() {
        return criticalHit;
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public void setDamageMultiplier(float damageMultiplier) {
        this.damageMultiplier = damageMultiplier;
    }
}
