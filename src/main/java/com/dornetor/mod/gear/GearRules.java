/*
 * Enforces gear rules on the server. refusal decides whether the player's active class and mastery
 * tier allow a gear piece, and onPlayerTick applies it every 10 ticks to the worn armor slots.
 * Refused pieces are unequipped and handed back through giveBack. The same tick pass stores
 * current health in the player's persistent data, pins food and saturation, and normalizes
 * inventory stacks. onLogin reads the stored health back and restores it a few ticks after
 * connection. Creative and spectator players still get the health and food handling but skip every
 * gear check.
 */
package com.dornetor.mod.gear;

import com.dornetor.mod.server.Later;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Garde-fous : compatibilité, maîtrise minimale, satiété, vie. */
public final class GearRules {
    private static final String SAVED_HEALTH = "elvania_health";

    private GearRules() {}

    /** Message si l'objet ne peut pas être porté par ce joueur, sinon null. */
    public static String refusal(Player player, Gear.Info info) {
        PlayerClass cls = PlayerClass.active(player);
        if (cls == null) return "Équipe un livre de classe pour porter cette pièce.";

        GearTable.Piece piece = info.piece();
        if (piece != null && !piece.compat().contains(cls.id)) {
            return "Pièce réservée : " + classNames(piece) + ".";
        }
        int mastery = Mastery.tier(player, cls);
        if (info.tier() > mastery) {
            return "Maîtrise T" + info.tier() + " requise en " + cls.name + " (tu es T" + mastery + ").";
        }
        return null;
    }

    /**
     * Joins the piece's compatible class ids with " / ". It shows the class name when
     * PlayerClass.byId knows the id and the raw id otherwise; an empty compat list gives an empty
     * string.
     */
    public static String classNames(GearTable.Piece piece) {
        StringBuilder sb = new StringBuilder();
        for (String id : piece.compat()) {
            PlayerClass c = PlayerClass.byId(id);
            if (sb.length() > 0) sb.append(" / ");
            sb.append(c != null ? c.name : id);
        }
        return sb.toString();
    }

    /** Maintien toutes les 10 ticks : vie, satiété, normalisation des stacks, vérification d'équipement. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only every tenth tick of the player entity does any work, e.g. ticks 60 and 70 but not
        // 65.
        if (player.tickCount % 10 != 0) return;

        // Sauvegarde de la vie, restaurée à la connexion.
        if (player.tickCount > 60 && player.isAlive()) {
            player.getPersistentData().putFloat(SAVED_HEALTH, player.getHealth());
        }

        // Faim fixée à 19, saturation maintenue à 5 au minimum.
        FoodData food = player.getFoodData();
        if (food.getFoodLevel() != 19) food.setFoodLevel(19);
        if (food.getSaturationLevel() < 5f) food.setSaturation(5f);

        // This return comes after the health and food steps, so those still apply to creative and
        // spectator players while all gear normalization and checks are skipped.
        if (player.isCreative() || player.isSpectator()) return;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack s = inv.items.get(i);
            if (Gear.isGearItem(s)) Gear.normalize(s, player);
            else VanillaGear.normalize(s);
        }
        WeaponGear.enforce(player);
        for (EquipmentSlot slot : GearTable.SLOTS) {
            ItemStack worn = player.getItemBySlot(slot);
            if (!Gear.isGearItem(worn)) {
                // A copy is written back only when normalize reports a change, so the slot is set
                // again with a fresh stack instead of relying on the in-place edit.
                if (VanillaGear.normalize(worn)) player.setItemSlot(slot, worn.copy());
                continue;
            }
            if (Gear.normalize(worn, player)) player.setItemSlot(slot, worn.copy());
            Gear.Info info = Gear.read(worn);
            if (info == null) continue;
            String why = refusal(player, info);
            if (why != null) {
                // The stack is copied before the slot is emptied, then returned to the inventory
                // or dropped. The reason appears in red on the action bar, since
                // displayClientMessage gets true.
                ItemStack removed = player.getItemBySlot(slot).copy();
                player.setItemSlot(slot, ItemStack.EMPTY);
                giveBack(player, removed);  // jamais de destruction
                player.displayClientMessage(Component.literal(why).withStyle(ChatFormatting.RED), true);
            }
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Without a stored value nothing is restored, for example on a player's first connection.
        if (!player.getPersistentData().contains(SAVED_HEALTH)) return;
        float saved = player.getPersistentData().getFloat(SAVED_HEALTH);
        // Restauration différée de quelques ticks.
        Later.run(5, () -> {
            // The delayed task only ever raises health, capped at the current max health. It does
            // nothing if the player died or disconnected in the meantime.
            if (player.isAlive() && !player.hasDisconnected() && saved > player.getHealth())
                player.setHealth(Math.min(saved, player.getMaxHealth()));
        });
    }

    public static void giveBack(ServerPlayer player, ItemStack stack) {
        // Inventory.add shrinks the stack by what it could insert. The method stops here only when
        // everything fit; otherwise the remainder is dropped.
        if (player.getInventory().add(stack) && stack.isEmpty()) return;
        ItemEntity drop = player.drop(stack, false);
        // The dropped remainder is targeted at this player, never despawns and can be picked up at
        // once.
        if (drop != null) {
            drop.setTarget(player.getUUID());
            drop.setUnlimitedLifetime();
            drop.setNoPickUpDelay();
        }
    }
}
