/*
 * Registers the mod's mob effects. Most of them only mark the entity: what they do is read where
 * it happens (PotionEvents, HerboEffects, the farming, mining and cooking code). The few whose
 * text names a stat change carry it as an attribute modifier here, and VITALITY and SLOW_REGEN heal
 * a share of max health each second.
 */
package com.dornetor.mod.potion;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every effect is a static DeferredHolder whose supplier only runs once register(bus) has tied
 * EFFECTS to the mod bus and registration fires; until then get() on any holder has nothing to
 * return.
 */
public final class FoxEffects {
    /**
     * Private: the class is only a holder of static registrations.
     */
    private FoxEffects() {}

    /**
     * Each name given to EFFECTS.register lands under this namespace, so "anchor" becomes
     * foxdeathmod:anchor.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "foxdeathmod");

    /** Effet simple : catégorie et couleur des particules. */
    private static class Effect extends MobEffect {
        /**
         * Lets the holders below build plain effects, since MobEffect's constructor is protected;
         * addAttributeModifier returns the effect itself, so the suppliers chain it directly.
         */
        Effect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    /** Rend {@code share} de la vie max chaque seconde. */
    private static final class Heal extends Effect {
        /**
         * Fraction of max health restored per heal: 0.01 for SLOW_REGEN, 0.02 for VITALITY.
         */
        private final float share;

        Heal(MobEffectCategory category, int color, float share) {
            super(category, color);
            // Kept per instance, so this one class serves both healing effects.
            this.share = share;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Duration is the remaining tick count, so the heal runs on every tick where it
            // divides by 20, about once a second; amplifier is ignored, so level II heals no
            // faster than level I.
            return duration % 20 == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            // Scales with current max health: at 20 max, VITALITY restores up to 0.4 per second
            // and SLOW_REGEN 0.2, so thirty seconds give 12 and 6 health.
            entity.heal(entity.getMaxHealth() * share);
            // True keeps the effect active; the heal itself never ends it early.
            return true;
        }
    }

    /**
     * Modifier ids read foxdeathmod:effect.<path>, one per effect, so CELERITY and
     * ELIXIR_CELERITY, both on ATTACK_SPEED, stay two separate modifiers that both apply.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "effect." + path);
    }

    /**
     * No modifier and no tick override, so registering it changes nothing on the entity by itself;
     * it only carries a category, a particle color and its name.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ABUNDANCE = EFFECTS.register("abundance",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x7BC043));
    public static final DeferredHolder<MobEffect, MobEffect> ALCHEMIST = EFFECTS.register("alchemist",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xC070E0));
    /**
     * ADD_VALUE adds 0.5 to knockback resistance before any multiplier: a player at the default 0
     * ends at 0.5.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ANCHOR = EFFECTS.register("anchor",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x8A7A6A)
                    .addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, id("anchor"), 0.5, AttributeModifier.Operation.ADD_VALUE));
    public static final DeferredHolder<MobEffect, MobEffect> ANTIDOTE = EFFECTS.register("antidote",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x8FD3A0));
    public static final DeferredHolder<MobEffect, MobEffect> ARTISAN = EFFECTS.register("artisan",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xB08A5A));
    public static final DeferredHolder<MobEffect, MobEffect> ASSAULT = EFFECTS.register("assault",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF06040));
    public static final DeferredHolder<MobEffect, MobEffect> BARRIER = EFFECTS.register("barrier",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x8AB8F0));
    public static final DeferredHolder<MobEffect, MobEffect> BERSERK = EFFECTS.register("berserk",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xB0202A));
    public static final DeferredHolder<MobEffect, MobEffect> BOTANY = EFFECTS.register("botany",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x5AB08A));
    public static final DeferredHolder<MobEffect, MobEffect> CALM = EFFECTS.register("calm",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xA8C8E8));
    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final value by 1.06: a player's attack speed of 4.0
     * becomes 4.24.
     */
    public static final DeferredHolder<MobEffect, MobEffect> CELERITY = EFFECTS.register("celerity",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF5D35A)
                    .addAttributeModifier(Attributes.ATTACK_SPEED, id("celerity"), 0.06, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> CHEF = EFFECTS.register("chef",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF0B860));
    public static final DeferredHolder<MobEffect, MobEffect> CLAIRVOYANCE = EFFECTS.register("clairvoyance",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xE0D0FF));
    public static final DeferredHolder<MobEffect, MobEffect> CONCENTRATION = EFFECTS.register("concentration",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x7A9AF0));
    public static final DeferredHolder<MobEffect, MobEffect> CONTAGION = EFFECTS.register("contagion",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x6AA03A));
    /**
     * Same particle color as CHEF, yet a distinct registry entry: having one does not count as
     * having the other.
     */
    public static final DeferredHolder<MobEffect, MobEffect> COOK = EFFECTS.register("cook",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF0B860));
    public static final DeferredHolder<MobEffect, MobEffect> DEEP_FISHER = EFFECTS.register("deep_fisher",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x3A6AA8));
    /**
     * Shares ARTISAN's color; the two remain separate entries.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ELIXIR_ARTISAN = EFFECTS.register("elixir_artisan",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xB08A5A));
    /**
     * Total multipliers apply one after another, so with CELERITY also active, 4.0 attack speed
     * becomes 4.0 × 1.06 × 1.05 ≈ 4.45.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ELIXIR_CELERITY = EFFECTS.register("elixir_celerity",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF5D35A)
                    .addAttributeModifier(Attributes.ATTACK_SPEED, id("elixir_celerity"), 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * Shares POWER's color but has no modifier of its own.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ELIXIR_POWER = EFFECTS.register("elixir_power",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xE8743A));
    /**
     * Max health 20 becomes 21; with VIGOR as well, 20 × 1.05 × 1.08 = 22.68.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ELIXIR_VITALITY = EFFECTS.register("elixir_vitality",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF06C9B)
                    .addAttributeModifier(Attributes.MAX_HEALTH, id("elixir_vitality"), 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> FEATHER = EFFECTS.register("feather",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xCFEFFF));
    public static final DeferredHolder<MobEffect, MobEffect> FISHER = EFFECTS.register("fisher",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x5AA8D8));
    /**
     * HARMFUL, while FRAGILITY just below is BENEFICIAL; beyond name and color, the category is
     * the only difference between them here.
     */
    public static final DeferredHolder<MobEffect, MobEffect> FRAGILE = EFFECTS.register("fragile",
            () -> new Effect(MobEffectCategory.HARMFUL, 0x9A8AC0));
    public static final DeferredHolder<MobEffect, MobEffect> FRAGILITY = EFFECTS.register("fragility",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xC07AE0));
    public static final DeferredHolder<MobEffect, MobEffect> FROST = EFFECTS.register("frost",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x7FD0F0));
    /**
     * ADD_MULTIPLIED_BASE adds 0.5 × base: scale 1.0 becomes 1.5. Base multipliers add up, so with
     * TINY also active the two cancel at 1.0.
     */
    public static final DeferredHolder<MobEffect, MobEffect> GIANT = EFFECTS.register("giant",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xD08A3A)
                    .addAttributeModifier(Attributes.SCALE, id("giant"), 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    public static final DeferredHolder<MobEffect, MobEffect> GROWER = EFFECTS.register("grower",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x7AC05A));
    public static final DeferredHolder<MobEffect, MobEffect> GUARDIAN = EFFECTS.register("guardian",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xE8D07A));
    /**
     * Same color as ABUNDANCE, but a separate entry.
     */
    public static final DeferredHolder<MobEffect, MobEffect> HARVEST = EFFECTS.register("harvest",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x7BC043));
    /**
     * Shares BOTANY's color; the two are separate entries.
     */
    public static final DeferredHolder<MobEffect, MobEffect> HERBALIST = EFFECTS.register("herbalist",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x5AB08A));
    public static final DeferredHolder<MobEffect, MobEffect> HUNTER = EFFECTS.register("hunter",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xA05A4A));
    public static final DeferredHolder<MobEffect, MobEffect> ICESKIN = EFFECTS.register("iceskin",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x9FD8F5));
    /**
     * Base-multiplied: a player's 0.42 jump strength becomes 0.63. ROOTED's total multiplier of
     * -1.0 runs after base ones, so it still brings the result to 0.
     */
    public static final DeferredHolder<MobEffect, MobEffect> LEAP = EFFECTS.register("leap",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xB8E86A)
                    .addAttributeModifier(Attributes.JUMP_STRENGTH, id("leap"), 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    public static final DeferredHolder<MobEffect, MobEffect> LUMBERJACK = EFFECTS.register("lumberjack",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xA07040));
    public static final DeferredHolder<MobEffect, MobEffect> MASTER_FISHER = EFFECTS.register("master_fisher",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x3A8AC8));
    /**
     * Block break speed base 1.0 becomes 1.5, so blocks break half again as fast.
     */
    public static final DeferredHolder<MobEffect, MobEffect> MINER = EFFECTS.register("miner",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xC9A15A)
                    .addAttributeModifier(Attributes.BLOCK_BREAK_SPEED, id("miner"), 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    public static final DeferredHolder<MobEffect, MobEffect> MOON_EYE = EFFECTS.register("moon_eye",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x8A86F5));
    public static final DeferredHolder<MobEffect, MobEffect> POWER = EFFECTS.register("power",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xE8743A));
    public static final DeferredHolder<MobEffect, MobEffect> PRECISION = EFFECTS.register("precision",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xE05050));
    public static final DeferredHolder<MobEffect, MobEffect> PROSPECTOR = EFFECTS.register("prospector",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xC9A15A));
    /**
     * Carries no armor modifier; RAMPART below is the one that raises ARMOR.
     */
    public static final DeferredHolder<MobEffect, MobEffect> PROTECTION = EFFECTS.register("protection",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x9FC8E8));
    public static final DeferredHolder<MobEffect, MobEffect> PROWLER = EFFECTS.register("prowler",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x6A7A5A));
    public static final DeferredHolder<MobEffect, MobEffect> PURIFICATION = EFFECTS.register("purification",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xB8E8D0));
    public static final DeferredHolder<MobEffect, MobEffect> RAGE = EFFECTS.register("rage",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF0662A));
    /**
     * Armor is multiplied by 1.05 after all additions: 20 armor becomes 21.
     */
    public static final DeferredHolder<MobEffect, MobEffect> RAMPART = EFFECTS.register("rampart",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x8A9AB0)
                    .addAttributeModifier(Attributes.ARMOR, id("rampart"), 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> RECOVERY = EFFECTS.register("recovery",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF0A0B0));
    public static final DeferredHolder<MobEffect, MobEffect> RESILIENCE = EFFECTS.register("resilience",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x9AC0A0));
    public static final DeferredHolder<MobEffect, MobEffect> ROBUSTNESS = EFFECTS.register("robustness",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xA89A80));
    /** Enracinement : la force de saut tombe à zéro tant que l'effet dure. */
    public static final DeferredHolder<MobEffect, MobEffect> ROOTED = EFFECTS.register("rooted",
            () -> new Effect(MobEffectCategory.HARMFUL, 0x6B4A2B)
                    .addAttributeModifier(Attributes.JUMP_STRENGTH, id("rooted"), -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * Same particle color as FRAGILE and WEAKENED, but registered BENEFICIAL.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SAVOIR_FAIRE = EFFECTS.register("savoir_faire",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x9A8AC0));
    public static final DeferredHolder<MobEffect, MobEffect> SERENITY = EFFECTS.register("serenity",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xA8E0F0));
    public static final DeferredHolder<MobEffect, MobEffect> SHADOW = EFFECTS.register("shadow",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x6B58A8));
    public static final DeferredHolder<MobEffect, MobEffect> SIXTH_SENSE = EFFECTS.register("sixth_sense",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xC8B0FF));
    /**
     * Shares HUNTER's color; the two are separate entries.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SKINNER = EFFECTS.register("skinner",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xA05A4A));
    /**
     * Heal at 0.01: with 20 max health, up to 0.2 per second, one full heart (2 health) every ten
     * seconds.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SLOW_REGEN = EFFECTS.register("slow_regen",
            () -> new Heal(MobEffectCategory.BENEFICIAL, 0xD86A8A, 0.01f));
    /**
     * Same color as ROBUSTNESS and, like it, no modifier.
     */
    public static final DeferredHolder<MobEffect, MobEffect> STONESKIN = EFFECTS.register("stoneskin",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xA89A80));
    /**
     * Speed × 1.3: a player's base 0.1 becomes 0.13; with TRAVELER also active, 0.1 × 1.3 × 1.1 =
     * 0.143.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SWIFT = EFFECTS.register("swift",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF5E6A0)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("swift"), 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> THUNDER = EFFECTS.register("thunder",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xF5E04A));
    /**
     * Base-multiplied -0.5: scale 1.0 becomes 0.5, half height.
     */
    public static final DeferredHolder<MobEffect, MobEffect> TINY = EFFECTS.register("tiny",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x9FE07A)
                    .addAttributeModifier(Attributes.SCALE, id("tiny"), -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    public static final DeferredHolder<MobEffect, MobEffect> TRANSFUSION = EFFECTS.register("transfusion",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xD04060));
    /**
     * Speed × 1.1: base 0.1 becomes 0.11.
     */
    public static final DeferredHolder<MobEffect, MobEffect> TRAVELER = EFFECTS.register("traveler",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xE0E8A0)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("traveler"), 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> VAMPIRISM = EFFECTS.register("vampirism",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x9A1A2A));
    public static final DeferredHolder<MobEffect, MobEffect> VELVET = EFFECTS.register("velvet",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x9080A0));
    public static final DeferredHolder<MobEffect, MobEffect> VENOM = EFFECTS.register("venom",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x6CB83A));
    /**
     * Max health × 1.08: 20 becomes 21.6.
     */
    public static final DeferredHolder<MobEffect, MobEffect> VIGOR = EFFECTS.register("vigor",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0xC8503A)
                    .addAttributeModifier(Attributes.MAX_HEALTH, id("vigor"), 0.08, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * Heal at 0.02 of max health per second; the share applies to the current maximum, so VIGOR
     * raising it to 21.6 lifts each heal to 0.432.
     */
    public static final DeferredHolder<MobEffect, MobEffect> VITALITY = EFFECTS.register("vitality",
            () -> new Heal(MobEffectCategory.BENEFICIAL, 0xF06C9B, 0.02f));
    public static final DeferredHolder<MobEffect, MobEffect> WATERWALK = EFFECTS.register("waterwalk",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x4AB8F0));
    /**
     * WEAKENED, HARMFUL, and WEAKENING, BENEFICIAL, share only the stem: separate entries with
     * different colors.
     */
    public static final DeferredHolder<MobEffect, MobEffect> WEAKENED = EFFECTS.register("weakened",
            () -> new Effect(MobEffectCategory.HARMFUL, 0x9A8AC0));
    public static final DeferredHolder<MobEffect, MobEffect> WEAKENING = EFFECTS.register("weakening",
            () -> new Effect(MobEffectCategory.BENEFICIAL, 0x7A6A9A));

    /**
     * Must receive the mod event bus during mod construction so the registration event finds
     * EFFECTS; without this call none of the suppliers above run.
     */
    public static void register(IEventBus bus) {
        EFFECTS.register(bus);
    }
}
