// Stand-in for Minecraft (net.minecraft.world.entity.projectile.Arrow): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z, ItemStack pickupItem, ItemStack weapon) {
        super(EntityType.ARROW, x, y, z, level, pickupItem, weapon);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack weapon) {
        super(EntityType.ARROW, owner, level, pickupItem, weapon);
    }

    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
    }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        // Only addEffect's effects are given here; the game's arrow also gives its potion's
        // effects, at an eighth of their length.
        for (MobEffectInstance effect : effects) {
            target.addEffect(new MobEffectInstance(effect), getOwner());
        }
    }
}
