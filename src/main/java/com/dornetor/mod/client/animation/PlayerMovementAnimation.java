/*
 * Gives every player in the client level three procedural animation layers. On each client tick it
 * walks the level's players. Any player whose animation manager is not yet in the shared equipped
 * set gets a locomotion layer, a torso breathing layer and a weapon action layer. The set keeps a
 * manager from being equipped twice.
 */
package com.dornetor.mod.client.animation;

import com.mojang.logging.LogUtils;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

public final class PlayerMovementAnimation {

    /**
     * The priorities order the three layers: locomotion at 500, breathing at 600 and action at
     * 700, so the action layer stacks above the other two.
     */
    private static final int PRIORITY = 500;
    /** Souffle (abdominal) d'abord, action par-dessus : le bras prime le souffle. */
    private static final int PRIORITY_TORSO = 600;
    private static final int PRIORITY_ACTION = 700;
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Managers are held weakly, so a manager no longer referenced elsewhere drops out of the set
     * instead of being kept alive here.
     */
    private static final Set<PlayerAnimManager> equipped =
            Collections.newSetFromMap(new WeakHashMap<>());

    private PlayerMovementAnimation() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded there are no players to equip, so the tick does nothing.
        if (mc.level == null) {
            return;
        }
        for (AbstractClientPlayer player : mc.level.players()) {
            if (!(player instanceof IAnimatedPlayer animated)) {
                continue;
            }
            PlayerAnimManager manager = animated.playerAnimLib$getAnimManager();
            // A null manager is skipped and checked again on the next tick.
            if (manager != null && !equipped.contains(manager)) {
                LOG.info("Filet de sécurité (tick) : ajout du layer de locomotion (Java procédural) pour "
                        + player.getGameProfile().getName());
                equip(player, manager);
            }
        }
    }

    private static void equip(AbstractClientPlayer player, PlayerAnimManager manager) {
        // add returns false for a manager already present, so a second call never stacks duplicate
        // layers.
        if (!equipped.add(manager)) {
            return;
        }
        manager.addAnimLayer(PRIORITY, new FreshPlayerMovementFrame(player));
        manager.addAnimLayer(PRIORITY_TORSO, new TorsoBreathController(player));
        manager.addAnimLayer(PRIORITY_ACTION, new WeaponActionController(player));
    }
}
