// Stand-in for Spell Engine (the mod spell_engine, net.spell_engine), as the loader constructs it: holds only what this mod calls.
// As a mod, it registers its spell book item and the item_model component when the loader fires
// registration; there is no spell casting here.
package net.spell_engine;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.spell_engine.item.UniversalSpellBookItem;

@Mod("spell_engine")
public class SpellEngineMod {
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "spell_engine");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("spell_engine");

    /** The id a spell book shows; a book filled from a pool's tag carries that tag's id. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> ITEM_MODEL =
            COMPONENTS.register("item_model", () -> DataComponentType.<ResourceLocation>builder().build());
    public static final DeferredItem<UniversalSpellBookItem> SPELL_BOOK =
            ITEMS.register("spell_book", () -> new UniversalSpellBookItem(new Item.Properties().stacksTo(1)));

    public SpellEngineMod(IEventBus modBus) {
        COMPONENTS.register(modBus);
        ITEMS.register(modBus);
    }
}
