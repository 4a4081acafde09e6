// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.Attributes): holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Holder<Attribute> ARMOR = of("armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of("armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_SPEED = of("attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = of("attack_knockback", 0.0, 0.0, 5.0);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = of("block_break_speed", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> FLYING_SPEED = of("flying_speed", 0.4, 0.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = of("follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> JUMP_STRENGTH = of("jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> LUCK = of("luck", 0.0, -1024.0, 1024.0);
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> SCALE = of("scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> SPAWN_REINFORCEMENTS_CHANCE = of("spawn_reinforcements", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> STEP_HEIGHT = of("step_height", 0.6, 0.0, 10.0);

    /** Registers the attribute as minecraft:generic.name, as the game does, and answers its registry holder. */
    private static Holder<Attribute> of(String name, double defaultValue, double min, double max) {
        // None of these is marked syncable or given a sentiment, unlike the game, which flags most
        // of them for client sync.
        Attribute attribute = new RangedAttribute("attribute.name.generic." + name, defaultValue, min, max);
        return BuiltInRegistries.ATTRIBUTE.register(ResourceKey.create(Registries.ATTRIBUTE,
                ResourceLocation.withDefaultNamespace("generic." + name)), attribute);
    }
}
