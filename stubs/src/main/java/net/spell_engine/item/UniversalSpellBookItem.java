// Stand-in for Spell Engine (net.spell_engine.item.UniversalSpellBookItem): holds only what this mod calls.
package net.spell_engine.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.spell_engine.SpellEngineMod;

/** The spell book item (spell_engine:spell_book), filled with the spell pool a tag names. */
public class UniversalSpellBookItem extends Item {
    public UniversalSpellBookItem(Item.Properties properties) {
        super(properties);
    }

    /** Makes the book that of the pool the tag names: the book records the tag's id. */
    public static void applyFromTag(ItemStack stack, TagKey<?> tag) {
        stack.set(SpellEngineMod.ITEM_MODEL.get(), tag.location());
    }
}
