// Stand-in for NeoForge (net.neoforged.neoforge.registries.RegisterEvent): holds only what this mod calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus once per registry; listeners add their entries to that registry. */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    /** Adds one entry when this event is for the given registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> value) {
        if (key.equals(registryKey)) Registry.register((Registry<T>) registry, id, value.get());
    }

    /** The registry for the key, made (empty) and listed among the registries when none exists yet. */
    @SuppressWarnings("unchecked")
    static <T> Registry<T> registryFor(ResourceKey<? extends Registry<T>> key) {
        synchronized (BuiltInRegistries.REGISTRY) {
            Registry<?> r = BuiltInRegistries.REGISTRY.get(key.location());
            if (r == null) {
                r = new MappedRegistry<>(key);
                Registry.register((Registry<Registry<?>>) (Registry<?>) BuiltInRegistries.REGISTRY, key.location(), r);
            }
            return (Registry<T>) r;
        }
    }

    /**
     * Fires one RegisterEvent per registry that deferred registers wait on, in the game's order (what items
     * are made from first: sounds, components, attributes, effects, armor materials, particles, blocks,
     * entity types, then items; the rest in the order first asked for).
     */
    public static void fireAll(IEventBus modBus) {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(Registries.SOUND_EVENT,
                Registries.DATA_COMPONENT_TYPE, Registries.ATTRIBUTE, Registries.MOB_EFFECT, Registries.ARMOR_MATERIAL,
                Registries.PARTICLE_TYPE, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM));
        for (ResourceKey<? extends Registry<?>> k : DeferredRegister.registryKeys()) {
            if (!order.contains(k)) order.add(k);
        }
        for (ResourceKey<? extends Registry<?>> k : order) {
            modBus.post(new RegisterEvent(k, registryFor((ResourceKey) k)));
        }
    }
}
