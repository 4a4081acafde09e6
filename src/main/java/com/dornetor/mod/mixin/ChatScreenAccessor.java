/*
 * Exposes ChatScreen's private insertText method and input box. Callers cast a ChatScreen to this
 * interface, and Mixin generates the bodies.
 */
package com.dornetor.mod.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Accès aux parties privées de {@link ChatScreen}. */
@Mixin(ChatScreen.class)
public interface ChatScreenAccessor {

    /**
     * The override flag passes straight through to ChatScreen's own insertText.
     */
    @Invoker("insertText")
    void foxdeathmod$insertText(String text, boolean override);

    @Accessor("input")
    EditBox foxdeathmod$input();
}
