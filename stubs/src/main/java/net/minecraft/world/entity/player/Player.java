// Stand-in for Minecraft (net.minecraft.world.entity.player.Player): holds only what this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    /** The skin layers shown (hat, jacket, sleeves, trousers, cape), one bit each. */
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Player.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
    }

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private GameType gameType = GameType.SURVIVAL;
    private final SimpleContainer enderChest = new SimpleContainer(27);
    private Pose forcedPose;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    protected int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = inventoryMenu(level);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    /**
     * The mod's mixin {@code PlayerInventoryMenuMixin} (listed in foxdeathmod.mixins.json) is applied
     * here by hand, since the stand-in runs no mixin: the menu the constructor builds is the mod's
     * {@code FoxInventoryMenu}, on both sides.
     */
    private InventoryMenu inventoryMenu(Level level) {
        return new com.dornetor.mod.inventory.FoxInventoryMenu(inventory, !level.isClientSide, this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1F).add(Attributes.ATTACK_SPEED).add(Attributes.LUCK);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    // ---- game mode

    public GameType getGameMode() {
        return gameType;
    }

    /** Records the game mode and sets the abilities that go with it. */
    public boolean setGameMode(GameType type) {
        // The game keeps the mode on the server or client player, and spectator mode there also
        // turns flying on, which this never does.
        if (type == gameType) {
            return false;
        }
        gameType = type;
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
        return true;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isLocalPlayer() {
        return false;
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return isLocalPlayer();
    }

    public int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    // ---- messages (the server and client players send them on)

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    // ---- items

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
                return;
            }
        }
        onEquipItem(slot, old, stack);
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        return drop(stack, throwRandomly, false);
    }

    /**
     * Ignores throwRandomly and retainOwnership and gives the item no motion; the game tosses it
     * forward or randomly and may record the thrower.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (!level().isClientSide) {
            level().addFreshEntity(item);
        }
        return item;
    }

    @Override
    public ItemStack eat(Level level, ItemStack food) {
        net.minecraft.world.food.FoodProperties props = food.getFoodProperties(this);
        if (props != null) {
            foodData.eat(props);
        }
        return super.eat(level, food);
    }

    /**
     * Applies the pose at once, and a null leaves the pose as is; the game only records it and
     * applies it in its per-tick pose update.
     */
    public void setForcedPose(Pose pose) {
        this.forcedPose = pose;
        if (pose != null) {
            setPose(pose);
        }
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public SimpleContainer getEnderChestInventory() {
        return enderChest;
    }

    /** Opens a menu; only a server player has one to open, so here nothing opens. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Fixed values (5 in creative, else 4.5 for blocks and 3 for entities); the game reads
     * interaction range attributes, so modifiers change reach there.
     */
    public double blockInteractionRange() {
        return isCreative() ? 5.0 : 4.5;
    }

    /** The block at pos lies within this player's reach from the eyes, plus extra. */
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        double dx = Math.max(0, Math.max(pos.getX() - getX(), getX() - (pos.getX() + 1)));
        double dy = Math.max(0, Math.max(pos.getY() - getEyeY(), getEyeY() - (pos.getY() + 1)));
        double dz = Math.max(0, Math.max(pos.getZ() - getZ(), getZ() - (pos.getZ() + 1)));
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    public double entityInteractionRange() {
        return isCreative() ? 5.0 : 3.0;
    }

    public boolean canUseGameMasterBlocks() {
        return abilities.instabuild && getPermissionLevel() >= 2;
    }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED));
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public float getLuck() {
        return (float) getAttributeValue(Attributes.LUCK);
    }

    /**
     * Only charge-scaled base damage; the game's attack also adds enchantment damage, critical
     * hits, sweeps, knockback and sprint effects.
     */
    public void attack(Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()
                || !target.isAttackable() || target.skipAttackInteraction(this)) {
            return;
        }
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        damage *= 0.2F + getAttackStrengthScale(0.5F) * getAttackStrengthScale(0.5F) * 0.8F;
        resetAttackStrengthTicker();
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            setLastHurtMob(target);
        }
    }

    // ---- experience

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /**
     * Wipes progress and total whenever the level ends at 0, e.g. a drop from 1 to 0; the game
     * resets only below 0 and also plays a sound every fifth level.
     */
    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    // ---- life cycle

    /** Besides living movement, picks up the items the player stands in. */
    @Override
    public void aiStep() {
        // Only item entities are touched; the game's player touches every entity in this box, such
        // as orbs and arrows.
        super.aiStep();
        inventory.tick();
        if (!level().isClientSide && !isSpectator() && isAlive()) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0),
                    e -> !e.isRemoved())) {
                item.playerTouch(this);
            }
        }
    }

    /**
     * Game rules that turn off drowning, fall, fire or freeze damage are not checked, as they are
     * in the game.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void tick() {
        // A rider holding sneak gets off and stops sneaking, as the game's ride tick does on the server.
        if (!level().isClientSide && isPassenger() && isShiftKeyDown()) {
            stopRiding();
            setShiftKeyDown(false);
        }
        // No food tick, closing of a menu that is no longer valid, or spectator no-clip runs here,
        // as they do in the game.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        cooldowns.tick();
        attackStrengthTicker++;
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /**
     * Abilities, score, food exhaustion and timers and many other fields the game writes are left
     * out.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("playerGameType", gameType.getId());
        tag.putInt("foodLevel", foodData.getFoodLevel());
        tag.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
        net.minecraft.nbt.ListTag ender = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < enderChest.getContainerSize(); i++) {
            if (enderChest.getItem(i).isEmpty()) continue;
            CompoundTag slot = new CompoundTag();
            slot.putByte("Slot", (byte) i);
            ender.add(enderChest.getItem(i).save(registryAccess(), slot));
        }
        tag.put("EnderItems", ender);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        experienceProgress = tag.getFloat("XpP");
        if (tag.contains("playerGameType")) setGameMode(GameType.byId(tag.getInt("playerGameType")));
        if (tag.contains("foodLevel")) {
            foodData.setFoodLevel(tag.getInt("foodLevel"));
            foodData.setSaturation(tag.getFloat("foodSaturationLevel"));
        }
        enderChest.clearContent();
        net.minecraft.nbt.ListTag ender = tag.getList("EnderItems", 10);
        for (int i = 0; i < ender.size(); i++) {
            CompoundTag slot = ender.getCompound(i);
            int at = slot.getByte("Slot") & 255;
            if (at < enderChest.getContainerSize()) enderChest.setItem(at, ItemStack.parseOptional(registryAccess(), slot));
        }
    }
}
