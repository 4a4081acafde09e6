// Stand-in for Minecraft (net.minecraft.world.entity.item.ItemEntity): holds only what this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2,
                level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    /**
     * Empty here; Minecraft registers the item stack as synched data so clients can see it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setUnlimitedLifetime() {
        this.age = INFINITE_LIFETIME;
    }

    public void setTarget(UUID target) {
        this.target = target;
    }

    public UUID getTarget() {
        return target;
    }

    /**
     * A player walks into the item: ItemEntityPickupEvent.Pre may veto or force it; otherwise, once the pickup delay is
     * over, the inventory takes what fits, the rest stays on the ground, and ItemEntityPickupEvent.Post reports it.
     */
    public void playerTouch(Player player) {
        if (level().isClientSide || isRemoved()) {
            return;
        }
        ItemEntityPickupEvent.Pre pre = new ItemEntityPickupEvent.Pre(player, this);
        NeoForge.EVENT_BUS.post(pre);
        if (pre.canPickup() == TriState.FALSE || isRemoved()) {
            return;
        }
        boolean allowed = pre.canPickup() == TriState.TRUE
                || !hasPickUpDelay() && (target == null || target.equals(player.getUUID()));
        if (!allowed || item.isEmpty()) {
            return;
        }
        ItemStack original = item.copy();
        player.getInventory().add(item);
        int taken = original.getCount() - item.getCount();
        if (taken > 0) {
            player.take(this, taken);
            if (item.isEmpty()) {
                discard();
            }
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original, item));
        }
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        // This tick applies no gravity, motion or stack merging of its own, which Minecraft's item
        // tick does; only the two counters run.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        if (age != INFINITE_LIFETIME) {
            age++;
        }
        if (!level().isClientSide && age >= LIFETIME) {
            discard();
        }
    }

    /**
     * Only age, pickup delay and item are saved here; Minecraft also saves health, owner and
     * thrower.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (!item.isEmpty()) {
            tag.put("Item", item.save(registryAccess()));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        item = tag.contains("Item") ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
        if (item.isEmpty()) {
            discard();
        }
    }
}
