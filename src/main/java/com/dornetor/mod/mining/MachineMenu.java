/*
 * Builds the container menu shared by all multiblock machines. It binds 121 slots in a fixed
 * order: 12 input, 2 fuel, 8 output, 27 main inventory, 9 hotbar, 13 extended inventory, 2 worn
 * bags and 48 bag cells, with the public constants giving each group's start index. The client
 * constructor reads the block position from the opening buffer, and both sides look up the
 * MachineBlockEntity there. When it is missing, placeholder containers of the same sizes keep
 * every index aligned. The machine kind decides slot visibility and insertion through accepts and
 * MachineRecipes.fuelValue, and quickMoveStack applies the same rules to shift-clicks.
 */
package com.dornetor.mod.mining;

import com.dornetor.mod.inventory.BagEquipmentAttachmentContainer;
import com.dornetor.mod.inventory.BagExtInventoryAttachmentContainer;
import com.dornetor.mod.inventory.ExtInventoryAttachmentContainer;
import com.dornetor.mod.item.BagItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * GUI multiblocs multifonction : le contenu accepté et le fioul diffèrent selon
 * la machine. Slots : entrée, fioul, sortie, inventaire, inventaire étendu, sacs et leur contenu.
 */
public class MachineMenu extends AbstractContainerMenu {
    /**
     * Menu type registry; it must be attached to the mod event bus through register for TYPE to
     * resolve.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "foxdeathmod");
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> TYPE =
            MENUS.register("mining_machine", () -> IMenuTypeExtension.create(MachineMenu::new));

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }

    public final BlockPos pos;
    private final MachineBlockEntity machine;
    private final Machine kind;

    /**
     * Each start index equals the previous one plus that group's size, e.g. MAIN0 22 = OUT0 14 + 8
     * output slots, and BAG_EXT0 73 = BAG0 71 + 2 bag slots.
     */
    public static final int IN0 = 0, FUEL0 = 12, OUT0 = 14, MAIN0 = 22, HOTBAR0 = 49,
            EXT0 = 58, BAG0 = 71, BAG_EXT0 = 73;

    public MachineMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Client path: the block position is the only payload read from the opening buffer.
        this(id, inv, buf.readBlockPos());
    }

    public MachineMenu(int id, Inventory inv, BlockPos pos) {
        super(TYPE.get(), id);
        this.pos = pos;
        // With no MachineBlockEntity at pos, machine stays null and kind falls back to CRUSHER,
        // and stillValid then closes the menu.
        this.machine = inv.player.level().getBlockEntity(pos) instanceof MachineBlockEntity be ? be : null;
        this.kind = machine != null ? machine.machine() : Machine.CRUSHER;

        Container input = machine != null ? machine.input : new SimpleContainer(12);
        Container fuel = machine != null ? machine.fuelBox : new SimpleContainer(2);
        Container output = machine != null ? machine.output : new SimpleContainer(8);

        for (int i = 0; i < 12; i++) addSlot(new Slot(input, i, 0, 0) {
            @Override public boolean mayPlace(ItemStack s) { return accepts(kind, s); }
            // Generators hide their input and output slots, but the slots still exist so later
            // indices do not shift.
            @Override public boolean isActive() { return kind.kind != Machine.Kind.GENERATOR; }
        });
        for (int i = 0; i < 2; i++) addSlot(new Slot(fuel, i, -10000, -10000) {
            // Takes only items with a positive fuel value, and only on machines whose kind burns
            // fuel.
            @Override public boolean mayPlace(ItemStack s) { return kind.fuel && MachineRecipes.fuelValue(s) > 0; }
            @Override public boolean isActive() { return kind.fuel; }
        });
        for (int i = 0; i < 8; i++) addSlot(new Slot(output, i, 0, 0) {
            @Override public boolean mayPlace(ItemStack s) { return false; }
            @Override public boolean isActive() { return kind.kind != Machine.Kind.GENERATOR; }
        });
        // Main inventory slots 9 to 35 are bound before hotbar slots 0 to 8, matching MAIN0 and
        // HOTBAR0.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inv, 9 + r * 9 + c, 0, 0));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 0, 0));
        // On the server the slots edit the player's attachment; the client binds an empty 13-slot
        // placeholder that the menu sync fills.
        Container ext = inv.player instanceof ServerPlayer sp ? new ExtInventoryAttachmentContainer(sp) : new SimpleContainer(13);
        for (int i = 0; i < 13; i++) addSlot(new Slot(ext, i, 0, 0));
        // Les 2 slots de sac portés.
        Container bags = inv.player instanceof ServerPlayer sp2 ? new BagEquipmentAttachmentContainer(sp2) : new SimpleContainer(2);
        for (int i = 0; i < 2; i++) addSlot(new Slot(bags, i, 0, 0) {
            @Override public boolean mayPlace(ItemStack s) { return s.getItem() instanceof BagItem; }
        });
        // Contenu des sacs (24 cases/sac) ; n'accepte que ce que le sac équipé peut contenir.
        Container bagExt = inv.player instanceof ServerPlayer sp3 ? new BagExtInventoryAttachmentContainer(sp3) : new SimpleContainer(48);
        int per = 24;
        for (int i = 0; i < 48; i++) {
            // Maps the flat index to a bag and a cell, e.g. i = 30 gives bag 1, cell 6.
            final int local = i % per, bag = i / per;
            addSlot(new Slot(bagExt, i, 0, 0) {
                @Override public boolean mayPlace(ItemStack s) {
                    // Reads the bag worn in that slot at insertion time, so swapping the bag
                    // changes what its cells accept.
                    return BagItem.canHold(bags.getItem(bag), local, s);
                }
            });
        }
    }

    /** Le contenu accepté dépend de la machine (aucun pour les générateurs). */
    public static boolean accepts(Machine m, ItemStack s) {
        // Empty stacks are refused before any recipe lookup.
        if (s.isEmpty()) return false;
        if (m.kind == Machine.Kind.NONE || m.kind == Machine.Kind.GENERATOR) return false;
        // Jamais un sac non vide : évite les sacs imbriqués.
        if (BagItem.hasContents(s)) return false;
        // Alloy-style machines check each ingredient on its own; other machines need a
        // single-input recipe for the item.
        return m.alloyLike() ? MachineRecipes.alloyIngredient(m, s) : MachineRecipes.simpleFor(m, s) != null;
    }

    public MachineBlockEntity machine() { return machine; }
    public Machine kind() { return kind; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        // Indices below MAIN0 are machine slots; their stacks go to the whole player area up to
        // END, bag cells included.
        if (index < MAIN0) {
            if (!moveItemStackTo(s, MAIN0, END, false)) return ItemStack.EMPTY;
        } else if (kind.fuel && MachineRecipes.fuelValue(s) > 0) {
            if (!moveItemStackTo(s, FUEL0, OUT0, false)) return ItemStack.EMPTY;
        } else if (accepts(kind, s)) {
            if (!moveItemStackTo(s, IN0, FUEL0, false)) return ItemStack.EMPTY;
        } else {
            // An item that fits neither group is not moved, and EMPTY signals that nothing
            // changed.
            return ItemStack.EMPTY;
        }
        // A stack moved in full clears the source slot; a partial move only marks the slot
        // changed.
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    /**
     * 58 + 13 + 2 + 48 = 121, one past the last slot. It is a compile-time constant, so using it
     * above its declaration is valid.
     */
    private static final int END = EXT0 + 13 + 2 + 48; // fin : inventaire étendu(13) + sacs(2) + contenu(48)

    @Override
    public boolean stillValid(Player player) {
        // Needs a live block entity and the player within 8 blocks (64 squared) of the block
        // centre.
        return machine != null && !machine.isRemoved()
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }
}
