/*
 * Reports whether the player is holding the jump key, read from the client's options.
 */
package com.dornetor.mod.client.drakonin;

import net.minecraft.client.Minecraft;

public final class DrakoninClientInput {
    private DrakoninClientInput() {}

    public static boolean jumpDown() {
        return Minecraft.getInstance().options.keyJump.isDown();
    }
}
