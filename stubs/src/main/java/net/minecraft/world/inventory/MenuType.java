// Stand-in for Minecraft (net.minecraft.world.inventory.MenuType): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    /**
     * Types here carry an empty feature set and none is put in a registry; Minecraft registers
     * each type by name with the vanilla feature set.
     */
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>(ChestMenu::oneRow, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>(ChestMenu::twoRows, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>(ChestMenu::fourRows, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(ChestMenu::fiveRows, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows, FeatureFlagSet.of());

    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new, FeatureFlagSet.of());
    public static final MenuType<FurnaceMenu> FURNACE = new MenuType<>(FurnaceMenu::new, FeatureFlagSet.of());
    public static final MenuType<SmokerMenu> SMOKER = new MenuType<>(SmokerMenu::new, FeatureFlagSet.of());
    public static final MenuType<BlastFurnaceMenu> BLAST_FURNACE = new MenuType<>(BlastFurnaceMenu::new, FeatureFlagSet.of());
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>(AnvilMenu::new, FeatureFlagSet.of());
    public static final MenuType<BrewingStandMenu> BREWING_STAND = new MenuType<>(BrewingStandMenu::new, FeatureFlagSet.of());
    public static final MenuType<EnchantmentMenu> ENCHANTMENT = new MenuType<>(EnchantmentMenu::new, FeatureFlagSet.of());
    public static final MenuType<StonecutterMenu> STONECUTTER = new MenuType<>(StonecutterMenu::new, FeatureFlagSet.of());
    public static final MenuType<SmithingMenu> SMITHING = new MenuType<>(SmithingMenu::new, FeatureFlagSet.of());
    public static final MenuType<GrindstoneMenu> GRINDSTONE = new MenuType<>(GrindstoneMenu::new, FeatureFlagSet.of());
    public static final MenuType<CartographyTableMenu> CARTOGRAPHY_TABLE = new MenuType<>(CartographyTableMenu::new, FeatureFlagSet.of());
    public static final MenuType<HopperMenu> HOPPER = new MenuType<>(HopperMenu::new, FeatureFlagSet.of());
    public static final MenuType<ShulkerBoxMenu> SHULKER_BOX = new MenuType<>(ShulkerBoxMenu::new, FeatureFlagSet.of());
    public static final MenuType<DispenserMenu> GENERIC_3x3 = new MenuType<>(DispenserMenu::new, FeatureFlagSet.of());

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public FeatureFlagSet requiredFeatures() { return requiredFeatures; }

    /** The factory this type was made with (NeoForge's IContainerFactory when it came from there). */
    public MenuSupplier<T> constructor() { return constructor; }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
