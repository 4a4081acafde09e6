/*
 * Lets a worn bag keep its items on the stack and show them in its tooltip. appendHoverText writes
 * the text lines and a "Contient :" header, while getTooltipImage hands the same non-empty
 * contents to BagContentsTooltip so a grid can be drawn under that header. canHold joins a slot
 * bound with accepts, so any bag-filling code can check both rules in one call. The enchanted flag
 * changes both the glint and the tooltip text.
 */
package com.dornetor.mod.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;

/** A wearable bag item. Capacity N adds N item cases; the capacity is clamped
 * to 1..MAX_CAPACITY. Contents live on the stack via the CONTAINER data
 * component. Anti-loop: bags can never be put inside a bag. The optional
 * "enchanted" flag makes the bag glow and adds a tooltip line. */
public class BagItem extends Item {

    /** Largest allowed bag capacity. */
    public static final int MAX_CAPACITY = 24;

    private final int capacity;
    private final boolean enchanted;

    public BagItem(int capacity, Properties properties) {
        this(capacity, false, properties);
    }

    public BagItem(int capacity, boolean enchanted, Properties properties) {
        super(properties);
        // Inner min caps at MAX_CAPACITY, outer max lifts to 1: a requested 0 becomes 1, 30
        // becomes 24, and 5 stays 5.
        this.capacity = Math.max(1, Math.min(MAX_CAPACITY, capacity));
        this.enchanted = enchanted;
    }

    /** How many extra inventory cases the bag grants while worn. */
    public int capacity() {
        return capacity;
    }

    /** Items that may go in any bag: everything except bags (anti-loop). */
    public boolean accepts(ItemStack stack) {
        return !(stack.getItem() instanceof BagItem);
    }

    /** Anti-loop + capacity check. */
    public static boolean canHold(ItemStack bag, int slot, ItemStack stack) {
        // Slot is compared against the clamped capacity, so a capacity-3 bag admits slots 0, 1 and
        // 2 but not 3. A stack that is not a BagItem never passes.
        return bag.getItem() instanceof BagItem b && slot < b.capacity() && b.accepts(stack);
    }

    /** True if the stack is a bag holding at least one non-empty item. */
    public static boolean hasContents(ItemStack s) {
        if (!(s.getItem() instanceof BagItem)) return false;
        ItemContainerContents c = s.get(net.minecraft.core.component.DataComponents.CONTAINER);
        // A bag with no CONTAINER component, or with one holding only empty stacks, counts as
        // having no contents.
        return c != null && c.nonEmptyItems().iterator().hasNext();
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return enchanted || super.isFoil(stack); // the enchanted bag always glows
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // Shows the clamped capacity, so a bag built with 30 reads "+24".
        lines.add(Component.literal("+" + capacity + " cases d'inventaire")
                .withStyle(s -> s.withColor(0xF5BF7A)));
        // Subclass hook; its lines land between the capacity line and the wear hint.
        extraLines(lines);
        lines.add(Component.literal("Se porte dans une case de sac (équipement)")
                .withStyle(ChatFormatting.DARK_GRAY));
        // Contents header (the item grid comes from getTooltipImage).
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) return;
        // The header appears only when at least one stack is non-empty, which is the same test
        // getTooltipImage uses, so the header and the grid show up together or not at all.
        if (contents.nonEmptyItems().iterator().hasNext()) {
            lines.add(Component.literal("Contient :").withStyle(s -> s.withColor(0xF5BF7A)));
        }
    }

    protected void extraLines(List<Component> lines) {
        if (enchanted) {
            lines.add(Component.literal("Enchanté : +2 cases").withStyle(s -> s.withColor(0xC890FF)));
        }
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) return Optional.empty();
        List<ItemStack> items = new ArrayList<>();
        // Each stack is copied so the tooltip list never shares stack objects with the data
        // component.
        contents.nonEmptyItems().forEach(s -> items.add(s.copy()));
        return items.isEmpty() ? Optional.empty() : Optional.of(new BagContentsTooltip(items));
    }
}
