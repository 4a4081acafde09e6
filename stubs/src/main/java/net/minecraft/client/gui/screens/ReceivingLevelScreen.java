// Stand-in for Minecraft (net.minecraft.client.gui.screens.ReceivingLevelScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;
import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    private final BooleanSupplier levelReceived;
    private final Reason reason;

    public ReceivingLevelScreen(BooleanSupplier levelReceived, Reason reason) {
        super(Component.translatable("connect.joining"));
        this.levelReceived = levelReceived;
        this.reason = reason;
    }

    /** Closes itself once the level has arrived. */
    @Override
    public void tick() {
        if (levelReceived.getAsBoolean()) {
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    public enum Reason {
        /**
         * Only OTHER exists here; the game also has nether portal and end portal reasons.
         */
        OTHER;
    }
}
