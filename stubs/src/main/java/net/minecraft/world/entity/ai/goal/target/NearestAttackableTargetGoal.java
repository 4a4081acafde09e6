// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.TargetFinder;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    private final Predicate<LivingEntity> selector;
    protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * mustReach is dropped here, whereas Minecraft passes it on to TargetGoal.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
            boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = reducedTickDelay(randomInterval);
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) {
            return false;
        }
        // The search box reaches the full follow range vertically, whereas Minecraft's reaches
        // only 4 blocks up and down.
        target = TargetFinder.nearest(mob, targetType, getFollowDistance(),
                e -> mob.canAttack(e) && (selector == null || selector.test(e)));
        return target != null;
    }

    @Override
    public void start() {
        targetMob = target;
        super.start();
    }
}
