// Stand-in for Minecraft (net.minecraft.world.entity.animal.horse.AbstractHorse): holds only what this mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    /**
     * Plain field; Minecraft stores it in synched entity data.
     */
    private boolean tamed;

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }
}
