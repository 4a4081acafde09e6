/*
 * Lets screens move a slot after the menu built it. Slot.x and Slot.y are final, so the setters
 * need @Mutable; callers cast a Slot to this interface, and Mixin generates the bodies.
 */
package com.dornetor.mod.mixin;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accès en écriture à la position d'un {@link Slot} (champs finaux). */
@Mixin(Slot.class)
public interface SlotAccessor {

    @Accessor("x")
    int getX();

    @Accessor("y")
    int getY();

    /**
     * Moves the slot's drawing and its hover and click zone together, since both read the same
     * field.
     */
    @Mutable
    @Accessor("x")
    void setX(int x);

    @Mutable
    @Accessor("y")
    void setY(int y);
}
