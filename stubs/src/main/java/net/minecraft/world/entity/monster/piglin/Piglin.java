// Stand-in for Minecraft (net.minecraft.world.entity.monster.piglin.Piglin): holds only what this mod calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Piglin extends net.minecraft.world.entity.monster.Monster {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }
}
