// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

public class FinalizeSpawnEvent extends LivingEvent {
    private final Mob mob;
    private final MobSpawnType spawnType;

    public FinalizeSpawnEvent(Mob mob, MobSpawnType spawnType) {
        super(mob);
        this.mob = mob;
        this.spawnType = spawnType;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }
}
