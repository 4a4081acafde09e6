// Stand-in for Minecraft (net.minecraft.world.entity.monster.piglin.PiglinBrute): holds only what this mod calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PiglinBrute extends net.minecraft.world.entity.monster.Monster {
    public PiglinBrute(EntityType<? extends PiglinBrute> type, Level level) {
        super(type, level);
    }
}
