// Stand-in for Minecraft (net.minecraft.world.entity.Display): holds only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /** The mod's mixin {@code ItemDisplayAccessor} is applied here by hand (no mixin runs in the stand-in). */
    public static class ItemDisplay extends Display implements com.dornetor.mod.mixin.ItemDisplayAccessor {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private ItemStack getItemStack() {
            return itemStack;
        }

        @Override
        public ItemStack dornetor$getItemStack() {
            return getItemStack();
        }

        void setItemStack(ItemStack stack) {
            this.itemStack = stack;
        }
    }

    /** The mod's mixin {@code TextDisplayAccessor} is applied here by hand (no mixin runs in the stand-in). */
    public static class TextDisplay extends Display implements com.dornetor.mod.mixin.TextDisplayAccessor {
        private Component text = Component.empty();

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        Component getText() {
            return text;
        }

        @Override
        public Component dornetor$getText() {
            return getText();
        }

        void setText(Component text) {
            this.text = text;
        }
    }
}
