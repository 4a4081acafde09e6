// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends net.neoforged.bus.api.Event implements ICancellableEvent {
    private final Player causedByPlayer;
    private final AgeableMob child;

    public BabyEntitySpawnEvent(Player causedByPlayer, AgeableMob child) {
        this.causedByPlayer = causedByPlayer;
        this.child = child;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    public AgeableMob getChild() {
        return child;
    }
}
