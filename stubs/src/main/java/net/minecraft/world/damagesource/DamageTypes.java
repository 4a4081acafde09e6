// Stand-in for Minecraft (net.minecraft.world.damagesource.DamageTypes): holds only what this mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public class DamageTypes {
    public static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("damage_type"));
    /** The vanilla damage types with their tags, used when the level's registries hold none. */
    private static final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> VANILLA = new HashMap<>();

    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire", "inFire", 0.1f, DamageTypeTags.IS_FIRE);
    public static final ResourceKey<DamageType> LAVA = key("lava", "lava", 0.1f, DamageTypeTags.IS_FIRE);
    public static final ResourceKey<DamageType> FALL = key("fall", "fall", 0.0f, DamageTypeTags.IS_FALL, DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> GENERIC = key("generic", "generic", 0.0f);
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill", 0.0f,
            DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world", "outOfWorld", 0.0f,
            DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> MAGIC = key("magic", "magic", 0.0f, DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic", "indirectMagic", 0.0f, DamageTypeTags.BYPASSES_ARMOR);
    public static final ResourceKey<DamageType> THORNS = key("thorns", "thorns", 0.1f);
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob", 0.1f);
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile", "mob", 0.1f, DamageTypeTags.IS_PROJECTILE);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack", "player", 0.1f);
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow", 0.1f, DamageTypeTags.IS_PROJECTILE);
    /**
     * Vanilla tags explosion with is_explosion, which this built-in entry lacks.
     */
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion", "explosion", 0.1f);
    /**
     * Vanilla puts wither in bypasses_armor; this built-in entry has no tags.
     */
    public static final ResourceKey<DamageType> WITHER = key("wither", "wither", 0.0f);
    public static final ResourceKey<DamageType> THROWN = key("thrown", "thrown", 0.1f, DamageTypeTags.IS_PROJECTILE);

    @SafeVarargs
    private static ResourceKey<DamageType> key(String name, String msgId, float exhaustion, TagKey<DamageType>... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(name));
        Holder.Reference<DamageType> ref = new Holder.Reference<>(key, new DamageType(msgId, exhaustion));
        ref.bindTags(List.of(tags));
        VANILLA.put(key, ref);
        return key;
    }

    /** The registries' own holder for the key when they have a damage type registry, else the vanilla one. */
    static Holder<DamageType> holder(RegistryAccess registries, ResourceKey<DamageType> key) {
        Optional<Holder.Reference<DamageType>> h = registries == null ? Optional.empty()
                : registries.<DamageType>registry(REGISTRY).flatMap(r -> r.getHolder(key));
        return h.<Holder<DamageType>>map(x -> x).orElseGet(() -> VANILLA.get(key));
    }
}
