// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update tag, sent to the clients that see it. */
public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(),
                be.getUpdateTag(be.getLevel() == null ? null : be.getLevel().registryAccess()));
    }

    /** The packet as the client decodes it: the same position, a copy of the tag. */
    public ClientboundBlockEntityDataPacket received() {
        return new ClientboundBlockEntityDataPacket(pos, tag.copy());
    }

    public BlockPos getPos() {
        return pos;
    }

    public CompoundTag getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "block entity data at " + pos + ": " + tag;
    }
}
