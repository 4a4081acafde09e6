// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootTable): holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** Pools of weighted entries; each pool rolls its entries a number of times. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<Pool> pools;
    private ResourceLocation lootTableId;

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    public List<Pool> pools() {
        return pools;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    public void setLootTableId(ResourceLocation id) {
        if (lootTableId == null) lootTableId = id;
    }

    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        context.setQueriedLootTableId(lootTableId);
        for (Pool pool : pools) pool.roll(context, output);
    }

    public void getRandomItemsRaw(LootParams params, Consumer<ItemStack> output) {
        getRandomItemsRaw(new LootContext(params, params.getLevel().getRandom(), lootTableId), output);
    }

    public void getRandomItems(LootParams params, long seed, Consumer<ItemStack> output) {
        getRandomItemsRaw(new LootContext(params, random(params, seed), lootTableId), output);
    }

    /** Seed 0 rolls fresh (the level's randomness); any other seed gives the same roll each time. */
    private static RandomSource random(LootParams params, long seed) {
        return seed == 0L ? params.getLevel().getRandom() : RandomSource.create(seed);
    }

    public void getRandomItems(LootParams params, Consumer<ItemStack> output) {
        getRandomItemsRaw(params, output);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        getRandomItemsRaw(params, out::add);
        return out;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        getRandomItems(params, seed, out::add);
        return out;
    }

    /** Rolls with the seed (0: fresh) and puts each stack into a random empty slot of the container. */
    public void fill(Container container, LootParams params, long seed) {
        RandomSource random = random(params, seed);
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        getRandomItemsRaw(new LootContext(params, random, lootTableId), items::add);
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).isEmpty()) empty.add(i);
        for (ItemStack stack : items) {
            if (empty.isEmpty()) break;
            int slot = empty.remove(random.nextInt(empty.size()));
            container.setItem(slot, stack);
        }
    }

    /** One pool: how many rolls (from min to max), and the entries each roll picks from by weight. */
    public record Pool(int minRolls, int maxRolls, List<Entry> entries) {
        void roll(LootContext context, Consumer<ItemStack> output) {
            int total = 0;
            for (Entry e : entries) total += e.weight();
            if (total <= 0) return;
            int rolls = minRolls + (maxRolls > minRolls ? context.getRandom().nextInt(maxRolls - minRolls + 1) : 0);
            for (int r = 0; r < rolls; r++) {
                int pick = context.getRandom().nextInt(total);
                for (Entry e : entries) {
                    pick -= e.weight();
                    if (pick < 0) {
                        output.accept(e.create(context));
                        break;
                    }
                }
            }
        }
    }

    /** One item the pool may give, its weight, its count range and the functions applied to it. */
    public record Entry(ItemStack stack, int weight, int minCount, int maxCount, List<LootItemFunction> functions) {
        ItemStack create(LootContext context) {
            ItemStack out = stack.copy();
            int span = maxCount - minCount;
            out.setCount(minCount + (span > 0 ? context.getRandom().nextInt(span + 1) : 0));
            for (LootItemFunction f : functions) out = f.apply(out, context);
            return out;
        }
    }
}
