// Stand-in for Minecraft (net.minecraft.client.multiplayer.MultiPlayerGameMode): holds only what this mod calls.
// The player's actions go to the server through the connection's link.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private int destroyProgress = -1;
    /** The hotbar slot last told to the server (it starts on slot 0, as the server's player). */
    private int carriedIndex;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public GameType getGameModeForPlayer() {
        return localPlayerMode;
    }

    public boolean canHurtPlayer() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }

    /** One client tick: a change of the held slot goes to the server. */
    public void tick() {
        ensureHasSentCarriedItem();
    }

    /** Tells the server the hotbar slot the player holds when it changed (the carried-item packet). */
    public void ensureHasSentCarriedItem() {
        if (minecraft.player == null) return;
        int selected = minecraft.player.getInventory().selected;
        if (selected != carriedIndex) {
            carriedIndex = selected;
            connection.send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(selected));
        }
    }

    public int getDestroyStage() {
        return destroyProgress;
    }

    public boolean destroyBlock(BlockPos pos) {
        ensureHasSentCarriedItem();
        destroyProgress = -1;
        connection.server().destroyBlock(pos);
        return true;
    }

    /**
     * A left-click on a block: LeftClickBlock START on the client (it may cancel), then the block is
     * broken as if held until it gives way (the server sees START, STOP and the break).
     */
    public boolean startDestroyBlock(BlockPos pos, net.minecraft.core.Direction face) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
                .LeftClickBlock(minecraft.player, minecraft.level, pos, net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
                .LeftClickBlock.Action.START, minecraft.player.getMainHandItem())).isCanceled()) return false;
        return destroyBlock(pos);
    }

    public void attack(Player player, Entity target) {
        ensureHasSentCarriedItem();
        connection.server().attack(target.getId());
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        connection.server().clickContainer(containerId, slotId, button, clickType);
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.server().clickMenuButton(containerId, buttonId);
    }

    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        connection.server().setCreativeSlot(slot, stack);
    }
}
