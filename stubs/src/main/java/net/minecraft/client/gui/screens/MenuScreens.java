// Stand-in for Minecraft (net.minecraft.client.gui.screens.MenuScreens): holds only what this mod calls
// (the screen factory taken by RegisterMenuScreensEvent.register).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // The game's own chest screens (the mod opens chest menus of 1, 3 and 6 rows).
        for (MenuType<net.minecraft.world.inventory.ChestMenu> t : java.util.List.of(MenuType.GENERIC_9x1,
                MenuType.GENERIC_9x3, MenuType.GENERIC_9x6)) {
            register(t, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
        }
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** The server opened a menu: build the client's menu and its screen, and show it. */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId,
            Component title) {
        create(type, minecraft, containerId, title, null);
    }

    /** The same, with the extra data the server wrote for the client's menu (NeoForge menus read it). */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId,
            Component title, net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        ScreenConstructor<T, ?> constructor = getConstructor(type);
        if (constructor != null) {
            constructor.fromPacket(title, type, minecraft, containerId, extraData);
        }
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            fromPacket(title, type, minecraft, containerId, null);
        }

        @SuppressWarnings("unchecked")
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId,
                                net.minecraft.network.RegistryFriendlyByteBuf extraData) {
            Inventory inventory = minecraft.player.getInventory();
            T menu = extraData != null && type.constructor() instanceof net.neoforged.neoforge.network.IContainerFactory<?> factory
                    ? (T) factory.create(containerId, inventory, extraData)
                    : type.create(containerId, inventory);
            U screen = create(menu, inventory, title);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(screen);
        }
    }
}
