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

    /**
     * A right-click on a block at the hit point: done on the client first (RightClickBlock, which may
     * cancel, then the block's use with the item, its own use, the item's use on it), and the
     * server is told in every case and does it again on its side.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.client.player.LocalPlayer player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        ensureHasSentCarriedItem();
        net.minecraft.world.InteractionResult result = useItemOnHere(player, hand, hit);
        connection.server().useItemOn(hand, hit);
        return result;
    }

    private net.minecraft.world.InteractionResult useItemOnHere(Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.world.level.Level level = minecraft.level;
        ItemStack stack = player.getItemInHand(hand);
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player
                .PlayerInteractEvent.RightClickBlock(player, level, hand, hit.getBlockPos(), stack));
        if (event.isCanceled()) return event.getCancellationResult();
        if (localPlayerMode == GameType.SPECTATOR) return net.minecraft.world.InteractionResult.SUCCESS;
        return net.minecraft.server.level.ServerPlayerGameMode.useOn(player, level, stack, hand, hit);
    }

    /** A right-click with the held item into the air: on the client (RightClickItem, the item's use), then the server. */
    public net.minecraft.world.InteractionResult useItem(Player player, net.minecraft.world.InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return net.minecraft.world.InteractionResult.PASS;
        ensureHasSentCarriedItem();
        ItemStack stack = player.getItemInHand(hand);
        net.minecraft.world.InteractionResult result;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) {
            result = net.minecraft.world.InteractionResult.PASS;
        } else {
            var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player
                    .PlayerInteractEvent.RightClickItem(player, minecraft.level, hand, stack));
            if (event.isCanceled()) {
                result = event.getCancellationResult();
            } else {
                var used = stack.getItem().use(minecraft.level, player, hand);
                if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
                result = used.getResult();
            }
        }
        connection.server().useItem(hand);
        return result;
    }

    /** A right-click on an entity at the hit point (EntityInteractSpecific on the client); the server is told. */
    public net.minecraft.world.InteractionResult interactAt(Player player, Entity target,
            net.minecraft.world.phys.EntityHitResult hit, net.minecraft.world.InteractionHand hand) {
        ensureHasSentCarriedItem();
        connection.server().interact(target.getId(), hand, hit.getLocation());
        if (localPlayerMode == GameType.SPECTATOR) return net.minecraft.world.InteractionResult.PASS;
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player
                .PlayerInteractEvent.EntityInteractSpecific(player, minecraft.level, hand, target, player.getItemInHand(hand)));
        return event.isCanceled() ? event.getCancellationResult() : net.minecraft.world.InteractionResult.PASS;
    }

    /** A right-click on an entity (EntityInteract on the client, then the entity's own use); the server is told. */
    public net.minecraft.world.InteractionResult interact(Player player, Entity target, net.minecraft.world.InteractionHand hand) {
        ensureHasSentCarriedItem();
        connection.server().interact(target.getId(), hand, null);
        if (localPlayerMode == GameType.SPECTATOR) return net.minecraft.world.InteractionResult.PASS;
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player
                .PlayerInteractEvent.EntityInteract(player, minecraft.level, hand, target, player.getItemInHand(hand)));
        return event.isCanceled() ? event.getCancellationResult() : target.interact(player, hand);
    }
}
