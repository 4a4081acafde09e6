// Stand-in for Minecraft (net.minecraft.world.effect/MobEffect): holds only what this mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Attribute changes while the effect is on, each scaled by amplifier + 1. */
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();

    public MobEffectCategory getCategory() { return category; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
        return this;
    }

    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> out) {
        attributeModifiers.forEach((attribute, t) -> out.accept(attribute, t.create(amplifier)));
    }

    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        createModifiers(amplifier, (attribute, modifier) -> {
            AttributeInstance inst = attributes.getInstance(attribute);
            if (inst != null) {
                inst.removeModifier(modifier.id());
                inst.addTransientModifier(modifier);
            }
        });
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        attributeModifiers.forEach((attribute, t) -> {
            AttributeInstance inst = attributes.getInstance(attribute);
            if (inst != null) inst.removeModifier(t.id());
        });
    }

    /** Whether applyEffectTick runs on this tick; plain effects never tick. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** One effect tick on the entity; false removes the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    /** Whether the effect acts at once (instant health): /effect then gives it for its seconds as ticks. */
    public boolean isInstantenous() { return false; }

    public void onEffectStarted(LivingEntity entity, int amplifier) { }

    record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), operation); }
    }

    public int getColor() { return color; }

    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getResourceKey(this).map(k -> k.location()).orElse(null);
            if (id == null) return "effect.unregistered";
            // Vanilla turns each '/' in the path into '.' and gives effect.unregistered_sadface
            // for an unregistered effect; this stub keeps slashes and gives effect.unregistered
            // without caching it.
            descriptionId = "effect." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
}
