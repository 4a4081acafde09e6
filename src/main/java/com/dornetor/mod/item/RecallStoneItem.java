/*
 * Implements a recall stone. Holding use channels for CHANNEL ticks, and only a full channel
 * teleports the player and starts the cooldown; letting go early only sends a cancel effect.
 * Sneak-use instead stores the current position, dimension and server port in the stack's custom
 * data under KEY. recall reads that point back, or falls back to the overworld's shared spawn,
 * then sends departure effects, teleports the player, brings pets along and schedules arrival
 * effects. Each effect is a RecallVfxPacket sent within VFX_RANGE blocks, with a separate code per
 * event: 0 start, 1 departure, 2 arrival, 3 cancel, 4 bind.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.network.RecallVfxPacket;
import com.dornetor.mod.server.Later;
import com.dornetor.mod.server.PetFollow;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pierre de Rappel — maintiens clic droit pour retourner au point défini.
 *
 * Canalisation (60 ticks, annulée en relâchant).
 * À la fin de la canalisation (finishUsingItem) → téléportation + VFX d'arrivée différé.
 * Shift + clic droit → définit/change le point de rappel à la position courante.
 */
public class RecallStoneItem extends Item {
	public static final int COOLDOWN = 20 * 60; // 60 s entre deux rappels
	public static final int CHANNEL = 20 * 3; // 3 s pour se recueillir
	private static final double VFX_RANGE = 64.0;
	/**
	 * Name of the entry inside the stack's custom data that holds the bound point.
	 */
	private static final String KEY = "elvania:recall";

	public RecallStoneItem(Properties properties) {
		super(properties);
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return CHANNEL;
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.BOW;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);

		// Sneaking binds instead of channelling and runs before the cooldown check, so a point can
		// be set while the stone is cooling down.
		if (player.isShiftKeyDown()) {
			if (!level.isClientSide && player instanceof ServerPlayer sp)
				bind(sp, stack);
			return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
		}

		// Returning fail here means no channel starts while the cooldown is running.
		if (player.getCooldowns().isOnCooldown(this))
			return InteractionResultHolder.fail(stack);

		player.startUsingItem(hand);
		if (!level.isClientSide && player instanceof ServerPlayer sp) {
			Vec3 p = sp.position();
			send(sp.serverLevel(), p,
					new RecallVfxPacket(sp.getId(), p.x, p.y, p.z, 0, CHANNEL));
			level.playSound(null, p.x, p.y, p.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.7F, 1.4F);
			level.playSound(null, p.x, p.y, p.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F,
					0.8F);
		}
		// consume keeps the use active, so the game counts down getUseDuration and later calls
		// either releaseUsing or finishUsingItem.
		return InteractionResultHolder.consume(stack);
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		if (level.isClientSide)
			return;
		// remaining counts down from CHANNEL, so elapsed counts up. A chime plays every 20 ticks
		// with a rising pitch: elapsed 20 gives 0.9 + (20/60)·0.8 ≈ 1.17, and elapsed 40 gives ≈
		// 1.43.
		int elapsed = CHANNEL - remaining;
		if (elapsed > 0 && elapsed % 20 == 0) {
			level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
					SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F,
					0.9F + (elapsed / (float) CHANNEL) * 0.8F);
		}
	}

	@Override
	public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
		// Reached when the use stops early, so only the cancel effect is sent, with no teleport
		// and no cooldown.
		if (!level.isClientSide && entity instanceof ServerPlayer sp) {
			Vec3 p = sp.position();
			send(sp.serverLevel(), p, new RecallVfxPacket(sp.getId(), p.x, p.y, p.z, 3, 0));
		}
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		if (!level.isClientSide && entity instanceof ServerPlayer sp) {
			recall(sp, stack);
			// The cooldown starts only after a completed recall, and the stack is returned
			// unchanged, so the stone is never consumed.
			sp.getCooldowns().addCooldown(this, COOLDOWN);
		}
		return stack;
	}

	/** Rappel immédiat vers le spawn. */
	public static void recallToSpawn(ServerPlayer sp) {
		// An empty stack has no bound point, so this always sends the player to the overworld
		// spawn.
		recall(sp, ItemStack.EMPTY);
	}

	private static void recall(ServerPlayer sp, ItemStack stack) {
		ServerLevel from = sp.serverLevel();
		Vec3 start = sp.position();

		// dest stays the overworld unless the stored point checks out, so a point whose dimension
		// no longer exists falls back to the overworld spawn.
		ServerLevel dest = from.getServer().overworld();
		Vec3 target = null;
		CompoundTag t = bound(stack);
		// Point valide uniquement s'il a été défini sur ce serveur (même port)
		// et si sa dimension existe encore.
		if (t != null && t.getInt("port") == sp.getServer().getPort()) {
			ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
					ResourceLocation.parse(t.getString("dim")));
			ServerLevel l = sp.getServer().getLevel(dim);
			if (l != null) {
				dest = l;
				target = new Vec3(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"));
			}
		}
		// Défaut : spawn du serveur, posé au sommet du terrain.
		if (target == null) {
			// The spawn column is raised to its highest motion-blocking block, ignoring leaves,
			// and then centred. For example, spawn (12,64,-8) with its top at y 71 gives a target
			// of (12.5, 71, -7.5).
			BlockPos sp0 = dest.getSharedSpawnPos();
			BlockPos top = dest.getHeightmapPos(
					Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp0);
			target = Vec3.atBottomCenterOf(top);
		}

		// départ
		send(from, start, new RecallVfxPacket(sp.getId(), start.x, start.y, start.z, 1, 16));
		// Departure effects play in the old level at the start point, before the teleport moves
		// the player away.
		from.playSound(null, start.x, start.y, start.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.6F);
		from.playSound(null, start.x, start.y, start.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F,
				1.2F);

		// prepare runs while the player is still at the start, and the Runnable it returns runs
		// only after the teleport.
		Runnable pets = PetFollow.prepare(sp);
		sp.teleportTo(dest, target.x, target.y, target.z, sp.getYRot(), sp.getXRot());
		// Clearing fallDistance stops any fall built up before the recall from being applied after
		// arrival.
		sp.fallDistance = 0;
		pets.run();

		// dest and target are reassigned above, so they are copied into effectively final locals
		// that the lambda can capture.
		ServerLevel arrival = dest;
		Vec3 at = target;
		// Arrival effects are deferred through Later with a delay of 4, after the player has
		// moved. This packet carries -1 instead of the player's id.
		Later.run(4, () -> {
			send(arrival, at, new RecallVfxPacket(-1, at.x, at.y, at.z, 2, 26));
			arrival.playSound(null, at.x, at.y, at.z,
					SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 0.9F);
			arrival.playSound(null, at.x, at.y, at.z,
					SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.6F);
			arrival.playSound(null, at.x, at.y, at.z,
					SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.2F);
		});
	}

	private static void bind(ServerPlayer sp, ItemStack stack) {
		Vec3 p = sp.position();
		// Any earlier point under KEY is replaced, and other custom data on the stack is kept.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			CompoundTag t = new CompoundTag();
			t.putDouble("x", p.x);
			t.putDouble("y", p.y);
			t.putDouble("z", p.z);
			t.putString("dim", sp.level().dimension().location().toString());
			// The server port is stored so that recall ignores points bound on a different server.
			t.putInt("port", sp.getServer().getPort());
			tag.put(KEY, t);
		});
		send(sp.serverLevel(), p, new RecallVfxPacket(-1, p.x, p.y, p.z, 4, 20));
		sp.level().playSound(null, p.x, p.y, p.z,
				SoundEvents.AMETHYST_BLOCK_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F);
		// Passing true shows the message in the action bar instead of the chat.
		sp.displayClientMessage(Component.literal("Point de rappel fixé ici")
				.withStyle(st -> st.withColor(0x7FE8FF)), true);
	}

	private static CompoundTag bound(ItemStack stack) {
		// Reads from a copy of the custom data and returns null when no point is bound, which
		// callers treat as the server spawn.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return tag.contains(KEY) ? tag.getCompound(KEY) : null;
	}

	private static void send(ServerLevel level, Vec3 at, RecallVfxPacket packet) {
		// The excluded player is null, so the user also receives their own effects.
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, VFX_RANGE, packet);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
			TooltipFlag flag) {
		lines.add(Component.literal("Maintiens clic droit 3 s pour être rappelé")
				.withStyle(st -> st.withColor(0x7FE8FF)));
		lines.add(Component.literal("Accroupi + clic droit : fixer le point ici")
				.withStyle(ChatFormatting.GRAY));
		CompoundTag t = bound(stack);
		// Coordinates are floored before display, so an x of -3.2 shows as -4.
		lines.add(Component.literal(t == null
				? "Point : le spawn du serveur"
				: String.format("Point : %d, %d, %d", (int) Math.floor(t.getDouble("x")),
						(int) Math.floor(t.getDouble("y")), (int) Math.floor(t.getDouble("z"))))
				.withStyle(ChatFormatting.DARK_GRAY));
	}
}
