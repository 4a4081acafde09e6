/*
 * A Zombie variant whose strength comes from a level from 1 to 50 and an elite flag, both applied
 * in one step by applyLevel(). That step rewrites max health, attack damage, follow range and the
 * reinforcement chance, restores full health, swaps the tier and elite tags, and sets a coloured
 * display name. Both values go into save data and are read back when the entity loads; sunlight,
 * drowning conversion, despawning, loot pickup and default gear are all turned off.
 */
package com.dornetor.mod.entity;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

/**
 * Zombie à niveau : santé et dégâts mis à l'échelle via MobScaling, nom et tags selon
 * le palier, sans ramassage d'objets ni équipement par défaut, jamais despawn.
 */
public class LevelZombieEntity extends Zombie {

    /**
     * Starts at 1 until applyLevel() or a saved value sets it.
     */
    private int mobLevel = 1;
    private boolean elite;

    public LevelZombieEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.setCanPickUpLoot(false);
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Zombie.createAttributes();
    }

    public int mobLevel() { return mobLevel; }
    public boolean isElite() { return elite; }

    public void applyLevel(int level, boolean elite) {
        // Clamped to 1..50: 75 becomes 50 and 0 becomes 1 before MobScaling sees it.
        this.mobLevel = Math.max(1, Math.min(50, level));
        this.elite = elite;
        double hp = MobScaling.health(mobLevel, elite);
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(MobScaling.damage(mobLevel, elite));
        // pas de renforts
        this.getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE).setBaseValue(0.0);
        this.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(32.0);
        // Remet la vie au nouveau maximum.
        this.setHealth(this.getMaxHealth());
        // Tags de palier et d'élite, remplacés à chaque application.
        this.getTags().removeIf(t -> t.startsWith("elvania_tier_") || t.equals("elvania_elite"));
        this.addTag("elvania_tier_" + MobScaling.tier(mobLevel));
        if (elite) this.addTag("elvania_elite");
        this.setCustomName(Component.literal((elite ? "Zombie élite" : "Zombie") + " · Niv. " + mobLevel)
                .withStyle(elite ? ChatFormatting.GOLD : ChatFormatting.WHITE));
    }

    @Override
    public boolean canPickUpLoot() { return false; }

    @Override
    protected boolean isSunSensitive() { return false; }

    @Override
    protected boolean convertsInWater() { return false; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; } // jamais despawn

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // aucun équipement par défaut
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ElvaniaLevel", mobLevel);
        tag.putBoolean("ElvaniaElite", elite);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only the lower bound of 1 is applied here, and a missing key reads as 0 and so becomes
        // level 1; the attributes, name and tags are not recalculated on load.
        this.mobLevel = Math.max(1, tag.getInt("ElvaniaLevel"));
        this.elite = tag.getBoolean("ElvaniaElite");
    }
}
