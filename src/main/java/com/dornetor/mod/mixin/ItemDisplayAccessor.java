package com.dornetor.mod.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.ItemDisplay.class)
public interface ItemDisplayAccessor {

    /**
     * Exposes ItemDisplay's private getItemStack, so other code can read the displayed stack by
     * casting the entity.
     */
    @Invoker("getItemStack")
    ItemStack dornetor$getItemStack();
}
