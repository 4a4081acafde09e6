/*
 * Names the mod's loot tables as ResourceKeys in the foxdeathmod namespace and rolls them. Every
 * key goes through the private key builder, faille and ile pick a key from a tier or a building
 * kind, and fragment maps a tier to an item. roll looks the table up on the running server and
 * draws it with chest parameters, passing the opening entity when there is one.
 */
package com.dornetor.mod.loot;

import com.dornetor.mod.FoxItems;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Clés des tables de butin d'exploration et tirage de ces tables.
 */
public final class Butin {

	private Butin() {
	}

	public static final ResourceKey<LootTable> DONJON_PROVISIONS = key("chests/dungeon_supplies");
	public static final ResourceKey<LootTable> DONJON_TRESOR = key("chests/dungeon_treasure");

	/** Alias de la table trésor du donjon. */
	public static final ResourceKey<LootTable> DONJON_EPIQUE = DONJON_TRESOR;

	/**
	 * A key separate from faille(1), which builds the plain chests/faille_t1 path.
	 */
	public static final ResourceKey<LootTable> FAILLE_LEGENDAIRE_T1 = key("chests/faille_t1_legendaire");

	/** Butin du boss de donjon. */
	public static final ResourceKey<LootTable> DONJON_BOSS = key("gameplay/dungeon_boss");

	/** Butin du navire pirate. */
	public static final ResourceKey<LootTable> NAVIRE_PIRATE = key("gameplay/navire_pirate");

	/** Butin du kraken. */
	public static final ResourceKey<LootTable> KRAKEN = key("gameplay/kraken");

	public static int DONJON_PROVISIONS_MAX = 10;

	/** Chance d'un tonneau en bourg. */
	public static float LIEU_TONNEAU_BOURG = 0.15f;

	/** Chance d'un tonneau en forteresse. */
	public static float LIEU_TONNEAU_FORTERESSE = 0.30f;

	private static ResourceKey<LootTable> key(String path) {
		return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("foxdeathmod", path));
	}

	/**
	 * Table d'une Faille selon son tier, borné à 1-3.
	 */
	public static ResourceKey<LootTable> faille(int tier) {
		// The tier is clamped, so 0 gives faille_t1 and 7 gives faille_t3.
		return key("chests/faille_t" + Math.max(1, Math.min(3, tier)));
	}

	/** Table de butin d'un bâtiment d'île-monde, selon le rôle de son modèle (null si aucune). */
	public static ResourceKey<LootTable> ile(String kind) {
		// Both a null kind and an unlisted kind give null, so callers must treat null as no loot;
		// four kinds share the house table.
		if (kind == null) return null;
		return switch (kind) {
			case "village", "maison", "tour", "bourg" -> key("chests/ile_maison");
			case "forge" -> key("chests/ile_forge");
			case "camp" -> key("chests/ile_camp");
			case "forteresse" -> key("chests/ile_forteresse");
			case "cache" -> key("chests/ile_cache");
			case "epave" -> key("chests/ile_epave");
			default -> null;
		};
	}

	/** Fragment de magie d'un tier (1-3). */
	public static Item fragment(int tier) {
		// Any tier from 3 up gives T3 and tier 2 gives T2; every other value, including 0 or
		// negatives, falls to T1.
		return tier >= 3 ? FoxItems.MAGIC_FRAGMENT_T3.get()
				: tier == 2 ? FoxItems.MAGIC_FRAGMENT_T2.get() : FoxItems.MAGIC_FRAGMENT_T1.get();
	}

	/** Tire une table avec les paramètres de coffre standards. */
	public static List<ItemStack> roll(ServerLevel level, ResourceKey<LootTable> table, Vec3 at, Entity who) {
		// The table is fetched from the server's reloadable registries on every call, not cached
		// here.
		LootTable lt = level.getServer().reloadableRegistries().getLootTable(table);

		LootParams.Builder b = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, at);
		// THIS_ENTITY is optional; the ButinFunctions loot functions read it to find the player
		// who opened the chest.
		if (who != null) b.withParameter(LootContextParams.THIS_ENTITY, who);

		return lt.getRandomItems(b.create(LootContextParamSets.CHEST));
	}
}
