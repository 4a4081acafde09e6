/*
 * A global loot modifier that may add one random learnable recipe scroll to chest loot. Its codec
 * is registered as "recipe_scrolls" through a deferred register, which register(bus) must attach
 * to the mod event bus. LootModifier checks the codec-supplied conditions before doApply runs.
 */
package com.dornetor.mod.farming;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ScrollLootModifier extends LootModifier {

    public static final MapCodec<ScrollLootModifier> CODEC = RecordCodecBuilder.mapCodec(i -> codecStart(i)
            .apply(i, ScrollLootModifier::new));

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "foxdeathmod");
    public static final Supplier<MapCodec<ScrollLootModifier>> RECIPE_SCROLLS =
            SERIALIZERS.register("recipe_scrolls", () -> CODEC);

    /**
     * Must run during mod construction, before registry events fire; otherwise RECIPE_SCROLLS
     * never resolves.
     */
    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
    }

    public ScrollLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
        String path = ctx.getQueriedLootTableId().getPath();
        // Only tables whose path starts with "chests/" are touched; block, entity and other tables
        // pass through unchanged.
        if (!path.startsWith("chests/")) return loot;
        // les coffres rares des autres espaces de noms donnent plus souvent un parchemin
        boolean ours = "foxdeathmod".equals(ctx.getQueriedLootTableId().getNamespace());
        // Chests in the mod's own namespace roll at 0.15. Other chests roll at 0.45 when the path
        // contains one of the listed substrings, as "chests/ancient_city" does, and at 0.15
        // otherwise.
        double chance = ours ? 0.15
                : (path.contains("treasure") || path.contains("ancient_city") || path.contains("simple_dungeon")
                        || path.contains("stronghold") || path.contains("end_city")) ? 0.45 : 0.15;
        // A single roll per table evaluation, so at most one scroll is added.
        if (ctx.getRandom().nextDouble() < chance) {
            loot.add(RecipeScrollItem.of(RecipeBook.randomLearnable(ctx.getRandom())));
        }
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
