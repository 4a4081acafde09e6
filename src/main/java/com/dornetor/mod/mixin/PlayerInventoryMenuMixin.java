/*
 * Makes every player's inventory menu a FoxInventoryMenu, on the server and on the client alike,
 * by replacing the InventoryMenu that the Player constructor builds. The vanilla slots 0 to 45 keep
 * their places, and the mod's slots 46 to 116 (equipment, extended inventory, cosmetics, bags, bag
 * contents and the class book) follow them.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.inventory.FoxInventoryMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Menu inventaire du joueur : {@code new InventoryMenu(...)} du constructeur de
 * {@link Player} devient {@code new FoxInventoryMenu(...)}, des deux côtés.
 */
@Mixin(Player.class)
public abstract class PlayerInventoryMenuMixin {

    @Redirect(method = "<init>", at = @At(value = "NEW", target = "net/minecraft/world/inventory/InventoryMenu"))
    private InventoryMenu dornetor$foxMenu(Inventory inventory, boolean localWorld, Player owner) {
        return new FoxInventoryMenu(inventory, localWorld, owner);
    }
}
