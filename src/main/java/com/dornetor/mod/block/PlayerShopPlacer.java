package com.dornetor.mod.block;

import com.dornetor.mod.FoxBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Pose et retire un bloc de boutique ; ici on ne fait que placer/casser le bloc.
 */
public final class PlayerShopPlacer {

    private PlayerShopPlacer() {}

    /** Résout un ServerLevel par chemin de dimension ; fallback = overworld. */
    private static ServerLevel level(String worldName) {
        // No running server, for instance on a pure client, gives null and every caller returns
        // false or null.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        // Matches only the path part of the dimension id, so two dimensions with the same path in
        // different namespaces resolve to the first found.
        for (ServerLevel l : server.getAllLevels()) {
            if (l.dimension().location().getPath().equals(worldName)) return l;
        }
        // An unknown world name silently targets the overworld instead of failing.
        return server.overworld();
    }

    /** Yaw → Direction du bloc. */
    private static Direction facingFromYaw(float yaw) {
        // Direction du joueur inversée pour que le bloc fasse face au joueur.
        return Direction.fromYRot(yaw).getOpposite();
    }

    /**
     * Place le bloc orienté face au joueur et y attache le propriétaire.
     * @return true si posé.
     */
    public static boolean place(String worldName, int x, int y, int z, float yaw,
                                String ownerId, String ownerName) {
        ServerLevel level = level(worldName);
        if (level == null) return false;
        BlockPos pos = new BlockPos(x, y, z);
        // Placing over an existing shop block replaces it and resets its owner.
        BlockState existing = level.getBlockState(pos);
        // On n'écrase QUE de l'air ou un bloc de boutique déjà posé.
        if (!existing.isAir() && !existing.is(FoxBlocks.PLAYER_SHOP.get())) return false;
        level.setBlockAndUpdate(pos, FoxBlocks.PLAYER_SHOP.get()
                .defaultBlockState()
                .setValue(PlayerShopBlock.FACING, facingFromYaw(yaw)));
        // Owner is set after the block exists, since the block entity is created by
        // setBlockAndUpdate.
        if (level.getBlockEntity(pos) instanceof PlayerShopBlockEntity be) {
            try {
                // A malformed ownerId throws here and makes place return false, but the block
                // stays placed without an owner.
                be.setOwner(UUID.fromString(ownerId), ownerName);
                return true;
            } catch (IllegalArgumentException ignored) {}
        }
        return false;
    }

    /**
     * Retire le bloc de boutique à la position.
     * @return true si un bloc a été retiré.
     */
    public static boolean remove(String worldName, int x, int y, int z) {
        ServerLevel level = level(worldName);
        if (level == null) return false;
        BlockPos pos = new BlockPos(x, y, z);
        // Only shop blocks are removed; any other block at the position is left and false is
        // returned.
        if (!level.getBlockState(pos).is(FoxBlocks.PLAYER_SHOP.get())) return false;
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        return true;
    }

    /**
     * Propriétaire du bloc de boutique à la position, ou {@code null} s'il n'y
     * a pas de bloc ou qu'il n'a pas (encore) de propriétaire posé.
     */
    public static String owner(String worldName, int x, int y, int z) {
        ServerLevel level = level(worldName);
        if (level == null) return null;
        // A position without a shop block entity, or one whose owner is unset, yields null.
        if (level.getBlockEntity(new BlockPos(x, y, z))
                instanceof PlayerShopBlockEntity be) {
            UUID id = be.getOwnerId();
            return id == null ? null : id.toString();
        }
        return null;
    }
}
