// Stand-in for Minecraft (net.minecraft.world.item.ItemStack): holds only what this mod calls.
package net.minecraft.world.item;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    /**
     * Damage lives in this field, so get(DataComponents.DAMAGE) and getComponentsPatch never show
     * it and it saves as a top-level "damage" entry, unlike Minecraft, where damage is the stack's
     * damage component.
     */
    private int damage;
    private int popTime;
    /** Changes made on this stack over the item's default components; REMOVED marks a removal. */
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /** Takes away up to amount and returns them as a new stack. */
    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player p) || !p.getAbilities().instabuild) shrink(amount);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.damage = damage;
        c.popTime = popTime;
        c.patch.putAll(patch);
        return c;
    }

    /** A copy of this stack, leaving this one empty. */
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(count);
        return c;
    }

    public ItemStack transmuteCopy(ItemLike newItem, int count) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(newItem, count);
        c.damage = damage;
        c.patch.putAll(patch);
        return c;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    // --- data components ---

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Object v = patch.containsKey(type) ? patch.get(type) : item.defaults().get(type);
        return v == REMOVED ? null : (T) v;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY || item == null) return null;
        T old = (T) get((DataComponentType<?>) type);
        if (value == null) {
            remove((DataComponentType<?>) type);
            return old;
        }
        if (value.equals(item.defaults().get(type))) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY || item == null) return null;
        T old = get(type);
        if (item.defaults().containsKey(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    /** This stack's own changes over its item's defaults (a removal maps to null). */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        Map<DataComponentType<?>, Object> out = new HashMap<>();
        patch.forEach((k, v) -> out.put(k, v == REMOVED ? null : v));
        return out;
    }

    public void applyComponents(Map<DataComponentType<?>, Object> changes) {
        changes.forEach((k, v) -> patch.put(k, v == null ? REMOVED : v));
    }

    // --- names ---

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    /**
     * Only the brackets are added here; Minecraft also colours the name by rarity and attaches a
     * hover event that shows the item.
     */
    public Component getDisplayName() {
        return Component.empty().append("[").append(getHoverName()).append("]");
    }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /** NeoForge: the food this stack gives the entity, or null. */
    public net.minecraft.world.food.FoodProperties getFoodProperties(LivingEntity entity) { return get(DataComponents.FOOD); }

    /**
     * Only the rarity component is read, unlike Minecraft, which raises the rarity of an enchanted
     * stack by one step, up to epic.
     */
    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }

    /** The enchantment glint: the override component when set, else the item's own answer. */
    public boolean hasFoil() {
        Boolean o = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return o != null ? o : getItem().isFoil(this);
    }

    public Optional<TooltipComponent> getTooltipImage() { return getItem().getTooltipImage(this); }

    // --- stacking and damage ---

    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }

    public boolean isDamaged() { return isDamageableItem() && damage > 0; }

    /** Wears the stack down; at its maximum damage it breaks and shrinks by one. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Minecraft applies damage only on a server level, runs every durability-changing
        // enchantment effect rather than just Unbreaking, and on breaking notifies the entity so
        // break particles and sound play; this stub does none of that.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.getAbilities().instabuild) return;
        amount = getItem().damageItem(this, amount, entity, i -> { });
        int unbreaking = 0;
        for (var e : getEnchantments().entrySet()) {
            if (e.getKey().is(net.minecraft.world.item.enchantment.Enchantments.UNBREAKING)) unbreaking = e.getValue();
        }
        if (unbreaking > 0) {
            // Each point of wear is skipped with chance level / (level + 1).
            int kept = 0;
            for (int i = 0; i < amount; i++) if (entity.getRandom().nextInt(unbreaking + 1) == 0) kept++;
            amount = kept;
        }
        if (amount <= 0) return;
        int d = damage + amount;
        damage = Math.min(d, getMaxDamage());
        if (d >= getMaxDamage()) {
            shrink(1);
            // Resetting damage to 0 after the break happens only in this stub; Minecraft leaves
            // the damage value as it was set.
            damage = 0;
        }
    }

    public void setPopTime(int popTime) { this.popTime = popTime; }

    public int getPopTime() { return popTime; }

    // --- enchantments ---

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    // --- item behaviour seen through the stack ---

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }



    public boolean canPerformAction(net.neoforged.neoforge.common.ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    public EquipmentSlot getEquipmentSlot() { return getItem().getEquipmentSlot(this); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public void releaseUsing(net.minecraft.world.level.Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }

    /** NeoForge: ticks of furnace fuel this stack gives (0 when it does not burn). */
    public int getBurnTime(net.minecraft.world.item.crafting.RecipeType<?> type) {
        if (isEmpty()) return 0;
        Integer t = Fuel.TIMES.get(getItem());
        if (t != null) return t;
        String path = String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem()));
        return path.endsWith("_log") || path.endsWith("_planks") ? 300 : 0;
    }

    /** Burn times of the vanilla fuels, made on first use so Items is not needed to load ItemStack. */
    private static final class Fuel {
        static final Map<Item, Integer> TIMES = Map.of(Items.COAL, 1600, Items.CHARCOAL, 1600, Items.COAL_BLOCK, 16000,
                Items.BLAZE_ROD, 2400, Items.STICK, 100, Items.BAMBOO, 50, Items.BOWL, 100);
    }

    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) { return entity.getEquipmentSlotForItem(this) == slot; }

    public boolean overrideStackedOnOther(net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action, Player player) {
        return getItem().overrideStackedOnOther(this, slot, action, player);
    }

    public boolean overrideOtherStackedOnMe(ItemStack other, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, Player player, net.minecraft.world.entity.SlotAccess access) {
        return getItem().overrideOtherStackedOnMe(this, other, slot, action, player, access);
    }

    public boolean hasCraftingRemainingItem() { return getItem().hasCraftingRemainingItem(); }

    public ItemStack getCraftingRemainingItem() {
        return hasCraftingRemainingItem() ? new ItemStack(getItem().getCraftingRemainingItem()) : EMPTY;
    }

    // --- comparisons ---

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null ? 0 : 31 * stack.getItem().hashCode() + Objects.hash(stack.damage, stack.patch);
    }

    // --- saving (id, count, damage and the changed components, each tagged with its kind) ---

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> writeNbt(buf, stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), readNbt(buf)));
    /**
     * Sharing the optional codec lets empty stacks through in both directions, unlike Minecraft,
     * whose plain stream codec refuses them; either way the whole saved tag goes over the wire as
     * NBT instead of Minecraft's item id, count and component patch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    /** Writes a stack as its saved tag, in whatever format the ops use; an empty stack fails. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            if (input.isEmpty()) return DataResult.error(() -> "Empty ItemStack");
            return DataResult.success(toOps(input.save(provider(ops)), ops));
        }

        @Override public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return ItemStack.parse(provider(ops), fromOps(input, ops)).map(s -> DataResult.success(Pair.of(s, input)))
                    .orElseGet(() -> DataResult.error(() -> "Not an item stack: " + input));
        }
    };

    /** Like CODEC, but an empty stack writes as an empty map and reads back as EMPTY. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(toOps(input.saveOptional(provider(ops)), ops));
        }

        @Override public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            Tag t = fromOps(input, ops);
            return DataResult.success(Pair.of(t instanceof CompoundTag c ? parseOptional(provider(ops), c) : EMPTY, input));
        }
    };

    private static HolderLookup.Provider provider(DynamicOps<?> ops) {
        return ops instanceof RegistryOps<?> r ? r.lookupProvider() : RegistryAccess.EMPTY;
    }

    private static <T> T toOps(Tag tag, DynamicOps<T> ops) {
        if (tag instanceof CompoundTag c) {
            Map<T, T> m = new java.util.LinkedHashMap<>();
            for (String k : c.getAllKeys()) m.put(ops.createString(k), toOps(c.get(k), ops));
            return ops.createMap(m);
        }
        if (tag instanceof ListTag l) return ops.createList(l.stream().map(e -> toOps(e, ops)));
        if (tag instanceof NumericTag n) return ops.createNumeric(n.getAsNumber());
        return ops.createString(tag.getAsString());
    }

    private static <T> Tag fromOps(T value, DynamicOps<T> ops) {
        DataResult<MapLike<T>> map = ops.getMap(value);
        if (map.isSuccess()) {
            CompoundTag c = new CompoundTag();
            map.getOrThrow().entries().forEach(e -> c.put(ops.getStringValue(e.getFirst()).getOrThrow(), fromOps(e.getSecond(), ops)));
            return c;
        }
        DataResult<java.util.stream.Stream<T>> list = ops.getStream(value);
        if (list.isSuccess()) {
            ListTag l = new ListTag();
            list.getOrThrow().forEach(e -> l.add(fromOps(e, ops)));
            return l;
        }
        DataResult<Number> num = ops.getNumberValue(value);
        if (num.isSuccess() && !(num.getOrThrow() instanceof Double) && !(num.getOrThrow() instanceof Float)) {
            Number n = num.getOrThrow();
            double d = n.doubleValue();
            if (d != Math.rint(d)) return net.minecraft.nbt.DoubleTag.valueOf(d);
            return d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? net.minecraft.nbt.IntTag.valueOf(n.intValue()) : net.minecraft.nbt.LongTag.valueOf(n.longValue());
        }
        if (num.isSuccess()) return net.minecraft.nbt.DoubleTag.valueOf(num.getOrThrow().doubleValue());
        return StringTag.valueOf(ops.getStringValue(value).result().orElse(""));
    }

    private static void writeNbt(RegistryFriendlyByteBuf buf, CompoundTag tag) {
        try {
            NbtIo.write(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static CompoundTag readNbt(RegistryFriendlyByteBuf buf) {
        try {
            return NbtIo.read(new ByteBufInputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    /**
     * The layout differs from Minecraft's: damage is a top-level entry, and each changed component
     * is wrapped in a compound tagged with a "kind" instead of being written by that component's
     * own codec, so saves from either side do not read in the other.
     */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag t = (CompoundTag) prefix;
        t.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        t.putInt("count", count);
        if (damage > 0) t.putInt("damage", damage);
        CompoundTag comps = new CompoundTag();
        patch.forEach((type, value) -> {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            Tag v = value == REMOVED ? removedTag() : encodeValue(value, registries);
            if (id != null && v != null) comps.put(id.toString(), v);
        });
        if (!comps.isEmpty()) t.put("components", comps);
        return t;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t) || !t.contains("id")) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(t.getString("id")));
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, t.contains("count") ? t.getInt("count") : 1);
        stack.damage = t.getInt("damage");
        CompoundTag comps = t.getCompound("components");
        for (String key : comps.getAllKeys()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            if (type == null) continue;
            CompoundTag v = comps.getCompound(key);
            Object value = "removed".equals(v.getString("kind")) ? REMOVED : decodeValue(v, registries);
            if (value != null) stack.patch.put(type, value);
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static CompoundTag removedTag() {
        CompoundTag t = new CompoundTag();
        t.putString("kind", "removed");
        return t;
    }

    private static CompoundTag kind(String kind) {
        CompoundTag t = new CompoundTag();
        t.putString("kind", kind);
        return t;
    }

    private static Tag encodeValue(Object value, HolderLookup.Provider registries) {
        CompoundTag t;
        if (value instanceof CustomData d) {
            t = kind("custom_data");
            t.put("value", d.copyTag());
        } else if (value instanceof Component c) {
            t = kind("text");
            t.putString("value", Component.Serializer.toJson(c, registries));
        } else if (value instanceof ItemLore lore) {
            t = kind("lore");
            ListTag lines = new ListTag();
            for (Component c : lore.lines()) lines.add(StringTag.valueOf(Component.Serializer.toJson(c, registries)));
            t.put("value", lines);
        } else if (value instanceof Integer i) {
            t = kind("int");
            t.putInt("value", i);
        } else if (value instanceof Boolean b) {
            t = kind("bool");
            t.putBoolean("value", b);
        } else if (value instanceof Enum<?> e) {
            t = kind("enum");
            t.putString("class", e.getDeclaringClass().getName());
            t.putString("value", e.name());
        } else if (value instanceof DyedItemColor c) {
            t = kind("dyed");
            t.putInt("rgb", c.rgb());
            t.putBoolean("show", c.showInTooltip());
        } else if (value instanceof Unbreakable u) {
            t = kind("unbreakable");
            t.putBoolean("show", u.showInTooltip());
        } else if (value instanceof BlockItemStateProperties p) {
            t = kind("block_state");
            CompoundTag m = new CompoundTag();
            p.properties().forEach(m::putString);
            t.put("value", m);
        } else if (value instanceof ItemContainerContents c) {
            t = kind("container");
            ListTag list = new ListTag();
            NonNullList<ItemStack> items = NonNullList.withSize(256, EMPTY);
            c.copyInto(items);
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isEmpty()) continue;
                CompoundTag s = (CompoundTag) items.get(i).save(registries);
                s.putInt("slot", i);
                list.add(s);
            }
            t.put("value", list);
        } else if (value instanceof ItemEnchantments e) {
            t = kind("enchantments");
            CompoundTag m = new CompoundTag();
            for (var entry : e.entrySet()) {
                entry.getKey().unwrapKey().ifPresent(k -> m.putInt(k.location().toString(), entry.getValue()));
            }
            t.put("value", m);
        } else if (value instanceof ItemAttributeModifiers m) {
            t = kind("attributes");
            ListTag list = new ListTag();
            for (ItemAttributeModifiers.Entry e : m.modifiers()) {
                Optional<ResourceKey<Attribute>> key = e.attribute().unwrapKey();
                if (key.isEmpty()) continue;
                CompoundTag c = new CompoundTag();
                c.putString("type", key.get().location().toString());
                c.putString("id", e.modifier().id().toString());
                c.putDouble("amount", e.modifier().amount());
                c.putString("operation", e.modifier().operation().name());
                c.putString("slot", e.slot().name());
                list.add(c);
            }
            t.put("value", list);
            t.putBoolean("show", m.showInTooltip());
        } else if (value instanceof Unit) {
            t = kind("unit");
        } else {
            // A value of a type with no branch here gives null, and save then drops that component
            // without an error, whereas Minecraft encodes each persistent component with its own
            // codec.
            return null;
        }
        return t;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object decodeValue(CompoundTag t, HolderLookup.Provider registries) {
        switch (t.getString("kind")) {
            case "custom_data": return CustomData.of(t.getCompound("value"));
            case "text": return Component.Serializer.fromJson(t.getString("value"), registries);
            case "lore": {
                List<Component> lines = new ArrayList<>();
                ListTag list = t.getList("value", Tag.TAG_STRING);
                for (int i = 0; i < list.size(); i++) lines.add(Component.Serializer.fromJson(list.getString(i), registries));
                return new ItemLore(lines);
            }
            case "int": return t.getInt("value");
            case "bool": return t.getBoolean("value");
            case "enum": {
                try {
                    return Enum.valueOf((Class) Class.forName(t.getString("class")), t.getString("value"));
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    return null;
                }
            }
            case "dyed": return new DyedItemColor(t.getInt("rgb"), t.getBoolean("show"));
            case "unbreakable": return new Unbreakable(t.getBoolean("show"));
            case "block_state": {
                Map<String, String> m = new java.util.LinkedHashMap<>();
                CompoundTag v = t.getCompound("value");
                for (String k : v.getAllKeys()) m.put(k, v.getString(k));
                return new BlockItemStateProperties(Map.copyOf(m));
            }
            case "container": {
                ListTag list = t.getList("value", Tag.TAG_COMPOUND);
                int size = 0;
                for (int i = 0; i < list.size(); i++) size = Math.max(size, list.getCompound(i).getInt("slot") + 1);
                NonNullList<ItemStack> items = NonNullList.withSize(size, EMPTY);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag s = list.getCompound(i);
                    items.set(s.getInt("slot"), parseOptional(registries, s));
                }
                return ItemContainerContents.fromItems(items);
            }
            case "enchantments": {
                ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
                CompoundTag v = t.getCompound("value");
                var lookup = registries.lookup(Registries.ENCHANTMENT);
                for (String k : v.getAllKeys()) {
                    ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(k));
                    lookup.flatMap(l -> l.get(key)).ifPresent(h -> m.set(h, v.getInt(k)));
                }
                return m.toImmutable();
            }
            case "attributes": {
                ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
                ListTag list = t.getList("value", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag c = list.getCompound(i);
                    Optional<Holder.Reference<Attribute>> attr = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(c.getString("type")));
                    if (attr.isEmpty()) continue;
                    b.add(attr.get(), new AttributeModifier(ResourceLocation.parse(c.getString("id")), c.getDouble("amount"),
                            AttributeModifier.Operation.valueOf(c.getString("operation"))), EquipmentSlotGroup.valueOf(c.getString("slot")));
                }
                return b.build().withTooltip(t.getBoolean("show"));
            }
            case "unit": return Unit.INSTANCE;
            default: return null;
        }
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
