package com.dornetor.mod.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Gestion serveur de l'effet "GELÉ".
 *
 * Pendant la durée de gel, un AttributeModifier ADD_MULTIPLIED_TOTAL -1 sur
 * generic.movement_speed annule tout déplacement. Le joueur ne peut plus bouger
 * jusqu'à expiration du timer.
 *
 * Lifecycle :
 *  - On freeze un joueur déjà gelé : on remet juste le timeout à jour, sans
 *    re-ajouter le modifier.
 *  - Le tick décrémente chaque entrée ; quand 0, on retire le modifier.
 */
public final class FreezeManager {

    private FreezeManager() {}

    private static final ResourceLocation FREEZE_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "spell_freeze");

    private static final class Entry {
        /**
         * The player reference is kept so the tick loop can reach the player without a lookup, and
         * can notice when the player was removed or died.
         */
        final ServerPlayer player;
        int ticksLeft;

        Entry(ServerPlayer player, int ticksLeft) {
            this.player = player;
            this.ticksLeft = ticksLeft;
        }
    }

    private static final Map<UUID, Entry> frozen = new HashMap<>();

    /** Active (ou prolonge) le gel pour {@code ticks}. Idempotent par joueur. */
    public static void freeze(ServerPlayer player, int ticks) {
        Entry existing = frozen.get(player.getUUID());
        if (existing != null) {
            // Prolonge le gel - pas de doublon de modifier.
            existing.ticksLeft = ticks;
            return;
        }
        applyModifier(player);
        frozen.put(player.getUUID(), new Entry(player, ticks));
    }

    public static boolean isFrozen(UUID playerId) {
        return frozen.containsKey(playerId);
    }

    /** Tick serveur : décrémente les timers et retire les modifiers expirés. */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (frozen.isEmpty()) return;
        Iterator<Entry> it = frozen.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // Entries for dead or removed players are dropped without removing the modifier;
            // because it is transient, it is not saved with the player.
            if (!e.player.isAlive() || e.player.isRemoved()) {
                // Joueur déconnecté ou mort : on nettoie sans toucher aux attributs.
                it.remove();
                continue;
            }
            e.ticksLeft--;
            if (e.ticksLeft <= 0) {
                removeModifier(e.player);
                it.remove();
            }
        }
    }

    private static void applyModifier(ServerPlayer player) {
        AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        // Removing any modifier with the same id first means that adding it cannot fail because of
        // a duplicate id.
        attr.removeModifier(FREEZE_MODIFIER_ID);
        // ADD_MULTIPLIED_TOTAL with -1 multiplies the final speed by (1 - 1), so speed becomes 0
        // whatever the other modifiers are.
        attr.addTransientModifier(new AttributeModifier(
                FREEZE_MODIFIER_ID, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removeModifier(ServerPlayer player) {
        AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) attr.removeModifier(FREEZE_MODIFIER_ID);
    }
}
