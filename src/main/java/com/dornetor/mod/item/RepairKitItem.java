/*
 * Consumable repair kit that clears all damage from an Elvania weapon or armour piece when
 * right-clicked onto it inside an open inventory. Both inventory hooks send the kit and the target
 * stack to use. use works only on the server: it calls repair and shows either the success line or
 * the returned error on the action bar. repair runs its checks in a fixed order (damageable,
 * readable tier, family against armour class, exact tier, existing damage), and the first failing
 * check decides the message. Tier and family are fixed when the item is constructed.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.gear.WeaponGear;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Kit de réparation consommable : remet à 100 % une arme ou une armure Elvania du même tier.
 *
 * <p>3 familles de kit :
 * <ul>
 *   <li><b>de forge</b> (défaut) — armes et armures lourdes (guerrier, paladin) ;</li>
 *   <li><b>textile</b> — armures en tissu (mage, prêtre) ;</li>
 *   <li><b>de cuir</b> — armures en cuir (voleur, archer).</li>
 * </ul></p>
 *
 * S'utilise par clic droit avec le kit sur la pièce, dans l'inventaire.
 * Compatibilité tier uniquement (kit T{N} → pièce T{N}).
 */
public class RepairKitItem extends Item {

    /**
     * Must equal the target's tier from tierOf exactly, so a T2 kit is refused on a T3 piece with
     * a message naming the kit needed.
     */
    public final int tier;
    public final Family family;

    /** Familles de kit. {@code classes} = classes dont ce kit répare les armures. */
    public enum Family {
        /**
         * Class ids are compared with Gear.Info.classId; pieces that only WeaponGear can read have
         * no class, and repair lets only FORGE take them.
         */
        FORGE("de forge", "lourde (Guerrier, Paladin)", Set.of("guerrier", "paladin")),
        TEXTILE("textile", "en tissu (Mage, Prêtre)",
                Set.of("mage_feu", "mage_givre", "mage_arcanes", "mage_wizard", "clerc")),
        LEATHER("de cuir", "en cuir (Voleur, Archer)", Set.of("voleur", "archer"));

        public final String suffix;   // complément du nom du kit dans les messages
        public final String armor;    // type d'armure visé
        /**
         * Package-private; only repair reads it, to check an armour piece's class.
         */
        final Set<String> classes;    // classes autorisées sur ces pièces

        Family(String suffix, String armor, Set<String> classes) {
            this.suffix = suffix;
            this.armor = armor;
            this.classes = classes;
        }
    }

    /** Kit de forge par défaut. */
    public RepairKitItem(int tier, Properties props) {
        this(tier, Family.FORGE, props);
    }

    public RepairKitItem(int tier, Family family, Properties props) {
        super(props);
        this.tier = tier;
        this.family = family;
    }

    /** Tier Elvania d'un stack (arme ou armure), ou 0 si non lisible. */
    public static int tierOf(ItemStack stack) {
        // Armour data is tried before weapon data; a stack that matches neither gives 0, which
        // repair reports as having no Elvania tier.
        Gear.Info g = Gear.read(stack);
        if (g != null) return g.tier();
        WeaponGear.Info w = WeaponGear.read(stack);
        return w != null ? w.weapon().tier() : 0;
    }

    /** Vérifie la cible et répare. Renvoie null si succès, sinon un message d'échec. */
    private String repair(ItemStack kit, ItemStack target, Player player) {
        if (target.isEmpty() || !target.isDamageableItem()) {
            return "Ce n'est pas une arme ni une armure";
        }
        int targetTier = tierOf(target);
        if (targetTier == 0) {
            return "Cette pièce n'a pas de tier Elvania";
        }
        // Gear is read again to get the class. A null here with a non-zero tier means only
        // WeaponGear could read the piece, which the next check limits to forge kits.
        Gear.Info gear = Gear.read(target);
        if (gear != null && !family.classes.contains(gear.classId())) {
            return "Ce kit " + family.suffix + " ne répare que les armures " + family.armor;
        }
        if (gear == null && family != Family.FORGE) {
            return "Ce kit " + family.suffix + " ne répare que les armures " + family.armor;
        }
        // The tier is checked after the family, so a kit of the wrong family and tier reports the
        // family message.
        if (targetTier != tier) {
            return "Il faut un kit T" + targetTier + " pour cette pièce (celui-ci est T" + tier + ")";
        }
        // Refusing an undamaged piece keeps the kit from being spent for nothing.
        if (target.getDamageValue() == 0) {
            return "Cette pièce est déjà en parfait état";
        }

        target.setDamageValue(0);
        // Players in creative (instabuild) keep the kit.
        if (!player.getAbilities().instabuild) {
            kit.shrink(1);
        }
        // A null player makes the sound play for every nearby player, the user included.
        player.level().playSound(null, player.blockPosition(), SoundEvents.SMITHING_TABLE_USE,
                SoundSource.PLAYERS, 0.8f, 1.1f);
        return null; // succès
    }

    private boolean use(ItemStack kit, ItemStack target, Player player) {
        // The client claims the click without repairing, so both sides handle it while only the
        // server changes the stacks.
        if (player.level().isClientSide) return true; // le serveur fait foi
        String err = repair(kit, target, player);
        player.displayClientMessage(err == null
                ? Component.literal("Réparé à 100 % : " + target.getHoverName().getString())
                        .withStyle(ChatFormatting.GREEN)
                : Component.literal(err).withStyle(ChatFormatting.RED), true);
        return true;
    }

    /** Clic droit avec le kit SUR une pièce dans une case d'inventaire ouvert. */
    public boolean overrideStackedOnOther(ItemStack kit, Slot slot, ClickAction action, Player player) {
        // Only a right-click (SECONDARY) on a filled slot is handled. Returning false for other
        // kits leaves stacking kits to the normal click handling.
        if (action != ClickAction.SECONDARY || !slot.hasItem()
                || slot.getItem().getItem() instanceof RepairKitItem) return false;
        boolean r = use(kit, slot.getItem(), player);
        // Marks the slot as changed so the reset damage and the shrunk kit are saved and sent to
        // the client.
        slot.setChanged();
        return r;
    }

    /** Pièce maintenue sur le curseur, kit cliqué-droit dans une case. */
    public boolean overrideOtherStackedOnMe(ItemStack kit, ItemStack carried, Slot slot,
            ClickAction action, Player player, SlotAccess access) {
        // Same rules as overrideStackedOnOther, but the piece is the carried stack;
        // slot.setChanged then covers the kit in the slot.
        if (action != ClickAction.SECONDARY || carried.isEmpty()
                || carried.getItem() instanceof RepairKitItem) return false;
        boolean r = use(kit, carried, player);
        slot.setChanged();
        return r;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // The forge family mentions weapons, because repair accepts weapon-only pieces for that
        // family alone.
        lines.add(Component.literal(family == Family.FORGE
                ? "Répare à 100 % une arme ou une armure lourde T" + tier
                : "Répare à 100 % une armure " + family.armor + " T" + tier)
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Clic droit avec le kit sur la pièce, dans l'inventaire")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
