// Stand-in for Minecraft (net.minecraft.client.player.LocalPlayer): holds only what this mod calls.
// The player on this client; what it does goes to the server through its connection.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.stats.StatsCounter;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;
    private final StatsCounter stats = new StatsCounter();
    /** The op level the server gave this player (0 until it says). */
    private int permissionLevel;
    /** Where this client last told the server its vehicle stands. */
    private Vec3 vehicleSent;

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

    @Override
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** Reads the movement keys, then ticks as any player. */
    @Override
    public void tick() {
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        // The player sneaks while the sneak key is held; the server is told when that changes.
        if (isShiftKeyDown() != input.shiftKeyDown) connection.server().shiftKeyDown(input.shiftKeyDown);
        setShiftKeyDown(input.shiftKeyDown);
        super.tick();
        // The vehicle this client drives: its place goes to the server (the move-vehicle packet).
        Entity root = getRootVehicle();
        if (root != this && root.isControlledByLocalInstance()
                && (vehicleSent == null || !vehicleSent.equals(root.position()))) {
            vehicleSent = root.position();
            connection.send(new ServerboundMoveVehiclePacket(root));
        }
    }

    /** The movement keys steer: sideways and forward, as the input read them this tick. */
    @Override
    public void aiStep() {
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        super.aiStep();
    }

    /** The player's own moves are made on the server (the start's walk), which places this player after them. */
    @Override
    public void travel(Vec3 input) {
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
