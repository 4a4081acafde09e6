// Stand-in for Minecraft (net.minecraft.world.item.ItemNameBlockItem): holds only what this mod calls
// (the block items named after themselves, such as seeds, that Items makes).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class ItemNameBlockItem extends BlockItem {
    public ItemNameBlockItem(Block block, Item.Properties properties) { super(block, properties); }

    @Override public String getDescriptionId() { return getOrCreateDescriptionId(); }
}
