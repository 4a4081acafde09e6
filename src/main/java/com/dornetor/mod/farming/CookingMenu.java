/*
 * Builds the container menu for a cooking table block entity: it exposes the table's 12-slot
 * basket, 8 take-only output slots and 4 flasks, then the player's inventory, a 13-slot extended
 * inventory, 2 bag slots and 48 bag-content slots. Both constructors end in the BlockPos
 * constructor; the network one reads the position from the buffer first. Slots are added in a
 * fixed order, and the index constants below mirror that order, so quickMoveStack depends on the
 * constructor and the constants staying in step.
 */
package com.dornetor.mod.farming;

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

/** Меню стола: корзина ингредиентов, выходные слоты, флаконы и инвентарь игрока. */
public class CookingMenu extends AbstractContainerMenu {

    /**
     * Deferred register for menu types under the "foxdeathmod" namespace; TYPE only resolves after
     * register(bus) has been called with the mod event bus.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "foxdeathmod");

    /**
     * The factory passes CookingMenu::new as the buffer-reading constructor, so the client
     * rebuilds the menu from the block position sent with the open request.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CookingMenu>> TYPE = MENUS.register(
            "cooking_table", () -> IMenuTypeExtension.create(CookingMenu::new));

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }

    /**
     * W and H are not used in this class.
     */
    public static final int W = 412;
    public static final int H = 236;
    /** Корзина 4x3 — левый верхний слот. */
    public static final int BASKET_X = 14;
    public static final int BASKET_Y = 37;
    /** Выходные 4x2, только забирать. */
    public static final int OUTPUT_X = 14;
    public static final int OUTPUT_Y = 103;
    /** Инвентарь игрока 9x3, хотбар под ним. */
    public static final int INV_X = 125;
    public static final int INV_Y = 156;

    public final BlockPos pos;
    private final Container basket;
    private final Container output;
    /** 4 флакона стола — активны только для алхимии. */
    private final Container flasks;
    private final CookingTableBlockEntity table;

    /** Индексы слотов для shift-перемещения. */
    private static final int BASKET0 = 0;
    /**
     * Slot ranges are half-open: basket 0–11, output 12–19, flasks 20–23, main inventory 24–50,
     * hotbar 51–59, extended 60–72, bags 73–74, bag contents 75–122. SLOT_END is therefore 123,
     * one past the last slot.
     */
    private static final int BASKET1 = BASKET0 + 12;
    private static final int OUTPUT1 = BASKET1 + 8;
    /** Флаконы (4 слота). */
    public static final int FLASK0 = OUTPUT1;
    public static final int F1 = FLASK0 + 4;
    public static final int MAIN0 = F1;
    public static final int HOTBAR0 = MAIN0 + 27;
    /** Расширенный inventory — {@code 13} слотов во внешнем контейнере. */
    public static final int EXT0 = HOTBAR0 + 9;
    /** Слоты рюкзаков-нательников (2). */
    public static final int BAG0 = EXT0 + 13;
    public static final int BAG_EXT0 = BAG0 + 2;
    private static final int SLOT_END = BAG_EXT0 + 48;

    /** Создание через {@link IMenuTypeExtension} — BlockPos приезжает по сети. */
    public CookingMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The position must be the first thing written to the buffer, because it is the only thing
        // read here.
        this(id, inv, buf.readBlockPos());
    }

    public CookingMenu(int id, Inventory inv, BlockPos pos) {
        super(TYPE.get(), id);
        this.pos = pos;
        this.table = inv.player.level().getBlockEntity(pos) instanceof CookingTableBlockEntity be ? be : null;
        Container basket = table != null ? table.basket : new SimpleContainer(12);
        this.basket = basket;
        Container output = table != null ? table.output : new SimpleContainer(8);
        this.output = output;
        Container flasks = table != null ? table.flasks : new SimpleContainer(4);
        this.flasks = flasks;
        // With no table, the station defaults to COOKING, which also turns the flask slots off.
        Station station = table != null ? table.station() : Station.COOKING;
        boolean alchemy = station == Station.ALCHEMY;

        for (int i = 0; i < 12; i++) {
            // Grid is 4 columns by 3 rows at 18 px pitch; for example, i = 5 gives column 1, row
            // 1, so x = 14 + 18 = 32 and y = 37 + 18 = 55.
            addSlot(new Slot(basket, i, BASKET_X + (i % 4) * 18, BASKET_Y + (i / 4) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // At an alchemy station flasks are kept out of the basket even if the station
                    // counts them as ingredients, so they can only go into the flask slots.
                    return station.isIngredient(stack)
                            && (!alchemy || !CookingTableBlockEntity.isFlask(stack));
                }
            });
        }
        for (int i = 0; i < 8; i++) {
            Slot slot = new Slot(output, i, OUTPUT_X + (i % 4) * 18, OUTPUT_Y + (i / 4) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Output slots refuse every insert; items can only be taken out.
                    return false;
                }
            };
            addSlot(slot);
        }
        for (int i = 0; i < 4; i++) {
            // Flask slots sit at −10000, −10000, far off any GUI area.
            addSlot(new Slot(flasks, i, -10000, -10000) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return alchemy && CookingTableBlockEntity.isFlask(stack);
                }

                @Override
                public boolean isActive() {
                    // Outside alchemy the slots are inactive, and mayPlace also refuses everything
                    // there.
                    return alchemy;
                }
            });
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Player inventory indices 9–35 are the three main rows, at y 156, 174 and 192.
                addSlot(new Slot(inv, 9 + r * 9 + c, INV_X + c * 18, INV_Y + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            // Hotbar indices 0–8 are drawn 58 px below the first row, which leaves a 4 px gap
            // under the third row.
            addSlot(new Slot(inv, c, INV_X + c * 18, INV_Y + 58));
        }

        // Расширенный inventory — на сервере attachment-контейнер, на клиенте заглушка; слоты в (0,0).
        Container ext = inv.player instanceof ServerPlayer sp
                ? new ExtInventoryAttachmentContainer(sp) : new SimpleContainer(13);
        // The 13 extended slots and the bag slots below are all placed at 0, 0.
        for (int i = 0; i < 13; i++) {
            addSlot(new Slot(ext, i, 0, 0));
        }

        // Слоты рюкзаков-нательников — принимают только рюкзаки.
        boolean server = inv.player instanceof ServerPlayer;
        // On the client the bag slots are backed by a plain two-slot container.
        Container bags = server
                ? new BagEquipmentAttachmentContainer((ServerPlayer) inv.player)
                : new SimpleContainer(2);
        for (int i = 0; i < 2; i++) {
            addSlot(new Slot(bags, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() instanceof BagItem;
                }
            });
        }
        Container bagExt = server
                ? new BagExtInventoryAttachmentContainer((ServerPlayer) inv.player)
                : new SimpleContainer(48);
        // Слоты рюкзаков — по 24 на рюкзак; каждый пропускает только то, что рюкзак может хранить.
        int per = 24;
        // Each bag owns 24 consecutive slots; for example, i = 30 gives bag 1 and local slot 6.
        for (int i = 0; i < 2 * per; i++) {
            int local = i % per;
            int bag = i / per;
            addSlot(new Slot(bagExt, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // The check reads the bag slot's current item each time, so the filter follows
                    // whichever bag is equipped right now.
                    return BagItem.canHold(bags.getItem(bag), local, stack);
                }
            });
        }
    }

    /** BlockEntity стола — может быть null, если его нет на позиции. */
    public CookingTableBlockEntity table() {
        return table;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // index is a slot index in the ranges set out above.
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // The copy keeps the stack as it was before the move, because moveItemStackTo shrinks
        // stack in place.
        ItemStack copy = stack.copy();
        // Basket, output and flask slots unload into every player-side slot, from the main
        // inventory through the bag contents, including the extended and bag slots.
        if (index < MAIN0) {
            // из стола — в инвентарь
            if (!moveItemStackTo(stack, MAIN0, SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // из инвентаря — флаконы в свои 4 слота; ингредиенты — в корзину; прочее не перемещаем
            if (slots.get(FLASK0).mayPlace(stack)) {
                if (!moveItemStackTo(stack, FLASK0, F1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (slots.get(BASKET0).mayPlace(stack) && moveItemStackTo(stack, BASKET0, BASKET1, false)) {
                // ингредиент перемещён в корзину
            } else {
                // Items that are neither flasks nor basket ingredients, or that do not fit, stay
                // where they are; returning EMPTY stops the shift-click loop.
                return ItemStack.EMPTY;
            }
        }
        // A fully moved stack clears the source slot; a partly moved one only marks it changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    /**
     * 64.0 is the squared distance, meaning 8 blocks from the table's centre. The menu also closes
     * once the table is removed, or straight away if none was found.
     */
    @Override
    public boolean stillValid(Player player) {
        // Пока стол существует и игрок рядом.
        return table != null && !table.isRemoved()
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
