/*
 * Cancels client sounds in the bettercombat namespace while the crosshair is on an iron ore node,
 * a log node or a log node part. The test uses whatever entity is aimed at when the sound plays,
 * not the entity that was actually struck.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.IronOreNodeEntity;
import com.dornetor.mod.entity.LogNodeEntity;
import com.dornetor.mod.entity.LogNodePart;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Annule les sons de BetterCombat quand le joueur vise un nœud
 * (minerai de fer, tronc ou partie de tronc).
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class NodeSoundFilter {

    private NodeSoundFilter() {}

    @SubscribeEvent
    public static void onSound(PlaySoundEvent e) {
        var sound = e.getSound();
        // A null sound and sounds from any other namespace pass through untouched.
        if (sound == null || !"bettercombat".equals(sound.getLocation().getNamespace())) return;
        var mc = Minecraft.getInstance();
        // When nothing is aimed at, target is null and fails every instanceof, so the sound plays;
        // setting the sound to null cancels it.
        Entity target = mc.crosshairPickEntity;
        if (target instanceof IronOreNodeEntity
                || target instanceof LogNodeEntity
                || target instanceof LogNodePart)
            e.setSound(null);
    }
}
