// Stand-in for Minecraft (net.minecraft.world.entity.monster.AbstractSkeleton): holds only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    protected boolean isSunBurnTick() {
        return false;
    }

    /**
     * Does nothing here; Minecraft's skeleton fires an arrow at the target.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
    }
}
