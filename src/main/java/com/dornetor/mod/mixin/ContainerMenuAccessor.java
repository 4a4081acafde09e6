/*
 * Exposes the protected addSlot of every container menu, so outside code can cast a menu to this
 * interface and append slots after the menu is built.
 */
package com.dornetor.mod.mixin;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accès à {@link net.minecraft.world.inventory.AbstractContainerMenu#addSlot(Slot)}
 * (protected), pour ajouter des slots à un menu existant.
 */
@Mixin(AbstractContainerMenu.class)
public interface ContainerMenuAccessor {

    /**
     * A slot added this way takes the next index in the menu's slot list, after the ones the menu
     * created itself.
     */
    @Invoker("addSlot")
    Slot dornetor$addSlot(Slot slot);
}
