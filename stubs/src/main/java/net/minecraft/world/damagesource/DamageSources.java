// Stand-in for Minecraft (net.minecraft.world.damagesource.DamageSources): holds only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final RegistryAccess registries;

    /**
     * Vanilla throws without a damage type registry; this stub then uses the built-in holders from
     * DamageTypes.
     */
    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    private Holder<DamageType> type(ResourceKey<DamageType> key) { return DamageTypes.holder(registries, key); }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(type(key)); }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(type(key), entity); }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(type(key), direct, causing); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }

    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }

    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }

    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }

    public DamageSource lava() { return source(DamageTypes.LAVA); }

    public DamageSource fall() { return source(DamageTypes.FALL); }

    public DamageSource magic() { return source(DamageTypes.MAGIC); }

    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource mobProjectile(Entity projectile, LivingEntity thrower) { return source(DamageTypes.MOB_PROJECTILE, projectile, thrower); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }

    public DamageSource arrow(net.minecraft.world.entity.projectile.AbstractArrow arrow, Entity shooter) { return source(DamageTypes.ARROW, arrow, shooter); }

    /**
     * Vanilla takes the causing entity from the explosion's indirect source and picks
     * player_explosion when both are set; here both get the direct source and the type stays
     * explosion.
     */
    public DamageSource explosion(net.minecraft.world.level.Explosion explosion) {
        return explosion == null ? source(DamageTypes.EXPLOSION) : source(DamageTypes.EXPLOSION, explosion.getDirectSourceEntity(), explosion.getDirectSourceEntity());
    }

    public DamageSource wither() { return source(DamageTypes.WITHER); }

    public DamageSource thrown(Entity projectile, Entity thrower) { return source(DamageTypes.THROWN, projectile, thrower); }
}
