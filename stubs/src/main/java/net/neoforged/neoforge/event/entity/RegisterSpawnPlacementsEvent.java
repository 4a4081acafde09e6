// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.event.IModBusEvent;

/** Records the spawn rule of each entity type; REPLACE overrides an earlier rule, OR/AND combine with it. */
public class RegisterSpawnPlacementsEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        Placement<T> old = (Placement<T>) placements.get(type);
        SpawnPlacements.SpawnPredicate<T> rule = predicate;
        // OR and AND combine only with a rule registered earlier in this event, else the predicate
        // stands alone; NeoForge also combines them with the type's vanilla rule.
        if (old != null && operation == Operation.OR)
            rule = (t, l, s, p, r) -> old.predicate().test(t, l, s, p, r) || predicate.test(t, l, s, p, r);
        else if (old != null && operation == Operation.AND)
            rule = (t, l, s, p, r) -> old.predicate().test(t, l, s, p, r) && predicate.test(t, l, s, p, r);
        placements.put(type, new Placement<>(placementType, heightmap, rule));
    }

    public Map<EntityType<?>, Placement<?>> getPlacements() {
        return placements;
    }

    public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate) {
    }

    public enum Operation {
        OR, AND, REPLACE
    }
}
