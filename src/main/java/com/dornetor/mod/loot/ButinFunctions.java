/*
 * Registers three custom loot function types under foxdeathmod, each a conditional function whose
 * run discards or keeps the rolled stack and returns a generated one. Each codec reads optional
 * JSON fields with defaults, and each constructor clamps the tier into its range. The types
 * resolve only after register has handed the deferred register to the mod bus, and getType depends
 * on that. opener recovers the player from the THIS_ENTITY parameter that Butin.roll sets.
 */
package com.dornetor.mod.loot;

import com.dornetor.mod.cubees.CubeeScrollItem;
import com.dornetor.mod.farming.CropClimate;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.FarmingData;
import com.dornetor.mod.gear.GearLoot;
import com.dornetor.mod.gear.GearTable;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Fonctions de loot du mod : elles remplacent le stack tiré par un objet
 * généré (équipement, parchemin de Cubee, graines).
 */
public final class ButinFunctions {

	private ButinFunctions() {
	}

	private static final DeferredRegister<LootItemFunctionType<?>> TYPES =
			DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, "foxdeathmod");

	/** Pièce d'équipement selon tier, rareté et genre. */
	public static final DeferredHolder<LootItemFunctionType<?>, LootItemFunctionType<Equipement>> EQUIPEMENT =
			TYPES.register("equipement", () -> new LootItemFunctionType<>(Equipement.CODEC));

	/** Parchemin de Cubee de type aléatoire. */
	public static final DeferredHolder<LootItemFunctionType<?>, LootItemFunctionType<ParcheminCubee>> PARCHEMIN_CUBEE =
			TYPES.register("parchemin_cubee", () -> new LootItemFunctionType<>(ParcheminCubee.CODEC));

	/** Graines d'une culture dont le climat correspond au tier. */
	public static final DeferredHolder<LootItemFunctionType<?>, LootItemFunctionType<Graines>> GRAINES =
			TYPES.register("graines", () -> new LootItemFunctionType<>(Graines.CODEC));

	public static void register(IEventBus bus) {
		TYPES.register(bus);
	}

	/**
	 * Returns null when the entity is missing or is not a server player, and Equipement passes
	 * that null straight to GearLoot.
	 */
	private static ServerPlayer opener(LootContext ctx) {
		Entity e = ctx.getParamOrNull(LootContextParams.THIS_ENTITY);
		return e instanceof ServerPlayer p ? p : null;
	}

	/** Pièce d'équipement du tier donné (1-5), générée pour le joueur qui ouvre s'il y en a un. */
	public static final class Equipement extends LootItemConditionalFunction {
		/**
		 * All three fields are optional and default to tier 1, rarity "commun" and genre "tout";
		 * commonFields adds the shared conditions list.
		 */
		public static final MapCodec<Equipement> CODEC = RecordCodecBuilder.mapCodec(i -> commonFields(i)
				.and(i.group(
						Codec.INT.optionalFieldOf("tier", 1).forGetter(f -> f.tier),
						Codec.STRING.optionalFieldOf("rarete", "commun").forGetter(f -> f.rarete),
						Codec.STRING.optionalFieldOf("genre", "tout").forGetter(f -> f.genre)))
				.apply(i, Equipement::new));

		private final int tier;
		private final String rarete;
		private final String genre;

		private Equipement(List<LootItemCondition> conditions, int tier, String rarete, String genre) {
			super(conditions);
			// The tier is clamped to 1-5, for example 9 becomes 5, and the codec getter writes the
			// clamped value back out.
			this.tier = Math.max(1, Math.min(5, tier));
			this.rarete = rarete;
			this.genre = genre;
		}

		/**
		 * The rarity name is matched against GearTable.RARITY_KEYS by position; an unknown name
		 * falls back to index 0.
		 */
		private int rarity() {
			for (int r = 0; r < GearTable.RARITY_KEYS.length; r++)
				if (GearTable.RARITY_KEYS[r].equals(rarete)) return r;
			return 0;
		}

		@Override
		protected ItemStack run(ItemStack stack, LootContext ctx) {
			// The rolled stack is ignored entirely and the generated piece is returned in its
			// place.
			return GearLoot.piece(ctx.getRandom(), opener(ctx), tier, rarity(), genre);
		}

		@Override
		public LootItemFunctionType<Equipement> getType() { return EQUIPEMENT.get(); }
	}

	/**
	 * Parchemin de Cubee : garde un parchemin déjà typé, sinon en tire un au hasard
	 * avec la même quantité (au moins 1).
	 */
	public static final class ParcheminCubee extends LootItemConditionalFunction {
		public static final MapCodec<ParcheminCubee> CODEC =
				RecordCodecBuilder.mapCodec(i -> commonFields(i).apply(i, ParcheminCubee::new));

		private ParcheminCubee(List<LootItemCondition> conditions) {
			super(conditions);
		}

		@Override
		protected ItemStack run(ItemStack stack, LootContext ctx) {
			// A scroll that already has a type is returned unchanged; an untyped one is replaced,
			// and a count of 0 becomes 1.
			if (CubeeScrollItem.typeOf(stack) != null) return stack;
			return CubeeScrollItem.random(ctx.getRandom()).copyWithCount(Math.max(1, stack.getCount()));
		}

		@Override
		public LootItemFunctionType<ParcheminCubee> getType() { return PARCHEMIN_CUBEE.get(); }
	}

	/**
	 * Graines d'une culture tirée parmi celles qui ont une zone climatique du tier
	 * donné (1-3), hors jute, chanvre et coton. Stack vide si aucune ne convient.
	 */
	public static final class Graines extends LootItemConditionalFunction {
		public static final MapCodec<Graines> CODEC = RecordCodecBuilder.mapCodec(i -> commonFields(i)
				.and(Codec.INT.optionalFieldOf("tier", 1).forGetter(f -> f.tier))
				.apply(i, Graines::new));

		private final int tier;

		private Graines(List<LootItemCondition> conditions, int tier) {
			super(conditions);
			// The tier is clamped to 1-3, so an out-of-range JSON value still matches climate
			// zones.
			this.tier = Math.max(1, Math.min(3, tier));
		}

		@Override
		protected ItemStack run(ItemStack stack, LootContext ctx) {
			List<CropKind> ok = new ArrayList<>();
			// A crop qualifies when it is not jute, hemp or cotton and at least one of its climate
			// zones has exactly this tier.
			for (CropKind k : CropKind.values())
				if (k != CropKind.JUTE && k != CropKind.HEMP && k != CropKind.COTTON
						&& CropClimate.zones(k).stream().anyMatch(z -> z.tier == tier)) ok.add(k);
			// With no qualifying crop the entry yields an empty stack rather than failing.
			if (ok.isEmpty()) return ItemStack.EMPTY;
			// The crop is drawn uniformly from the qualifying list, and the count keeps the rolled
			// stack's size with a floor of 1.
			return FarmingData.seeds(ok.get(ctx.getRandom().nextInt(ok.size())), 1,
					Math.max(1, stack.getCount()));
		}

		@Override
		public LootItemFunctionType<Graines> getType() { return GRAINES.get(); }
	}
}
