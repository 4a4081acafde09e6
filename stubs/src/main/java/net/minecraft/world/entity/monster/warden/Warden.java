// Stand-in for Minecraft (net.minecraft.world.entity.monster.warden.Warden): holds only what this mod calls.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Warden extends net.minecraft.world.entity.monster.Monster {
    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }
}
