/*
 * Spawns a floating chest entity that takes over the contents of another container, rises to the
 * water surface each tick, and opens a three-row chest menu when a player interacts with it. The
 * menu works on a proxy container whose reads and writes go straight to the entity's own 27-slot
 * store. The viewers counter goes up when a menu opens and down when it closes, and keeps an
 * emptied barrel alive while someone still has it open. Contents and age go into the entity's save
 * data; viewers is never saved.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Tonneau d'épave qui flotte sur l'eau, avec un coffre de 3 rangées. */
public class WreckBarrelEntity extends Entity {
    /**
     * Measured in server ticks through age. Once age passes this value the barrel is discarded,
     * whatever it still holds, and because age is saved the count carries over across reloads.
     */
    public static final int LIFETIME = 24000;
    private final SimpleContainer items = new SimpleContainer(27);
    private int age;
    /**
     * Number of menus currently open on this barrel; only the empty-barrel removal check reads it.
     */
    private int viewers;

    public WreckBarrelEntity(EntityType<? extends WreckBarrelEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Moves the items rather than copying them: each of the first 27 slots of from is emptied into
     * the barrel, and a larger source keeps anything past slot 26. The small upward velocity
     * starts the barrel rising before buoyancy takes over.
     */
    public static WreckBarrelEntity of(Level level, Vec3 at, SimpleContainer from) {
        WreckBarrelEntity e = new WreckBarrelEntity(FoxEntities.WRECK_BARREL.get(), level);
        for (int i = 0; i < Math.min(27, from.getContainerSize()); i++) {
            e.items.setItem(i, from.removeItemNoUpdate(i));
        }
        e.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0);
        e.setDeltaMovement(0, 0.05, 0);
        return e;
    }

    public SimpleContainer items() {
        return items;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
    }

    @Override
    public void tick() {
        super.tick();
        // Two water probes: the lower one tells whether the barrel floats at all, the higher one
        // whether it is fully under water.
        boolean wet = level().getFluidState(BlockPos.containing(getX(), getY() + 0.45, getZ()))
                .is(FluidTags.WATER);
        boolean under = level().getFluidState(BlockPos.containing(getX(), getY() + 0.85, getZ()))
                .is(FluidTags.WATER);
        Vec3 v = getDeltaMovement();
        // When submerged it gains 0.025 per tick, at the surface only 0.008, and both are capped
        // at 0.14; out of water it loses 0.04 to gravity. The 0.6 damping at the surface settles
        // it there: from rest it rises only 0.008 × 0.6 = 0.0048.
        double vy = wet ? Math.min(v.y + (under ? 0.025 : 0.008), 0.14) : v.y - 0.04;
        if (wet && !under) {
            vy *= 0.6;
        }
        // Horizontal drift loses 8% of its speed each tick.
        setDeltaMovement(v.x * 0.92, vy, v.z * 0.92);
        move(MoverType.SELF, getDeltaMovement());

        // Motion runs on both sides so the client moves smoothly, but only the server ages and
        // removes the barrel.
        if (level().isClientSide) {
            return;
        }
        age++;
        // An empty barrel that nobody is looking at disappears after 40 ticks; one that still
        // holds items lasts until LIFETIME.
        if (age > LIFETIME || (items.isEmpty() && viewers == 0 && age > 40)) {
            discard();
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // On the client the click only reports success; the menu is opened by the server.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        viewers++;
        // Every slot operation is forwarded to items, so the chest menu edits the barrel itself
        // and not a copy of it.
        SimpleContainer view = new SimpleContainer(27) {
            @Override
            public ItemStack getItem(int s) {
                return WreckBarrelEntity.this.items.getItem(s);
            }

            @Override
            public void setItem(int s, ItemStack st) {
                WreckBarrelEntity.this.items.setItem(s, st);
            }

            @Override
            public ItemStack removeItem(int s, int n) {
                return WreckBarrelEntity.this.items.removeItem(s, n);
            }

            @Override
            public ItemStack removeItemNoUpdate(int s) {
                return WreckBarrelEntity.this.items.removeItemNoUpdate(s);
            }

            @Override
            public boolean isEmpty() {
                return WreckBarrelEntity.this.items.isEmpty();
            }

            @Override
            public boolean stillValid(Player p) {
                // A squared distance of 64 closes the menu once the player is more than 8 blocks
                // away or the barrel is gone.
                return isAlive() && p.distanceToSqr(WreckBarrelEntity.this) < 64;
            }

            @Override
            public void stopOpen(Player p) {
                // Clamped so that an extra close call cannot push the count below zero.
                viewers = Math.max(0, viewers - 1);
            }
        };
        sp.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, view),
                Component.literal("Tonneau d'épave")));
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(Items.BARREL);
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Loading into a fixed 27-slot list first means every barrel slot is overwritten, empty
        // ones included.
        NonNullList<ItemStack> stacks = NonNullList.withSize(27, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, stacks, registryAccess());
        for (int i = 0; i < 27; i++) {
            items.setItem(i, stacks.get(i));
        }
        age = tag.getInt("Age");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        NonNullList<ItemStack> stacks = NonNullList.withSize(27, ItemStack.EMPTY);
        for (int i = 0; i < 27; i++) {
            stacks.set(i, items.getItem(i));
        }
        ContainerHelper.saveAllItems(tag, stacks, registryAccess());
        tag.putInt("Age", age);
    }
}
