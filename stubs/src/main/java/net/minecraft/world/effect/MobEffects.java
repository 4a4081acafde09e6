// Stand-in for Minecraft (net.minecraft.world.effect.MobEffects): holds only what this mod calls.
package net.minecraft.world.effect;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffects {
    /**
     * Vanilla speed adds a movement speed modifier per level; this one changes no attribute.
     */
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", MobEffectCategory.BENEFICIAL, 0x33EBFF);
    /**
     * Vanilla slowness lowers movement speed per level; here no attribute modifier is set.
     */
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", MobEffectCategory.HARMFUL, 0x8BAFE0);
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", MobEffectCategory.HARMFUL, 0x4A4217);
    public static final Holder<MobEffect> DIG_SPEED = register("haste", MobEffectCategory.BENEFICIAL, 0xD9C043);
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
            .addAttributeModifier(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                    ResourceLocation.withDefaultNamespace("effect.strength"), 3.0,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> JUMP = register("jump_boost", MobEffectCategory.BENEFICIAL, 0xFDFF84);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new Periodic(MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50, e -> {
        if (e.getHealth() < e.getMaxHealth()) e.heal(1.0f);
    }));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", MobEffectCategory.BENEFICIAL, 0x9146F0);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", MobEffectCategory.BENEFICIAL, 0xFF9900);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", MobEffectCategory.BENEFICIAL, 0x98DAC0);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", MobEffectCategory.BENEFICIAL, 0xF6F6F6);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL, 0x1F1F23);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", MobEffectCategory.BENEFICIAL, 0xC2FF66);
    public static final Holder<MobEffect> HUNGER = register("hunger", MobEffectCategory.HARMFUL, 0x587653);
    /**
     * Vanilla weakness subtracts 4 attack damage per level; here no modifier is set.
     */
    public static final Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL, 0x484D48);
    public static final Holder<MobEffect> POISON = register("poison", new Periodic(MobEffectCategory.HARMFUL, 0x87A363, 25, e -> {
        if (e.getHealth() > 1.0f) e.hurt(e.damageSources().magic(), 1.0f);
    }));
    public static final Holder<MobEffect> WITHER = register("wither", new Periodic(MobEffectCategory.HARMFUL, 0x736156, 40,
            e -> e.hurt(e.damageSources().wither(), 1.0f)));
    /**
     * Vanilla absorption grants absorption hearts when it starts; this plain effect does nothing
     * on start.
     */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", MobEffectCategory.BENEFICIAL, 0x2552A5);
    public static final Holder<MobEffect> GLOWING = register("glowing", MobEffectCategory.NEUTRAL, 0x94A061);
    public static final Holder<MobEffect> DARKNESS = register("darkness", MobEffectCategory.HARMFUL, 0x292721);
    /**
     * Vanilla instant health harms undead mobs instead of healing them; this action heals every
     * entity, for example 4 << 1 = 8 health at amplifier 1.
     */
    public static final Holder<MobEffect> HEAL = register("instant_health", new Instant(MobEffectCategory.BENEFICIAL, 0xF82423,
            (e, amplifier) -> e.heal(4 << amplifier)));
    public static final Holder<MobEffect> SATURATION = register("saturation", new Instant(MobEffectCategory.BENEFICIAL, 0xF82423,
            (e, amplifier) -> {
                if (e instanceof net.minecraft.world.entity.player.Player p) p.getFoodData().eat(amplifier + 1, (amplifier + 1) * 2.0f);
            }));

    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        return register(name, new MobEffect(category, color));
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }

    /** An effect acting at once: on each tick while it lasts (one tick as /effect gives it). */
    private static final class Instant extends MobEffect {
        private final java.util.function.ObjIntConsumer<LivingEntity> action;

        Instant(MobEffectCategory category, int color, java.util.function.ObjIntConsumer<LivingEntity> action) {
            super(category, color);
            this.action = action;
        }

        @Override public boolean isInstantenous() { return true; }

        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration >= 1; }

        @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            action.accept(entity, amplifier);
            return true;
        }
    }

    /** An effect acting every (interval >> amplifier) ticks, as regeneration, poison and wither do. */
    private static final class Periodic extends MobEffect {
        private final int interval;
        private final Consumer<LivingEntity> action;

        Periodic(MobEffectCategory category, int color, int interval, Consumer<LivingEntity> action) {
            super(category, color);
            this.interval = interval;
            this.action = action;
        }

        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            action.accept(entity);
            return true;
        }
    }
}
