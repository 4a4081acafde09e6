// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * NeoForge's version extends EntityEvent; this stub extends Event directly.
 */
public class EntityLeaveLevelEvent extends net.neoforged.bus.api.Event {
    private final Entity entity;
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() {
        return entity;
    }

    public Level getLevel() {
        return level;
    }
}
