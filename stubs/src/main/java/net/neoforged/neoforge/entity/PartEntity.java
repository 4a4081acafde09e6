// Stand-in for NeoForge (net.neoforged.neoforge.entity.PartEntity): holds only what this mod calls.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A hitbox part of a larger entity; it lives in the parent's level and is not saved on its own. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
