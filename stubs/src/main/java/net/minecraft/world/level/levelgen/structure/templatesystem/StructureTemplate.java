// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate): holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A copy of a box of blocks, with its size and author, saved as a structure tag. */
public class StructureTemplate {
    private final List<BlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);
    private String author = "?";

    public record BlockInfo(BlockPos pos, BlockState state) {
    }

    /** Copies the blocks of the box at origin (relative positions), leaving out the ignored block. */
    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        this.size = size;
        blocks.clear();
        for (int x = 0; x < size.getX(); x++)
            for (int y = 0; y < size.getY(); y++)
                for (int z = 0; z < size.getZ(); z++) {
                    BlockState s = level.getBlockState(origin.offset(x, y, z));
                    if (toIgnore != null && s.is(toIgnore)) continue;
                    blocks.add(new BlockInfo(new BlockPos(x, y, z), s));
                }
    }

    public List<BlockInfo> blocks() {
        return blocks;
    }

    public Vec3i getSize() {
        return size;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Places the blocks: each relative position is turned about the template's origin, then moved
     * to {@code offset}; the states are turned too. False when the template is empty.
     */
    public boolean placeInWorld(net.minecraft.world.level.ServerLevelAccessor level, BlockPos offset, BlockPos pivot,
                                StructurePlaceSettings settings, net.minecraft.util.RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (BlockInfo b : blocks) {
            BlockPos at = b.pos().rotate(settings.getRotation()).offset(offset);
            level.setBlock(at, b.state().rotate(settings.getRotation()), flags);
        }
        return true;
    }

    /** Reads back what {@link #save} wrote. */
    public void load(CompoundTag tag) {
        blocks.clear();
        for (net.minecraft.nbt.Tag t : tag.getList("blocks", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            blocks.add(new BlockInfo(new BlockPos(e.getInt("x"), e.getInt("y"), e.getInt("z")), Block.stateById(e.getInt("state"))));
        }
        size = new Vec3i(tag.getInt("sizeX"), tag.getInt("sizeY"), tag.getInt("sizeZ"));
        author = tag.getString("author");
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (BlockInfo b : blocks) {
            CompoundTag e = new CompoundTag();
            e.putInt("x", b.pos().getX());
            e.putInt("y", b.pos().getY());
            e.putInt("z", b.pos().getZ());
            e.putInt("state", Block.getId(b.state()));
            list.add(e);
        }
        tag.put("blocks", list);
        tag.putInt("sizeX", size.getX());
        tag.putInt("sizeY", size.getY());
        tag.putInt("sizeZ", size.getZ());
        tag.putString("author", author);
        return tag;
    }
}
