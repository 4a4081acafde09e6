// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** A banner's patterns, kept as the tag they were loaded from. */
public class BannerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private CompoundTag patterns = new CompoundTag();

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BANNER, pos, state);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        patterns = tag.copy();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (String key : patterns.getAllKeys()) tag.put(key, patterns.get(key).copy());
    }
}
