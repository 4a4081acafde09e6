/*
 * Runs two kinds of tagged Interaction buttons for an armour display, through the same click and
 * attack handling as the arena. A rarity button stores a per-player rarity from its zrikon_r= tag.
 * A give button reads class and tier from its own tags and asks Gear.makeCrafted for one piece per
 * armour slot. It uses the rarity the player last picked, or -1. Pieces that do not fit in the
 * inventory are dropped at the player.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.gear.GearTable;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Vitrine de l'armure Zrikon : le bouton de don remet, côté serveur, les 4 pièces
 * fabriquées (classe, tier) dans la rareté choisie au bouton de rareté. Les boutons
 * lisent leurs réglages dans leurs tags, comme l'arène.
 */
public final class ZrikonShowcase {

    private ZrikonShowcase() {}

    /** Rareté choisie par chaque joueur (-1 par défaut). */
    private static final Map<UUID, Integer> RARITY = new ConcurrentHashMap<>();
    /**
     * Slots are asked in this order, so a full inventory drops the later pieces first.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Cancelled with SUCCESS when a showcase button is clicked, so no vanilla interaction follows.
     */
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (handle(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Cancelling stops the hit on the button, so a left click acts as a button press too.
     */
    public static void onAttack(AttackEntityEvent event) {
        if (handle(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns the text after the first tag starting with prefix, in the set's iteration order, or
     * null when none matches.
     */
    private static String tag(Entity e, String prefix) {
        for (String t : e.getTags())
            if (t.startsWith(prefix)) return t.substring(prefix.length());
        return null;
    }

    private static boolean handle(Player player, Entity target) {
        // Returns false only for non-button entities. A button carrying both tags acts only as a
        // rarity button.
        if (!(target instanceof Interaction it)) return false;
        Set<String> tags = it.getTags();
        boolean give = tags.contains("zrikon_give");
        boolean pick = tags.contains("zrikon_rarity");
        if (!give && !pick) return false;
        if (!(player instanceof ServerPlayer p)) return true;

        if (pick) {
            // A missing or non-numeric zrikon_r= gives -1, the same as never picking.
            int r = parse(tag(it, "zrikon_r="), -1);
            // Entries are never removed, so a choice lasts until restart and applies to every give
            // button.
            RARITY.put(p.getUUID(), r);
            p.displayClientMessage(Component.literal("Rareté choisie : ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(GearTable.rarityName(r))
                            .withStyle(s -> s.withColor(TextColor.fromRgb(GearTable.rarityColor(r))))), true);
            p.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.6F, 1.2F);
            return true;
        }

        // cls may be null when the tag is missing; it is passed to makeCrafted as is.
        String cls = tag(it, "zrikon_c=");
        // Tier falls back to 1 when zrikon_t= is missing or not a number.
        int tier = parse(tag(it, "zrikon_t="), 1);
        int rarity = RARITY.getOrDefault(p.getUUID(), -1);
        int given = 0;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack s = Gear.makeCrafted(cls, tier, rarity, slot);
            // Empty stacks are skipped and do not count toward the total given.
            if (s.isEmpty()) continue;
            given++;
            if (!p.getInventory().add(s)) p.drop(s, false);
        }
        // Zero means all four slots returned empty, which is reported with the class and tier that
        // were asked for.
        if (given == 0) {
            p.displayClientMessage(Component.literal("Set introuvable (" + cls + " T" + tier + ")")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        p.displayClientMessage(Component.literal("Set Zrikon T" + tier + " reçu ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal("[" + GearTable.rarityName(rarity) + "]")
                        .withStyle(s -> s.withColor(TextColor.fromRgb(GearTable.rarityColor(rarity))))), true);
        p.playNotifySound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 0.8F, 1.0F);
        return true;
    }

    private static int parse(String s, int fallback) {
        try {
            // Null input and NumberFormatException both return fallback, so a bad tag never throws
            // out of handle.
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
