/*
 * Exposes the package-private getText of a text display entity to code outside that package.
 */
package com.dornetor.mod.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code Display.TextDisplay#getText}. */
@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {
    @Invoker("getText")
    Component dornetor$getText();
}
