// Stand-in for Minecraft (net.minecraft.world.item/CreativeModeTabs): holds only what this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> SEARCH = key("search");

    /** The search tab lists what every category tab lists. */
    private static final CreativeModeTab SEARCH_TAB = CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.search"))
            .icon(() -> new ItemStack(Items.COMPASS))
            .type(CreativeModeTab.Type.SEARCH)
            .displayItems((params, out) -> {
                for (CreativeModeTab t : allTabs()) if (t.getType() == CreativeModeTab.Type.CATEGORY) out.acceptAll(t.getDisplayItems());
            })
            .build();

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }

    /** Every registered tab, then the search tab. */
    public static List<CreativeModeTab> allTabs() {
        List<CreativeModeTab> out = new ArrayList<>();
        // The search tab lives outside the registry here and is appended last; Minecraft registers
        // it under SEARCH like the other tabs.
        for (CreativeModeTab t : BuiltInRegistries.CREATIVE_MODE_TAB) out.add(t);
        out.add(SEARCH_TAB);
        return out;
    }

    public static CreativeModeTab searchTab() { return SEARCH_TAB; }

    /** Builds every tab's contents; true since the stand-in always rebuilds. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider registries) {
        CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(features, hasPermissions, registries);
        for (CreativeModeTab t : allTabs()) if (t != SEARCH_TAB) t.buildContents(params);
        SEARCH_TAB.buildContents(params);
        return true;
    }
}
