// Stand-in for Minecraft (net.minecraft.world.entity.ai.sensing.Sensing): holds only what this mod calls.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final Map<Entity, Boolean> seen = new HashMap<>();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /** Asks the mob once per tick and remembers the answer until tick() clears it. */
    public boolean hasLineOfSight(Entity entity) {
        return seen.computeIfAbsent(entity, mob::hasLineOfSight);
    }

    public void tick() {
        seen.clear();
    }
}
