/*
 * Places one mob of the egg's own CustomMobType through CustomMobSpawnManager instead of the usual
 * spawn egg path, while the egg colours still come from SpawnEggItem. Only the server spawns; the
 * client just reports success. The spawn spot depends on the clicked block's collision shape (or is
 * the fluid source aimed at, when no block is in reach), and the egg is used up only when a mob is
 * actually created.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobSpawnManager;
import com.dornetor.mod.entity.CustomMobType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CustomMobSpawnEggItem extends SpawnEggItem {
    private final CustomMobType mobType;

    public CustomMobSpawnEggItem(CustomMobType mobType, int background, int highlight, Properties properties) {
        super(FoxEntities.CUSTOM_MOB.get(), background, highlight, properties);
        this.mobType = mobType;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Client side returns SUCCESS without spawning, so the hand swing shows while the server
        // does the real work.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }

        BlockPos clickedPos = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockState clickedState = level.getBlockState(clickedPos);
        VoxelShape shape = clickedState.getCollisionShape(level, clickedPos);
        // A block with no collision shape, such as tall grass, is spawned into; a solid block like
        // stone clicked on its top face gives the position one above.
        BlockPos spawnPos = shape.isEmpty() ? clickedPos : clickedPos.relative(face);

        // Adding 0.5 to X and Z centres the mob in the block; a null result means nothing was
        // spawned.
        CustomMobEntity mob = CustomMobSpawnManager.spawnAt(
                serverLevel, spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, mobType, 1);
        if (mob != null) {
            context.getItemInHand().shrink(1);
            level.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, spawnPos);
        }
        // CONSUME is returned whether or not the spawn worked; the egg count only drops on
        // success.
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Aimed at a fluid source with no block in reach: the mob goes into that source, through
        // the same spawn manager as useOn.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResultHolder.pass(stack);
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResultHolder.success(stack);
        BlockPos spawnPos = hit.getBlockPos();
        if (!(level.getBlockState(spawnPos).getBlock() instanceof LiquidBlock)) return InteractionResultHolder.pass(stack);
        CustomMobEntity mob = CustomMobSpawnManager.spawnAt(
                serverLevel, spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, mobType, 1);
        if (mob == null) return InteractionResultHolder.pass(stack);
        stack.shrink(1);
        level.gameEvent(player, GameEvent.ENTITY_PLACE, spawnPos);
        return InteractionResultHolder.consume(stack);
    }
}
