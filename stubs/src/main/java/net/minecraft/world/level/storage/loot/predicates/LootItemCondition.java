// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.predicates.LootItemCondition): holds only what this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test on a loot roll (random chance, killed by player...). */
public interface LootItemCondition extends Predicate<LootContext> {
    /** No condition types are registered in this stand-in: a table naming one is refused when read. */
    Codec<LootItemCondition> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(LootItemCondition input, DynamicOps<T> ops, T prefix) {
            return DataResult.error(() -> "Unknown loot condition " + input);
        }

        @Override
        public <T> DataResult<Pair<LootItemCondition, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Unknown loot condition type in " + input);
        }
    };
}
