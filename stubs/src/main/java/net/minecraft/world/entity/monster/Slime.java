// Stand-in for Minecraft (net.minecraft.world.entity.monster.Slime): holds only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Slime extends net.minecraft.world.entity.Mob {
    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }
}
