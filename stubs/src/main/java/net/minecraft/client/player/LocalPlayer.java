// Stand-in for Minecraft (net.minecraft.client.player.LocalPlayer): holds only what this mod calls.
// The player on this client; what it does goes to the server through its connection.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;
    private final StatsCounter stats = new StatsCounter();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    public StatsCounter getStats() {
        return stats;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** Reads the movement keys, then ticks as any player. */
    @Override
    public void tick() {
        readInput();
        super.tick();
    }

    /** Reads the movement keys held now; the player sneaks while the sneak key is held, and the server is told when that changes. */
    public void readInput() {
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        boolean sneaking = isShiftKeyDown();
        setShiftKeyDown(input.shiftKeyDown);
        if (sneaking != input.shiftKeyDown) {
            connection.server().shiftKeyDown(input.shiftKeyDown);
        }
    }

    /** Chat lines go to the chat box, action-bar lines above the hotbar. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.getChat().addMessage(message);
        }
    }

    /** Tells the server, then goes back to the own inventory and closes the screen. */
    public void closeContainer() {
        connection.server().closeContainer(containerMenu.containerId);
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }
}
