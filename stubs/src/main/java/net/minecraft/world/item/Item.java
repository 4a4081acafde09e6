// Stand-in for Minecraft (net.minecraft.world.item.Item): holds only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements net.minecraft.world.level.ItemLike {
    protected static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    protected static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");

    /** Block items by their block, filled as block items are made. */
    public static final Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new HashMap<>();

    private final Map<DataComponentType<?>, Object> components;
    private final int maxStackSize;
    private final Item craftingRemainingItem;
    private String descriptionId;

    public Item(Properties properties) {
        // Starts from only the components the properties set; Minecraft also fills common defaults
        // such as rarity, lore, enchantments and MAX_STACK_SIZE.
        this.components = new HashMap<>(properties.components);
        this.maxStackSize = properties.maxStackSize;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    @Override public Item asItem() { return this; }

    public static Item byBlock(net.minecraft.world.level.block.Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    /** NeoForge: the slot the item is worn in, or null when it is not worn. */
    public net.minecraft.world.entity.EquipmentSlot getEquipmentSlot(ItemStack stack) { return null; }

    /** NeoForge: whether this tool can do the given ability (dig, till...). */
    public boolean canPerformAction(ItemStack stack, net.neoforged.neoforge.common.ItemAbility ability) { return false; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** The defaults every stack of this item starts from. */
    public DataComponentMap components() { return this::defaultComponent; }

    @SuppressWarnings("unchecked")
    private <T> T defaultComponent(DataComponentType<? extends T> type) { return (T) components.get(type); }

    /** Raw view of the defaults, for ItemStack. */
    Map<DataComponentType<?>, Object> defaults() { return components; }

    /** NeoForge: applies the default-component changes mods asked for (ModifyDefaultComponentsEvent). */
    public void modifyDefaultComponentsFrom(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, java.util.Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) components.put(e.getKey(), e.getValue().get());
            else components.remove(e.getKey());
        }
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location()).orElse(null);
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() { return getOrCreateDescriptionId(); }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return InteractionResultHolder.pass(stack);
        // Checks instabuild here; Minecraft's Player.canEat checks the invulnerable ability
        // instead, which spectators also have.
        if (food.canAlwaysEat() || player.getFoodData().needsFood() || player.getAbilities().instabuild) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /** The block (or fluid, as asked) the player looks at within its block reach. */
    protected static net.minecraft.world.phys.BlockHitResult getPlayerPOVHitResult(Level level, Player player, net.minecraft.world.level.ClipContext.Fluid fluidMode) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluidMode, player));
    }

    /** NeoForge hook: runs before the block is used. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }

    /** Eating: feeds a player, applies the food's effects by their chance and takes one item. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return stack;
        // No eating sound or game event here, and effects are rolled on the client too; Minecraft
        // adds them only on the server side.
        if (entity instanceof Player p) p.getFoodData().eat(food);
        for (FoodProperties.PossibleEffect e : food.effects()) {
            if (entity.getRandom().nextFloat() < e.probability()) entity.addEffect(e.effect());
        }
        stack.consume(1, entity);
        if (food.usingConvertsTo().isPresent()) {
            ItemStack left = food.usingConvertsTo().get().copy();
            if (stack.isEmpty()) return left;
            if (entity instanceof Player p && !p.getInventory().add(left)) p.drop(left, false);
        }
        return stack;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? food.eatDurationTicks() : 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) { return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE; }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) { }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) { }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) { }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) { }

    /** This stack, held on the cursor, was clicked onto the slot; true when the item handled it. */
    public boolean overrideStackedOnOther(ItemStack stack, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, Player player) {
        return false;
    }

    /** The other stack, held on the cursor, was clicked onto this one; true when the item handled it. */
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, Player player, net.minecraft.world.entity.SlotAccess access) {
        return false;
    }

    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) { return Optional.empty(); }

    /** NeoForge: the attribute modifiers a stack of this item starts with. */
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
        ItemAttributeModifiers m = (ItemAttributeModifiers) components.get(DataComponents.ATTRIBUTE_MODIFIERS);
        return m != null ? m : ItemAttributeModifiers.EMPTY;
    }

    /**
     * Fixed 1.0 here, ignoring any TOOL component; Minecraft asks the stack's Tool component for
     * its mining speed, and the same holds for isCorrectToolForDrops below.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0f; }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) { return false; }

    /** NeoForge hook: how much damage is really applied. */
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<Item> onBroken) { return amount; }

    @Override public String toString() {
        return BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location().toString()).orElse(super.toString());
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        int maxStackSize = 64;
        Item craftingRemainingItem;

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        /**
         * Sets no DAMAGE default and keeps the stack limit in a field rather than a component;
         * Minecraft adds DAMAGE 0 and a MAX_STACK_SIZE of 1.
         */
        public Properties durability(int maxDamage) {
            components.put(DataComponents.MAX_DAMAGE, maxDamage);
            maxStackSize = 1;
            return this;
        }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties attributes(ItemAttributeModifiers attributes) { return component(DataComponents.ATTRIBUTE_MODIFIERS, attributes); }

        public Properties craftRemainder(Item item) {
            craftingRemainingItem = item;
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = of(null);

        Level level();

        static TooltipContext of(Level level) { return () -> level; }
    }
}
