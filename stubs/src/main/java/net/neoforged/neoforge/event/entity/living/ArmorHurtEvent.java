// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.ArmorHurtEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ArmorHurtEvent extends PlayerEvent implements ICancellableEvent {
    private final EnumMap<EquipmentSlot, ArmorEntry> armorEntries;

    public ArmorHurtEvent(EnumMap<EquipmentSlot, ArmorEntry> armorEntries, Player player) {
        super(player);
        this.armorEntries = armorEntries;
    }

    public Map<EquipmentSlot, ArmorEntry> getArmorMap() {
        return armorEntries;
    }

    public float getNewDamage(EquipmentSlot slot) {
        ArmorEntry e = armorEntries.get(slot);
        return e == null ? 0f : e.newDamage;
    }

    public void setNewDamage(EquipmentSlot slot, float damage) {
        ArmorEntry e = armorEntries.get(slot);
        if (e != null) e.newDamage = damage;
    }

    public static class ArmorEntry {
        public final ItemStack armorItemStack;
        public final float originalDamage;
        public float newDamage;

        public ArmorEntry(ItemStack armorItemStack, float damage) {
            this.armorItemStack = armorItemStack;
            this.originalDamage = damage;
            this.newDamage = damage;
        }
    }
}
