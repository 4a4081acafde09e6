/*
 * Raises the upper limit of several ranged attributes during common setup, so that values above
 * the built-in caps are no longer clamped. onCommonSetup queues one task that calls raiseMax for
 * each attribute. raiseMax overwrites the private maximum field by reflection and logs the old and
 * new caps. An attribute that is not a RangedAttribute, or whose field cannot be written, keeps
 * its cap.
 */
package com.dornetor.mod.server;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

/**
 * Relève au démarrage commun les plafonds de la vie, de l'armure, de la robustesse d'armure et de
 * l'esquive de Spell Engine (si présent).
 */
public final class AttributeCapPatch {
    private static final Logger LOG = LogUtils.getLogger();
    /** Nouveau plafond de vie maximale. */
    public static final double NEW_MAX_HEALTH = 100_000.0D;

    private AttributeCapPatch() {}

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda until after the parallel setup stage, so the registry
        // reads and field writes run as one queued task rather than on the setup thread.
        event.enqueueWork(() -> {
            raiseMax(Attributes.MAX_HEALTH.value(), NEW_MAX_HEALTH);
            raiseMax(Attributes.ARMOR.value(),           100_000.0D);
            raiseMax(Attributes.ARMOR_TOUGHNESS.value(), 100_000.0D);
            // This attribute belongs to another mod and is looked up by id; the null check below
            // skips it when that id is not registered.
            Attribute evasion = BuiltInRegistries.ATTRIBUTE
                    .get(ResourceLocation.parse("spell_engine:evasion_chance"));
            if (evasion != null) raiseMax(evasion, 135.0D);
        });
    }

    /**
     * Force le plafond interne d'un {@link RangedAttribute} par réflexion.
     */
    private static void raiseMax(Attribute attribute, double newMax) {
        // Only RangedAttribute has a max field to patch, so any other Attribute subtype is left
        // unchanged without a log line.
        if (attribute instanceof RangedAttribute ranged) {
            double oldMax = ranged.getMaxValue();
            try {
                // The field is found by its literal name; if that name is absent at runtime, the
                // NoSuchFieldException is caught below and only logged.
                Field maxField = RangedAttribute.class.getDeclaredField("maxValue");
                maxField.setAccessible(true);
                maxField.setDouble(ranged, newMax);
                LOG.info("[AttributeCapPatch] {} : plafond remonté à {} (était {})",
                        attribute.getDescriptionId(), newMax, oldMax);
            } catch (ReflectiveOperationException e) {
                LOG.error("[AttributeCapPatch] Échec du relèvement du plafond de "
                        + attribute.getDescriptionId(), e);
            }
        }
    }
}
