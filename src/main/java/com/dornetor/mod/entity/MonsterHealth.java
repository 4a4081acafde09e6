/*
 * Runs on the server for every living Enemy as it joins a level. It halves maximum health by
 * adding a permanent modifier under a fixed id, so an entity that joins again never stacks it.
 */
package com.dornetor.mod.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * VIE DES MONSTRES ×0,5 : modificateur permanent de MAX_HEALTH ajouté à chaque
 * monstre (Enemy) qui entre dans le monde, sans être ré-empilé s'il est déjà
 * présent. loadedFromDisk → on ne ramène la vie au max que si l'HP sauvé le dépasse.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class MonsterHealth {

    public static final double FACTOR = 0.5;

    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "vie_monstres");

    private MonsterHealth() {}

    /**
     * Low priority lets other listeners that change maximum health run first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide()) return;
        if (!(e.getEntity() instanceof Enemy) || !(e.getEntity() instanceof LivingEntity le)) return;

        try {
            AttributeInstance hp = le.getAttribute(Attributes.MAX_HEALTH);
            if (hp == null) return;
            // déjà présent avec la même valeur → ne PAS ré-empiler
            AttributeModifier cur = hp.getModifier(ID);
            // Skips only when the modifier already has exactly -0.5. A different amount under the
            // same id is replaced below.
            if (cur != null && cur.amount() == -FACTOR) return;
            // ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount. For example, 20 max
            // health becomes 20 × 0.5 = 10.
            hp.addOrReplacePermanentModifier(new AttributeModifier(ID, -FACTOR,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // Fresh spawns are filled to the new maximum. Entities loaded from disk keep their
            // saved health unless it exceeds that maximum.
            if (!e.loadedFromDisk() || le.getHealth() > le.getMaxHealth()) le.setHealth(le.getMaxHealth());
        } catch (Exception ignored) {}
    }
}
