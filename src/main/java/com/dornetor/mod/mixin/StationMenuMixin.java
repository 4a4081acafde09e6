/*
 * Adds the extra slots from StorageExtras to the vanilla crafting and processing station menus
 * when they are constructed. The player is found through the menu's inventory slots, and slots are
 * added through ContainerMenuAccessor. Slots appended at the end leave vanilla indices unchanged.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.inventory.StorageExtras;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The crafting-station twin of {@link StorageMenuMixin}: our extra slots are
 * appended after the vanilla slots of each listed station menu, so their
 * indices are untouched.
 */
@Mixin({
    // One mixin applies to all listed menus. AbstractFurnaceMenu covers its furnace, smoker and
    // blast-furnace subclasses.
    CraftingMenu.class,
    AbstractFurnaceMenu.class,
    BrewingStandMenu.class,
    StonecutterMenu.class,
    AnvilMenu.class,
    SmithingMenu.class,
    GrindstoneMenu.class,
    CartographyTableMenu.class,
    EnchantmentMenu.class
})
public abstract class StationMenuMixin {

    // Set once the extras are added; it stops them from being added twice.
    @Unique private boolean dornetor$extras;

    @Inject(method = "<init>*", at = @At("TAIL"))
    private void dornetor$addExtras(CallbackInfo ci) {
        // The hook is on every constructor, and a constructor that delegates to another reaches
        // this TAIL twice; the flag keeps the second pass from adding slots again.
        if (this.dornetor$extras) return;
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        Inventory inv = null;
        // The player is taken from the first slot backed by a player Inventory.
        for (Slot s : self.slots) {
            if (s.container instanceof Inventory i) { inv = i; break; }
        }
        // A menu with no player-inventory slots gets no extras, and the flag stays false.
        if (inv == null) return;
        this.dornetor$extras = true;
        // addSlot is protected and this mixin does not extend the menu class, so slots are added
        // through the accessor.
        StorageExtras.add(inv.player,
                slot -> ((ContainerMenuAccessor) self).dornetor$addSlot(slot));
    }
}
