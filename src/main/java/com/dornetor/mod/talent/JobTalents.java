/*
 * Tracks each player's talent choices for the mining, woodcutting and farming jobs and turns them
 * into gameplay effects while a switch file says the trees are open. Choices live in PICKS as one
 * character per tier, change through client choose messages or admin commands, get marked in
 * changed, and are pushed to the remote API by flush. Break, drop, left-click and tool-modify
 * events drive the passive effects: a natural block may queue bonus drops in PENDING, which
 * onDrops must claim in the same tick before onServerTick clears it, and cascades wait in LATER
 * for the next tick under the SERIES guard. Active skills start from the N-key message and are
 * gated by per-player cooldowns in READY, which the tick handler announces once they expire. init
 * must run before anything reads the switch file or the server.
 */
package com.dornetor.mod.talent;

import com.dornetor.mod.farming.ElvaniaCropBlock;
import com.dornetor.mod.server.survie.SurvieApi;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Arbres de talents des métiers de récolte : par métier (minage, bûcheronnage, farming), une
 * branche de 30 paliers, avec des talents majeurs aux paliers marqués par TalentCatalog.major.
 *
 * Fermé derrière le switch `on=` du fichier config/dornetor_talents.properties
 * (`/talents ouvrir` | `fermer`, op niveau 2).
 */
public final class JobTalents {

	/**
	 * Static-only holder; never instantiated.
	 */
	private JobTalents() {}

	/** uuid → (métier → choix ; caractère = choix au palier de sa position, '.' = libre). */
	private static final Map<UUID, Map<String, String>> PICKS = new ConcurrentHashMap<>();
	/** Couples uuid|métier modifiés depuis le dernier flush. */
	private static final Set<String> changed = ConcurrentHashMap.newKeySet();
	/**
	 * Set by init and, if still null, by the first server tick; switchFile and the replant
	 * scheduling in wood read it, so one of those must have run first.
	 */
	private static MinecraftServer server;
	/**
	 * Loaded from the switch file by init and set by writeSwitch; while false, count returns 0,
	 * has returns false, and choose, active and unspent do nothing.
	 */
	private static boolean enabled;

	public static boolean enabled() {
		return enabled;
	}

	/**
	 * Resolves config/dornetor_talents.properties under the server directory; needs server to be
	 * set.
	 */
	private static Path switchFile() {
		return server.getServerDirectory().resolve("config").resolve("dornetor_talents.properties");
	}

	private static void readSwitch() {
		try {
			Path f = switchFile();
			// Spaces are stripped and the text only has to contain on=true somewhere, so "on =
			// true" also opens the trees, while a missing file, any other value or a read error
			// (caught below) leaves them closed.
			enabled = Files.exists(f) && Files.readString(f).replace(" ", "").contains("on=true");
		} catch (Exception e) {
			enabled = false;
		}
	}

	/**
	 * enabled changes before the write, so a failed write still switches the running server, but
	 * the file keeps its old state for the next init.
	 */
	private static void writeSwitch(boolean on) {
		enabled = on;
		try {
			java.nio.file.Files.createDirectories(switchFile().getParent());
			java.nio.file.Files.writeString(switchFile(),
					"# Arbres de talents des métiers de récolte (28/11) : /talents ouvrir | fermer\non=" + on + "\n");
		} catch (Exception ignored) {
		}
		// Every online player gets a sync so their client shows the new switch state right away.
		for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p);
	}

	/** Picks d'un métier (TalentCatalog.empty() = branche vierge). */
	public static String picks(UUID id, String job) {
		// Falls back to TalentCatalog.empty() when the player or the job has no entry, so callers
		// never get null.
		Map<String, String> m = PICKS.get(id);
		String s = m == null ? null : m.get(job);
		return s == null ? TalentCatalog.empty() : s;
	}

	/**
	 * Job level as reported by SurvieJobs; choose, count, has and unspent all check tiers against
	 * it.
	 */
	private static int level(UUID id, String job) {
		return SurvieJobs.level(id, job);
	}

	/** Nombre de talents passifs d'un stat achetés dans ce métier (0 switch fermé). */
	private static int count(net.minecraft.world.entity.player.Player p, String job, char stat) {
		// A closed switch makes every passive stat read zero, which turns off all stat-based
		// bonuses at once without touching stored picks.
		if (!enabled) return 0;
		return TalentCatalog.count(picks(p.getUUID(), job), level(p.getUUID(), job), stat);
	}

	/** Talent acquis dans ce métier (false switch fermé). */
	public static boolean has(Player p, String job, String id) {
		// Same gate as count: while closed, every talent check fails, whatever the player picked.
		if (!enabled) return false;
		return TalentCatalog.has(job, picks(p.getUUID(), job), level(p.getUUID(), job), id);
	}

	/** Choix chargés pour un joueur (ignorés si métier sans arbre ou chaîne vide). */
	public static void load(UUID id, String job, String s) {
		// Jobs without a tree and null or empty strings are skipped, so a blank row never
		// overwrites picks; stored values go through TalentCatalog.clean. Nothing is added to
		// changed here, so loaded picks are not sent back by the next flush.
		if (TalentCatalog.tracks(job) && s != null && !s.isEmpty())
			PICKS.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(job, TalentCatalog.clean(job, s));
	}

	/** Remet à zéro toutes les branches d'un joueur et les envoie aussitôt. */
	public static void reset(UUID id) {
		// Every tracked job is cleared and marked, so the flush below sends all branches even if
		// some were already empty.
		for (String j : TalentCatalog.JOBS) {
			PICKS.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(j, TalentCatalog.empty());
			changed.add(id + "|" + j);
		}
		flush();
	}

	/** Envoie à l'API les branches modifiées (vidées sans envoi si l'API est coupée). */
	public static void flush() {
		// Changes are only sent when there are any and the API is on.
		if (!changed.isEmpty() && SurvieApi.enabled()) {
			List<Object> list = new ArrayList<>();
			// Iterates a snapshot of the keys; each key has the form uuid|job and is split on the
			// escaped pipe. Picks are read when the request is built, so several choices made
			// before one flush go out as a single entry with the latest string.
			for (String k : new ArrayList<>(changed)) {
				String[] parts = k.split("\\|");
				UUID id = UUID.fromString(parts[0]);
				list.add(SurvieApi.obj("uuid", id.toString(), "job", parts[1], "talents", picks(id, parts[1])));
			}
			changed.clear();
			// One PUT carries every changed branch as an array under talents.
			SurvieApi.write("PUT", "/jobs/talents", SurvieApi.obj("talents", list));
			return;
		}
		// Also reached when nothing changed or the API is off; the set is emptied anyway, so
		// changes made while the API is off are not resent later.
		changed.clear();
	}

	// ---------- Passifs ----------

	/** Vitesse utile d'un métier (mineur = fouille, bûcheron = abattage) : 2 % par point de
	 *  stat 'V' + buffs transitoires du métier encore actifs. */
	public static float speedBonus(net.minecraft.world.entity.player.Player p, String job) {
		// Example: 3 points of V give 0.06; with a live mining.serie buff of 0.20 the mining bonus
		// is 0.26. Only buffs whose key starts with the job name plus a dot and whose expiry is
		// still ahead count; expired ones are skipped but stay in the map.
		float b = 0.02f * count(p, job, 'V');
		java.util.Map<String, double[]> m = BUFF.get(p.getUUID());
		if (m != null) {
			long now = System.currentTimeMillis();
			for (java.util.Map.Entry<String, double[]> e : m.entrySet())
				if (e.getKey().startsWith(job + ".") && e.getValue()[1] > now) b += (float) e.getValue()[0];
		}
		return b;
	}

	/** Applique (et notifie le client, qui affiche l'icône de buff) un bonus transitoire. */
	private static void buff(ServerPlayer p, String key, double bonus, long ms) {
		// Stores [bonus, expiry in ms]; a new buff with the same key replaces the old one, so
		// durations restart rather than stack.
		BUFF.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>())
				.put(key, new double[] {bonus, System.currentTimeMillis() + ms});
		JsonObject buffJson = new JsonObject();
		buffJson.addProperty("key", key);
		buffJson.addProperty("bonus", bonus);
		buffJson.addProperty("ms", ms);
		// The client gets key, bonus and duration in ms so it can show the buff.
		StoryNet.send(p, "talents.buff", buffJson.toString());
	}

	/** Multiplicateur de vitesse sur un nœud (pioche = minage, sinon bûcheronnage). */
	public static float nodeSpeed(ServerPlayer p, boolean pickaxe) {
		// Example: a pickaxe with 5 V points and no buffs gives 1.10.
		return 1f + speedBonus(p, pickaxe ? "mining" : "woodcutting");
	}

	/** Dernière action métier de chaque joueur (métier + tick serveur), lue par skipWear. */
	private static final Map<UUID, Object[]> ACTION = new ConcurrentHashMap<>();
	/**
	 * True while a series task breaks blocks, so onBreak ignores those breaks; otherwise each
	 * cascaded break could roll chaine or coupe again and chain further.
	 */
	private static boolean SERIES; // garde anti-récursion des cascades

	public static void jobAction(ServerPlayer p, String job) {
		// Records the job and the current server tick; skipWear only accepts a match on the very
		// same tick.
		ACTION.put(p.getUUID(), new Object[] {job, p.server.getTickCount()});
	}

	/** Chance de ne pas user l'outil (stat 'D', 2 % par point, 36 % max) — réservée à l'action
	 *  métier du tick en cours, outil adapté. */
	public static boolean skipWear(net.minecraft.world.entity.LivingEntity e,
			net.minecraft.world.item.ItemStack stack) {
		// Only server players qualify.
		if (!(e instanceof ServerPlayer p)) return false;
		Object[] a = ACTION.get(p.getUUID());
		// With no action recorded, or one from an earlier tick, the tool is worn as usual, so wear
		// from fighting or other use never gets the bonus.
		if (a == null || (int) a[1] != p.server.getTickCount()) return false;
		String job = (String) a[0];
		// The held stack must fit the recorded job: pickaxe digging for mining, axe digging for
		// woodcutting, hoe tilling or digging for farming.
		boolean tool = switch (job) {
			case "mining" -> stack.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.PICKAXE_DIG);
			case "woodcutting" -> stack.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.AXE_DIG);
			case "farming" -> stack.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.HOE_TILL)
					|| stack.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.HOE_DIG);
			default -> false;
		};
		if (!tool) return false;
		// Example: 10 D points give 0.20; 18 or more are capped at 0.36. Zero points skip the
		// random draw.
		float chance = Math.min(0.36f, 0.02f * count(p, job, 'D'));
		return chance > 0f && p.getRandom().nextFloat() < chance;
	}

	/** Labour à la houe : compte comme action métier du céréalier. */
	public static void onToolModify(
			net.neoforged.neoforge.event.level.BlockEvent.BlockToolModificationEvent e) {
		// Simulated checks, client side and every ability other than HOE_TILL are ignored, so only
		// real tilling records a farming action for skipWear on that tick.
		if (e.isSimulated() || e.getLevel().isClientSide()
				|| e.getItemAbility() != net.neoforged.neoforge.common.ItemAbilities.HOE_TILL) return;
		if (e.getPlayer() instanceof ServerPlayer p) jobAction(p, "farming");
	}

	// ---------- Minage et bûcheronnage (rendement, série, vision) ----------

	/** Drops bonus en attente par bloc (dimension|position), ajoutés dans onDrops et vidés à
	 *  chaque tick. */
	private static final Map<String, Integer> PENDING = new ConcurrentHashMap<>();
	/** Actions différées au tick suivant (casse en série). */
	private static final List<Runnable> LATER = new ArrayList<>();

	/**
	 * Dimension id plus packed position, so equal coordinates in two dimensions never share a
	 * pending entry.
	 */
	private static String key(ServerLevel lv, BlockPos pos) {
		return lv.dimension().location() + "|" + pos.asLong();
	}

	/** Compteur de série par métier (Acharné / Rythme du bûcheron) : [dernier cassage (ms),
	 *  compte]. 5 casses espacées de ≤ 3 s → buff de vitesse +20 % pendant 8 s. */
	private static final Map<String, long[]> STREAK = new ConcurrentHashMap<>();
	/** Frénésie : [dernier minerai (ms), paliers]. */
	private static final Map<UUID, long[]> FRENZY = new ConcurrentHashMap<>();
	/** Filon : blocs des filons déjà comptés par joueur (4096 au plus). */
	private static final Map<UUID, LinkedHashSet<Long>> VEINS = new ConcurrentHashMap<>();
	/** Dernier déclenchement (ms) par uuid|talent, pour les délais. */
	private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

	/** Casse d'un bloc : minerai ou pierre à la pioche → minage, bûche à la hache → bûcheronnage. */
	public static void onBreak(BlockEvent.BreakEvent e) {
		// Returns at once for breaks caused by series cascades and for cancelled events.
		if (e.isCanceled() || SERIES) return;
		if (!(e.getPlayer() instanceof ServerPlayer p) || p.isCreative()
				|| !(e.getLevel() instanceof ServerLevel lv)) return;
		BlockState s = e.getState();
		BlockPos pos = e.getPos();
		ItemStack held = p.getMainHandItem();
		// Player-placed blocks still count as job actions and feed the streak, but mining and wood
		// give them no yield bonuses.
		boolean placed = SurvieJobs.wasPlaced(pos);
		boolean ore = TalentSpeed.isOre(s);
		// Ore or stone needs a pickaxe-capable tool and logs an axe-capable one; any other block
		// or tool does nothing. Stone passes false for naturalOre, so it only records the action
		// and the streak.
		if ((ore || TalentSpeed.isStone(s)) && held.canPerformAction(ItemAbilities.PICKAXE_DIG))
			mining(p, lv, pos, s, ore && !placed);
		else if (s.is(BlockTags.LOGS) && held.canPerformAction(ItemAbilities.AXE_DIG))
			wood(p, lv, pos, s, !placed);
	}

	/** true (et note l'instant) si le délai ms depuis le dernier déclenchement est écoulé. */
	private static boolean throttle(UUID id, String what, long ms) {
		// Returns true and records now when there is no earlier time or ms have passed; a false
		// return keeps the old time, so repeated tries don't push the delay back. Example: ms 800,
		// last at 1000, now 1500 gives false, now 1900 gives true.
		long now = System.currentTimeMillis();
		Long last = LAST.get(id + "|" + what);
		if (last != null && now - last < ms) return false;
		LAST.put(id + "|" + what, now);
		return true;
	}

	/**
	 * Counts per uuid|job. A break more than 3 s after the previous one resets the count before it
	 * is raised, so it restarts at 1. Example: breaks at 0, 1, 2, 3 and 4 s reach 5 and fire, then
	 * the count goes back to 0.
	 */
	private static void streak(ServerPlayer p, String job, String talent, String name) {
		if (!has(p, job, talent)) return;
		long now = System.currentTimeMillis();
		long[] st = STREAK.computeIfAbsent(p.getUUID() + "|" + job, k -> new long[2]);
		if (now - st[0] > 3_000) st[1] = 0;
		st[0] = now;
		if (++st[1] < 5) return;
		st[1] = 0;
		// The notice only shows when no job.serie buff is running (missing or expired); the buff
		// itself is renewed every time, restarting its 8 s.
		if (BUFF.getOrDefault(p.getUUID(), java.util.Map.of()).get(job + ".serie") == null
				|| BUFF.get(p.getUUID()).get(job + ".serie")[1] < now)
			p.displayClientMessage(net.minecraft.network.chat.Component.literal(name + " : +20 % de vitesse")
					.withStyle(net.minecraft.ChatFormatting.GOLD), true);
		buff(p, job + ".serie", 0.20, 8000);
	}

	/** Rendement : 1,5 % par point de stat 'R' (27 % max) d'obtenir un drop de plus. */
	private static boolean yieldRoll(ServerPlayer p, String job) {
		// Example: 8 R points give 0.12; 18 or more are capped at 0.27.
		float chance = Math.min(0.27f,
				0.015f * count(p, job, 'R'));
		return chance > 0f && p.getRandom().nextFloat() < chance;
	}

	private static void addPending(ServerLevel lv, BlockPos pos, int n) {
		// Counts of zero or less are ignored; several bonuses on the same block in one tick add up
		// through merge.
		if (n > 0) PENDING.merge(key(lv, pos), n, Integer::sum);
	}

	/**
	 * Runs for every pickaxe break of ore or stone; the action and streak come before the natural
	 * check so placed blocks and stone still count for them.
	 */
	private static void mining(ServerPlayer p, ServerLevel lv, BlockPos pos, BlockState s, boolean naturalOre) {
		jobAction(p, "mining");
		streak(p, "mining", "acharne", "Mineur acharné");
		if (!naturalOre) return; // pierre ou minerai posé : pas de bonus
		// A successful yield roll queues one extra drop for onDrops to claim in this tick.
		if (yieldRoll(p, "mining")) addPending(lv, pos, 1);
		if (has(p, "mining", "frenesie")) { // Frénésie : +5 % par minerai à ≤ 3 s d'écart, 6 paliers max
			long now = System.currentTimeMillis();
			long[] f = FRENZY.computeIfAbsent(p.getUUID(), k -> new long[2]);
			// The tier rises by one per natural ore broken within 3 s of the last, up to 6; a
			// longer gap resets it to 0 and gives no buff. Example: the first ore gives 0, the
			// second quick one tier 1 and a 0.05 buff, the seventh and later stay at 0.30, each
			// refreshed for 3 s.
			f[1] = now - f[0] <= 3_000 ? Math.min(6, f[1] + 1) : 0;
			f[0] = now;
			if (f[1] > 0) buff(p, "mining.frenesie", 0.05 * f[1], 3_000);
		}
		if (has(p, "mining", "filon")) {
			// Un filon = les blocs reliés du même minerai ; le talent ne tire qu'une fois par filon.
			LinkedHashSet<Long> seen = VEINS.computeIfAbsent(p.getUUID(), k -> new LinkedHashSet<>());
			// A block already in seen belongs to a vein that already had its roll. Otherwise up to
			// 32 connected blocks of the same ore within 6 are recorded first, so the rest of this
			// vein never rolls again.
			if (!seen.contains(pos.asLong())) {
				for (BlockPos q : connected(lv, pos, s.getBlock(), 32, 6)) seen.add(q.asLong());
				// Oldest positions leave first in insertion order to keep at most 4096; a very old
				// vein may therefore roll again.
				while (seen.size() > 4096) {
					var it = seen.iterator();
					it.next();
					it.remove();
				}
				if (p.getRandom().nextFloat() < 0.05f) {
					// nextInt(3) gives 0 to 2, so the bonus is 2 to 4 extra items on this block.
					addPending(lv, pos, 2 + p.getRandom().nextInt(3)); // 2 à 4 drops de plus
					p.displayClientMessage(net.minecraft.network.chat.Component.literal("Filon riche !")
							.withStyle(net.minecraft.ChatFormatting.GOLD), true);
				}
			}
		}
		// 12 % chance: connected returns the broken block first, so removing pos and placed blocks
		// leaves at most 4 others, queued for breaking on the next tick.
		if (has(p, "mining", "chaine") && p.getRandom().nextFloat() < 0.12f) {
			List<BlockPos> more = connected(lv, pos, s.getBlock(), 5, 3);
			more.remove(pos);
			more.removeIf(SurvieJobs::wasPlaced);
			if (more.size() > 4) more = more.subList(0, 4); // 4 blocs au plus
			if (!more.isEmpty()) series(p, more, s.getBlock());
		}
		// At most once per 800 ms, up to 200 ores within 5 blocks are highlighted for 3 s.
		if (has(p, "mining", "oeil") && throttle(p.getUUID(), "oeil", 800)) {
			List<BlockPos> ores = scanOres(lv, pos, 5, 200);
			ores.remove(pos); // le bloc qu'on vient de casser
			sense(p, lv, ores, 3_000);
		}
	}

	/**
	 * Same order as mining: action and streak always count, bonuses only for natural logs.
	 */
	private static void wood(ServerPlayer p, ServerLevel lv, BlockPos pos, BlockState s, boolean natural) {
		jobAction(p, "woodcutting");
		streak(p, "woodcutting", "rythme", "Rythme du bûcheron");
		if (!natural) return; // bois posé : pas de bonus
		if (yieldRoll(p, "woodcutting")) addPending(lv, pos, 1);
		// The 15 % roll comes first, so the 15 s delay only starts on a successful roll.
		if (has(p, "woodcutting", "coupe") && p.getRandom().nextFloat() < 0.15f
				&& throttle(p.getUUID(), "coupe", 15_000)) {
			// Coupe : casse jusqu'à 2 bûches naturelles du même bois juste au-dessus.
			List<BlockPos> up = new ArrayList<>();
			for (int k = 1; k <= 2; k++) {
				BlockPos q = pos.above(k);
				// Stops at the first block above that is not the same log or was placed, so a gap
				// keeps higher logs from being cut.
				if (!lv.getBlockState(q).is(s.getBlock()) || SurvieJobs.wasPlaced(q)) break;
				up.add(q);
			}
			if (!up.isEmpty()) series(p, up, s.getBlock());
			else LAST.remove(p.getUUID() + "|coupe"); // rien à couper : le délai ne compte pas
		}
		// Records the cut so leaves dropping near it within the next 3 minutes may add a sapling;
		// past 2000 entries the oldest one is removed.
		if (has(p, "woodcutting", "silviculture")) {
			// Mémorise la coupe ; la pousse éventuelle est ajoutée aux drops des feuilles (onDrops).
			FELLED.add(new Felled(lv.dimension().location().toString(), pos, System.currentTimeMillis()));
			if (FELLED.size() > 2000) FELLED.remove(0);
		}
		if (has(p, "woodcutting", "reboiseur")) {
			// A log standing on dirt whose wood has a sapling becomes the player's base, replacing
			// any earlier one.
			if (lv.getBlockState(pos.below()).is(net.minecraft.tags.BlockTags.DIRT)
					&& sapling(s.getBlock()) != null) {
				BASES.put(p.getUUID(), new Base(lv.dimension().location().toString(), pos, s.getBlock(),
						System.currentTimeMillis()));
			}
			Base b = BASES.get(p.getUUID());
			// Every log cut with a base present pushes the check 40 ticks ahead, so it runs 2 s
			// after the last cut, when the trunk may be gone.
			if (b != null) { // vérification différée de la base
				UUID id = p.getUUID();
				long at = server.getTickCount() + 40; // 2 s à 20 TPS
				REPLANT.put(id, at);
			}
		}
	}

	/** Casse en série des blocs pré-collectés (au tick suivant, garde anti-récursion). */
	private static void series(ServerPlayer p, List<BlockPos> list, net.minecraft.world.level.block.Block block) {
		// Copies the list so later changes by the caller can't reach the queued task.
		List<BlockPos> copy = new ArrayList<>(list);
		LATER.add(() -> {
			// A player who left before the next tick breaks nothing.
			if (p.isRemoved()) return;
			SERIES = true;
			try {
				for (BlockPos q : copy) {
					// Each block is checked again first: it must still be the same block and the
					// hand must not be empty. destroyBlock goes through the player's game mode,
					// and SERIES stays true meanwhile so onBreak skips these breaks.
					if (p.level().getBlockState(q).is(block) && !p.getMainHandItem().isEmpty())
						p.gameMode.destroyBlock(q);
				}
			} finally {
				// The guard is cleared even if a break throws.
				SERIES = false;
			}
		});
	}

	/** Blocs identiques reliés (26 voisins, diagonales incluses), au plus max, dans un cube de
	 *  rayon rmax autour du départ. */
	static List<BlockPos> connected(ServerLevel lv, BlockPos from, net.minecraft.world.level.block.Block block, int max,
			int rmax) {
		// The start block is added without checking its type, so it always comes first in the
		// result.
		List<BlockPos> out = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		ArrayDeque<BlockPos> q = new ArrayDeque<>();
		q.add(from);
		seen.add(from.asLong());
		// Breadth-first, so nearer blocks come first; stops once max positions are collected.
		// Example: max 5, rmax 3 gives at most 5 positions, each within 3 of the start on every
		// axis.
		while (!q.isEmpty() && out.size() < max) {
			BlockPos c = q.poll();
			out.add(c);
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					for (int dz = -1; dz <= 1; dz++) {
						if (dx == 0 && dy == 0 && dz == 0) continue;
						BlockPos n = c.offset(dx, dy, dz);
						// seen.add is tested last, so out-of-range neighbours are not marked; an
						// in-range neighbour of another block type is marked and never looked at
						// again.
						if (Math.abs(n.getX() - from.getX()) > rmax || Math.abs(n.getY() - from.getY()) > rmax
								|| Math.abs(n.getZ() - from.getZ()) > rmax || !seen.add(n.asLong())) continue;
						if (lv.getBlockState(n).is(block)) q.add(n);
					}
		}
		return out;
	}

	/**
	 * Scans the cube of side 2r+1 layer by layer from the bottom, skipping unloaded positions,
	 * non-ores and placed ores, and stops at max. Example: r 5 covers 11×11×11 = 1331 positions.
	 */
	private static List<BlockPos> scanOres(ServerLevel lv, BlockPos c, int r, int max) {
		List<BlockPos> out = new ArrayList<>();
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int dy = -r; dy <= r; dy++)
			for (int dx = -r; dx <= r; dx++)
				for (int dz = -r; dz <= r; dz++) {
					m.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
					if (!lv.isLoaded(m) || !TalentSpeed.isOre(lv.getBlockState(m)) || SurvieJobs.wasPlaced(m))
						continue;
					out.add(m.immutable());
					if (out.size() >= max) return out;
				}
		return out;
	}

	/** Envoie au client des blocs à surligner (x, y, z, couleur) pendant ms. */
	private static void sense(ServerPlayer p, ServerLevel lv, List<BlockPos> list, int ms) {
		// An empty list sends nothing.
		if (list.isEmpty()) return;
		JsonObject o = new JsonObject();
		o.addProperty("ms", ms);
		JsonArray coords = new JsonArray();
		// The client gets a flat array of four numbers per block: x, y, z and the color from
		// TalentSpeed.
		for (BlockPos q : list) {
			coords.add(q.getX());
			coords.add(q.getY());
			coords.add(q.getZ());
			coords.add(TalentSpeed.color(lv.getBlockState(q)));
		}
		o.add("p", coords);
		StoryNet.send(p, "talents.sense", o.toString());
	}

	// ---------- Drops ----------

	public static void onDrops(BlockDropsEvent e) {
		ServerLevel lv = e.getLevel();
		// remove claims the pending bonus exactly once; it is lost if the block drops nothing.
		// Example: pending 3 with a first drop of raw iron adds one entity holding 3 raw iron at
		// the first drop's position.
		Integer n = PENDING.remove(key(lv, e.getPos()));
		if (n != null && n > 0 && !e.getDrops().isEmpty()) {
			ItemEntity first = e.getDrops().get(0);
			ItemStack extra = first.getItem().copyWithCount(n);
			e.getDrops().add(new ItemEntity(lv, first.getX(), first.getY(), first.getZ(), extra));
		}
		// Only leaves that drop with no breaker, such as decaying leaves, can trigger
		// silviculture.
		if (e.getBreaker() == null && e.getState().getBlock() instanceof net.minecraft.world.level.block.LeavesBlock)
			silviculture(e); // feuilles tombées sans casseur
	}

	/** Clic gauche sur une bûche à la hache : Sens surligne le tronc. */
	public static void onLeftClick(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock e) {
		// Only the START of a left click on the server side counts.
		if (e.getLevel().isClientSide()
				|| e.getAction() != net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
						.LeftClickBlock.Action.START) return;
		if (!(e.getEntity() instanceof ServerPlayer p) || !(e.getLevel() instanceof ServerLevel lv)) return;
		BlockState s = lv.getBlockState(e.getPos());
		if (!s.is(net.minecraft.tags.BlockTags.LOGS)
				|| !p.getMainHandItem().canPerformAction(net.neoforged.neoforge.common.ItemAbilities.AXE_DIG))
			return;
		// At most once per 2.5 s: up to 96 connected logs within 6, placed ones removed,
		// highlighted for 5 s.
		if (has(p, "woodcutting", "sens") && throttle(p.getUUID(), "sens", 2_500)) {
			List<BlockPos> logs = connected(lv, e.getPos(), s.getBlock(), 96, 6);
			logs.removeIf(SurvieJobs::wasPlaced);
			sense(p, lv, logs, 5_000);
		}
	}

	// --- Silviculture ---

	private record Felled(String dim, BlockPos pos, long at) {}

	/**
	 * Synchronized list; silviculture locks on it explicitly while iterating, as the wrapper
	 * needs.
	 */
	private static final java.util.List<Felled> FELLED = java.util.Collections.synchronizedList(new ArrayList<>());

	/** Feuilles qui tombent à ≤ 7 blocs d'une bûche coupée il y a ≤ 3 min : 6 % de chance
	 *  d'ajouter la pousse du même bois, sauf si une pousse tombe déjà. */
	private static void silviculture(BlockDropsEvent e) {
		// Returns before doing anything when no cut is recorded.
		if (FELLED.isEmpty()) return;
		long now = System.currentTimeMillis();
		String dim = e.getLevel().dimension().location().toString();
		boolean near = false;
		synchronized (FELLED) {
			// Entries older than 3 minutes are pruned only here, when leaves drop.
			FELLED.removeIf(fl -> now - fl.at > 180_000);
			for (Felled f : FELLED)
				if (f.dim.equals(dim) && f.pos.distSqr(e.getPos()) <= 49) {
					near = true;
					break;
				}
		}
		if (!near) return;
		for (ItemEntity it : e.getDrops())
			if (it.getItem().is(net.minecraft.tags.ItemTags.SAPLINGS)) return; // une pousse tombe déjà
		// 6 % roll, made only after the distance and existing-sapling checks pass.
		if (e.getLevel().random.nextFloat() >= 0.06f) return; // 6 %
		// Leaves map to a sapling through their name, as handled by sapling.
		net.minecraft.world.item.Item sap = sapling(e.getState().getBlock());
		if (sap == null) return;
		BlockPos q = e.getPos();
		e.getDrops().add(new ItemEntity(e.getLevel(), q.getX() + 0.5, q.getY() + 0.5, q.getZ() + 0.5,
				new ItemStack(sap)));
	}

	/** La pousse du même bois que le bloc (écorcé inclus) ; null hors critères. */
	static net.minecraft.world.item.Item sapling(net.minecraft.world.level.block.Block b) {
		// Example: stripped_oak_log becomes oak_log, base oak, then oak_sapling is looked up in
		// the same namespace, then oak_propagule. mangrove_leaves gives mangrove and finds
		// mangrove_propagule. A name with none of the three endings returns null.
		net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b);
		// Removes stripped_ anywhere in the path, so stripped and plain logs share one base.
		String n = id.getPath().replace("stripped_", "");
		String base = n.endsWith("_log") ? n.substring(0, n.length() - 4)
				: n.endsWith("_wood") ? n.substring(0, n.length() - 5)
				: n.endsWith("_leaves") ? n.substring(0, n.length() - 7) : null;
		if (base == null) return null;
		// The first candidate found in the item registry wins.
		for (String cand : new String[] {base + "_sapling", base + "_propagule"}) { // propagule = mangrove
			net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation
					.fromNamespaceAndPath(id.getNamespace(), cand);
			if (net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl))
				return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
		}
		return null;
	}

	// --- Reboiseur : replante une pousse à la base d'un arbre entièrement coupé ---

	private record Base(String dim, BlockPos pos, net.minecraft.world.level.block.Block log, long at) {}

	/**
	 * At most one base per player; a newer qualifying cut replaces it.
	 */
	private static final Map<UUID, Base> BASES = new ConcurrentHashMap<>();
	/**
	 * Server tick at which replantCheck runs for each player.
	 */
	private static final Map<UUID, Long> REPLANT = new ConcurrentHashMap<>(); // tick de la vérification

	/** Si plus aucune bûche ne reste au-dessus de la base, replante une pousse prise dans
	 *  l'inventaire (ou la main secondaire). */
	private static void replantCheck(ServerPlayer p) {
		Base b = BASES.get(p.getUUID());
		if (b == null) return;
		// A base older than 3 minutes is dropped without planting.
		if (System.currentTimeMillis() - b.at > 180_000) { BASES.remove(p.getUUID()); return; }
		// When the player is in another dimension the base is kept, but its scheduled check is
		// already used up, so only another cut schedules a new one.
		if (!(p.level() instanceof ServerLevel lv) || !lv.dimension().location().toString().equals(b.dim)) return;
		net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
		// Any block of the same log in a 5×5 column from the base up to 24 above means the tree
		// still stands; the base is kept for a later check.
		for (int dy = 0; dy <= 24; dy++)
			for (int dx = -2; dx <= 2; dx++)
				for (int dz = -2; dz <= 2; dz++)
					if (lv.getBlockState(m.set(b.pos.getX() + dx, b.pos.getY() + dy, b.pos.getZ() + dz)).is(b.log))
						return; // le tronc est encore là
		// The base is removed before the planting checks, so a failure below is not retried.
		BASES.remove(p.getUUID());
		net.minecraft.world.item.Item sap = sapling(b.log);
		if (!(sap instanceof net.minecraft.world.item.BlockItem bi)) return;
		// The spot must be replaceable and still sit on dirt.
		if (!lv.getBlockState(b.pos).canBeReplaced()
				|| !lv.getBlockState(b.pos.below()).is(net.minecraft.tags.BlockTags.DIRT)) return; // la place est prise
		ItemStack found = net.minecraft.world.item.ItemStack.EMPTY;
		// Takes the first matching stack in the main inventory, then the offhand; shrink acts on
		// that stack itself.
		for (ItemStack st : p.getInventory().items) if (st.is(sap)) { found = st; break; }
		if (found.isEmpty() && p.getOffhandItem().is(sap)) found = p.getOffhandItem();
		if (found.isEmpty()) return;
		net.minecraft.world.level.block.state.BlockState plant = bi.getBlock().defaultBlockState();
		// The sapling's default state must be able to survive at the base, or nothing is used.
		if (!plant.canSurvive(lv, b.pos)) return;
		found.shrink(1);
		// Flag 3 updates neighbours and sends the change to clients.
		lv.setBlock(b.pos, plant, 3);
		lv.playSound(null, b.pos, net.minecraft.sounds.SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 1f, 1f);
		p.displayClientMessage(net.minecraft.network.chat.Component.literal("Reboiseur : une pousse replantée")
				.withStyle(net.minecraft.ChatFormatting.GREEN), true);
	}

	// ---------- Céréalier ----------

	/** Bonus de vitesse de pousse : 2 % par point de stat 'V'. */
	public static float growBoost(net.minecraft.world.entity.player.Player p) {
		// Example: 5 V points give 0.10; unlike the other stats, there is no cap here.
		return 0.02f * count(p, "farming", 'V');
	}

	/** Nombre de récoltes bonus pour un plant mûr. */
	public static int harvestBonus(net.minecraft.world.entity.player.Player p,
			net.minecraft.util.RandomSource rnd) {
		// Two separate rolls, so the result is 0, 1 or 2. Example: 10 R points give 0.15 for the
		// first roll; Abondante adds an independent 10 % roll.
		int n = 0;
		float chance = Math.min(0.27f,
				0.015f * count(p, "farming", 'R'));
		if (chance > 0f && rnd.nextFloat() < chance) n++;
		if (has(p, "farming", "abondante") && rnd.nextFloat() < 0.10f) n++; // Abondante : 10 %
		return n;
	}

	/** Talent Semis : tirage à 20 %. */
	public static boolean semisRoll(net.minecraft.world.entity.player.Player p) {
		// has is checked first, so the random draw only happens for players with the talent.
		return has(p, "farming", "semis") && p.getRandom().nextFloat() < 0.20f;
	}

	/** Talent Nourricière : tirage à 20 %. */
	public static boolean nourriciereRoll(net.minecraft.world.entity.player.Player p) {
		// Same pattern as semisRoll, with its own 20 % draw.
		return has(p, "farming", "nourriciere") && p.getRandom().nextFloat() < 0.20f;
	}

	// --- Nœuds de ressources : coups, paliers, buffs transitoires ---

	/** Coup sur un nœud : action métier ; avec Filon et un nœud neuf ({@code fresh}), 5 % de
	 *  chance d'un bonus de 2 à 4. */
	public static int nodeHit(ServerPlayer p, boolean pickaxe, boolean fresh) {
		// Always records the job action; the Filon bonus needs a pickaxe, a fresh node and the
		// talent, else 0.
		String job = pickaxe ? "mining" : "woodcutting";
		jobAction(p, job);
		if (pickaxe && fresh && has(p, job, "filon") && p.getRandom().nextFloat() < 0.05f) { // 5 %
			p.displayClientMessage(net.minecraft.network.chat.Component.literal("Filon riche !")
					.withStyle(net.minecraft.ChatFormatting.GOLD), true);
			// nextInt(3) gives 0 to 2, so the bonus is 2 to 4.
			return 2 + p.getRandom().nextInt(3);
		}
		return 0;
	}

	/** Palier de nœud entamé : série + la même roulette de rendement qu'un bloc naturel ;
	 *  1 si le rendement +1 tombe. */
	public static int nodeStage(ServerPlayer p, boolean pickaxe) {
		// Same streak and Frénésie tiers as a mined ore, but with no natural or placed check.
		String job = pickaxe ? "mining" : "woodcutting";
		streak(p, job, pickaxe ? "acharne" : "rythme", pickaxe ? "Mineur acharné" : "Rythme du bûcheron");
		if (pickaxe && has(p, job, "frenesie")) { // Frénésie
			long now = System.currentTimeMillis();
			long[] f = FRENZY.computeIfAbsent(p.getUUID(), k -> new long[2]);
			f[1] = now - f[0] <= 3_000 ? Math.min(6, f[1] + 1) : 0;
			f[0] = now;
			if (f[1] > 0) buff(p, "mining.frenesie", 0.05 * f[1], 3_000);
		}
		// Same chance as for natural blocks, but returned to the caller instead of queued in
		// PENDING.
		return yieldRoll(p, job) ? 1 : 0;
	}

	// --- Recharges des compétences actives ---

	private static final Map<UUID, Map<String, Long>> READY = new ConcurrentHashMap<>();

	/**
	 * Remaining ms, never below 0; 0 when no cooldown was ever started.
	 */
	private static long left(ServerPlayer p, String id) {
		Long at = READY.getOrDefault(p.getUUID(), Map.of()).get(id);
		return at == null ? 0 : Math.max(0, at - System.currentTimeMillis());
	}

	/**
	 * cooldown() is taken as seconds; e.g. 120 gives now + 120000 ms.
	 */
	private static void startCooldown(ServerPlayer p, TalentCatalog.Major m) {
		READY.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>())
				.put(m.id(), System.currentTimeMillis() + m.cooldown() * 1000L);
	}

	private static String duration(long ms) { // « 3 min 20 s » / « 45 s »
		// Rounds up to whole seconds: 1 ms shows as 1 s, 200000 ms as 3 min 20 s, 59500 ms as 1
		// min 00 s.
		long s = (ms + 999) / 1000;
		return s >= 60 ? (s / 60) + " min " + String.format("%02d", s % 60) + " s" : s + " s";
	}

	/** Talent majeur d'un métier par son id (null si inconnu). */
	private static TalentCatalog.Major find(String job, String id) {
		// Searches both options of every major pair of the job.
		for (TalentCatalog.Major[] pair : TalentCatalog.allMajors(job))
			for (TalentCatalog.Major m : pair) if (m.id().equals(id)) return m;
		return null;
	}

	/** Vision tellurique : surligne les minerais à 12 blocs pendant 8 s. */
	private static boolean vision(ServerPlayer p) {
		// Always returns true, so the cooldown starts even when no ore is found.
		ServerLevel lv = p.serverLevel();
		List<BlockPos> ores = scanOres(lv, p.blockPosition(), 12, 600);
		sense(p, lv, ores, 8_000);
		lv.playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
				net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
		say(p, "Vision tellurique : " + ores.size() + " minerai" + (ores.size() > 1 ? "s" : "") + " à 12 blocs",
				net.minecraft.ChatFormatting.GOLD);
		return true;
	}

	private static BlockPos target(ServerPlayer p) {
		// Looks up to 6 blocks ahead without hitting fluids; null when nothing solid is aimed at.
		net.minecraft.world.phys.HitResult hit = p.pick(6, 1f, false);
		return hit instanceof net.minecraft.world.phys.BlockHitResult && hit.getType() ==
				net.minecraft.world.phys.HitResult.Type.BLOCK ? ((net.minecraft.world.phys.BlockHitResult) hit)
				.getBlockPos() : null;
	}

	/** Abattage contrôlé : coupe en série jusqu'à 12 bûches naturelles du tronc visé. */
	private static boolean abattage(ServerPlayer p) {
		BlockPos t = target(p);
		ServerLevel lv = p.serverLevel();
		BlockState s = t == null ? null : lv.getBlockState(t);
		// A miss, a non-log or a placed log fails with a hint and no cooldown.
		if (s == null || !s.is(net.minecraft.tags.BlockTags.LOGS) || SurvieJobs.wasPlaced(t)) {
			say(p, "Abattage contrôlé : vise le tronc d'un arbre.", net.minecraft.ChatFormatting.GRAY);
			return false;
		}
		// Collects up to 24 connected logs within 8, drops placed ones, then keeps the first 12 in
		// breadth-first order; the aimed log is first.
		List<BlockPos> logs = connected(lv, t, s.getBlock(), 24, 8);
		logs.removeIf(SurvieJobs::wasPlaced);
		if (logs.size() > 12) logs = logs.subList(0, 12);
		jobAction(p, "woodcutting");
		// The logs break on the next tick through series.
		series(p, logs, s.getBlock());
		lv.playSound(null, t, net.minecraft.sounds.SoundEvents.AXE_STRIP, net.minecraft.sounds.SoundSource.PLAYERS,
				1f, 0.7f);
		say(p, "Abattage contrôlé : " + logs.size() + " bûche" + (logs.size() > 1 ? "s" : ""),
				net.minecraft.ChatFormatting.GOLD);
		return true;
	}

	/** Centre d'une compétence de zone : le bloc visé s'il est proche (≤ 6 blocs), sinon le
	 *  joueur. */
	private static BlockPos fieldCenter(ServerPlayer p) {
		BlockPos t = target(p);
		// distSqr ≤ 36 means within 6; e.g. a target 4 across and 4 up is 32 and is used.
		return t != null && t.distSqr(p.blockPosition()) <= 36 ? t : p.blockPosition();
	}

	/** Moisson : récolte les plants mûrs dans un carré de rayon r autour du centre (±2 en
	 *  hauteur). */
	private static boolean harvestArea(ServerPlayer p, int r, String name) {
		// r 1 covers 3×3×5 and r 2 covers 5×5×5 = 125 positions; each crop whose harvest returns
		// true counts.
		ServerLevel lv = p.serverLevel();
		BlockPos c = fieldCenter(p);
		int n = 0;
		for (int dy = -2; dy <= 2; dy++)
			for (int dx = -r; dx <= r; dx++)
				for (int dz = -r; dz <= r; dz++) {
					BlockPos q = c.offset(dx, dy, dz);
					BlockState s = lv.getBlockState(q);
					if (s.getBlock() instanceof ElvaniaCropBlock cb && cb.harvest(lv, q, s, p)) n++;
				}
		// Nothing harvested returns false, so no cooldown starts.
		if (n == 0) {
			say(p, name + " : aucun plant mûr autour.", net.minecraft.ChatFormatting.GRAY);
			return false;
		}
		say(p, name + " : " + n + " plant" + (n > 1 ? "s" : "") + " récolté" + (n > 1 ? "s" : ""),
				net.minecraft.ChatFormatting.GOLD);
		return true;
	}

	/** Jardin : fait pousser les plants d'un carré 7×7 autour du centre (±2 en hauteur). */
	private static boolean garden(ServerPlayer p, String name) {
		// Covers 7×7×5 = 245 positions; each crop whose vivify returns true counts.
		ServerLevel lv = p.serverLevel();
		BlockPos c = fieldCenter(p);
		int n = 0;
		for (int dy = -2; dy <= 2; dy++)
			for (int dx = -3; dx <= 3; dx++)
				for (int dz = -3; dz <= 3; dz++) {
					BlockPos q = c.offset(dx, dy, dz);
					BlockState s = lv.getBlockState(q);
					if (s.getBlock() instanceof ElvaniaCropBlock cb && cb.vivify(lv, q, s)) n++;
				}
		// Nothing grown returns false, so no cooldown starts and no sound plays.
		if (n == 0) {
			say(p, name + " : aucun plant à faire pousser autour.", net.minecraft.ChatFormatting.GRAY);
			return false;
		}
		lv.playSound(null, c, net.minecraft.sounds.SoundEvents.BONE_MEAL_USE,
				net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
		say(p, name + " : " + n + " plant" + (n > 1 ? "s" : "") + " ont poussé",
				net.minecraft.ChatFormatting.GOLD);
		return true;
	}

	// ---------- Tick serveur ----------

	public static void onServerTick(ServerTickEvent.Post e) {
		// Lets the server be known even if init has not set it.
		if (server == null) server = e.getServer();
		if (!LATER.isEmpty()) {
			// The queue is copied and cleared before running, so tasks queued meanwhile wait for
			// the next tick.
			List<Runnable> run = new ArrayList<>(LATER);
			LATER.clear();
			for (Runnable r : run) r.run();
		}
		// Drops are expected in the same tick as the break that queued them; anything unclaimed is
		// thrown away here.
		PENDING.clear(); // les bonus non réclamés dans le tick sont perdus
		int t = e.getServer().getTickCount();
		if (!REPLANT.isEmpty()) {
			var it = REPLANT.entrySet().iterator();
			while (it.hasNext()) {
				var en = it.next();
				// Entries not yet due stay; due ones are removed, and an offline player's check is
				// simply dropped.
				if (en.getValue() > t) continue;
				it.remove();
				ServerPlayer p = e.getServer().getPlayerList().getPlayer(en.getKey());
				if (p != null) replantCheck(p);
			}
		}
		// Every 20 ticks, expired cooldowns are removed; online players are told once, offline
		// ones lose the entry silently.
		if (t % 20 == 0 && !READY.isEmpty()) { // chaque seconde : annonce des compétences prêtes
			long now = System.currentTimeMillis();
			for (var en : READY.entrySet()) {
				ServerPlayer p = e.getServer().getPlayerList().getPlayer(en.getKey());
				var it = en.getValue().entrySet().iterator();
				while (it.hasNext()) {
					var c = it.next();
					if (c.getValue() > now) continue;
					it.remove();
					if (p == null) continue;
					// Searches every job for the major's name, since READY keys are only ids.
					for (String job : TalentCatalog.JOBS) {
						TalentCatalog.Major m = find(job, c.getKey());
						if (m != null) {
							say(p, m.name() + " est prête (touche N).", net.minecraft.ChatFormatting.GREEN);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * uuid → key → [bonus, expiry in ms]; nothing here removes entries, expired ones are just
	 * skipped by speedBonus.
	 */
	private static final Map<UUID, Map<String, double[]>> BUFF = new ConcurrentHashMap<>(); // uuid → clé → (bonus, expire)

	/** Reçu client (StoryNet) : talent choisi — {job, level, pick}. */
	private static void choose(ServerPlayer p, String json) {
		JsonObject o;
		try {
			// Unparsable or non-object payloads are ignored.
			o = JsonParser.parseString(json).getAsJsonObject();
		} catch (Exception e) {
			return;
		}
		String job = o.has("job") ? o.get("job").getAsString() : "";
		int lvl = o.has("level") ? o.get("level").getAsInt() : 0;
		String pick = o.has("pick") ? o.get("pick").getAsString() : "";
		// Rejects a closed switch, untracked jobs, tiers outside 1 to 30 and picks that are not
		// one character.
		if (!enabled || !TalentCatalog.tracks(job) || lvl < 1 || lvl > 30 || pick.length() != 1) return;
		char c = pick.charAt(0);
		if (lvl > level(p.getUUID(), job)) return; // palier non atteint
		String cur = picks(p.getUUID(), job);
		// Each tier is chosen only once; reset or remettre are needed to change it.
		if (cur.charAt(lvl - 1) != '.') return; // déjà choisi
		// Major tiers accept only 1 or 2; other tiers need a character listed in
		// TalentCatalog.pair.
		boolean ok = TalentCatalog.major(lvl)
				? c == '1' || c == '2'
				: TalentCatalog.pair(job, lvl).indexOf(c) >= 0;
		if (!ok) return;
		// Example: tier 3 with cur "....." and c R gives "..R..".
		String next = cur.substring(0, lvl - 1) + c + cur.substring(lvl);
		PICKS.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>()).put(job, next);
		changed.add(p.getUUID() + "|" + job);
		String what = TalentCatalog.major(lvl)
				? TalentCatalog.majors(job, lvl)[c - '1'].name()
				: TalentCatalog.statName(c);
		p.displayClientMessage(net.minecraft.network.chat.Component.literal("Talent choisi : " + what)
				.withStyle(net.minecraft.ChatFormatting.GOLD), true);
		p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
				net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.4f);
		// The client gets its new picks; the API only sees them at the next flush.
		sync(p);
	}

	/** Envoie au client ses choix par métier et l'état du switch. */
	public static void sync(ServerPlayer p) {
		JsonObject o = new JsonObject();
		JsonObject m = new JsonObject();
		// Every tracked job is sent, empty ones included.
		for (String j : TalentCatalog.JOBS) m.addProperty(j, picks(p.getUUID(), j));
		o.add("picks", m);
		o.addProperty("enabled", enabled);
		StoryNet.send(p, "talents.sync", o.toString());
	}

	/** Paliers atteints sans choix (0 si fermé ou métier sans arbre). */
	public static int unspent(UUID id, String job) {
		// Zero when closed or untracked.
		return enabled && TalentCatalog.tracks(job) ? TalentCatalog.unspent(picks(id, job), level(id, job)) : 0;
	}

	public static void init(MinecraftServer s) {
		server = s;
		readSwitch();
		// Both handlers hand the work to the server thread through execute before touching game
		// state.
		StoryNet.HANDLERS.put("talents.choose",
				(BiConsumer<ServerPlayer, String>) (sp, json) -> sp.server.execute(() -> choose(sp, json)));
		StoryNet.HANDLERS.put("talents.active",
				(BiConsumer<ServerPlayer, String>) (sp, json) -> sp.server.execute(() -> active(sp, json)));
	}

	// ---------- Activation des compétences ----------

	/** Touche N : lance la compétence active acquise du métier de l'outil tenu — en farming,
	 *  grande moisson si acquise et prête, sinon moisson, shift pour le jardin. Seule la
	 *  recharge bloque (message avec le temps restant). */
	private static void active(ServerPlayer p, String json) {
		if (!enabled) return;
		// Plain substring check on the raw JSON, so it must read exactly "sneak":true with no
		// spaces.
		boolean sneak = json.contains("\"sneak\":true");
		ItemStack held = p.getMainHandItem();
		// Tool priority is pickaxe, then axe, then hoe.
		String job = held.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.PICKAXE_DIG) ? "mining"
				: held.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.AXE_DIG) ? "woodcutting"
				: (held.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.HOE_TILL)
						|| held.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.HOE_DIG)) ? "farming" : null;
		if (job == null) {
			say(p, "Prends ta pioche, ta hache ou ta houe en main pour lancer une compétence de métier.",
					net.minecraft.ChatFormatting.GRAY);
			return;
		}
		List<TalentCatalog.Major> mine = new ArrayList<>();
		// Only active majors the player actually has are kept.
		for (TalentCatalog.Major[] pair : TalentCatalog.allMajors(job))
			for (TalentCatalog.Major m : pair) if (m.active() && has(p, job, m.id())) mine.add(m);
		if (mine.isEmpty()) {
			say(p, "Aucune compétence à lancer en " + SurvieJobs.jobName(job)
					+ " (talents des niveaux 20 et 30).", net.minecraft.ChatFormatting.GRAY);
			return;
		}
		TalentCatalog.Major use;
		// Shift with jardin picks it. Otherwise the first ready of big then small; if none is
		// ready, big, else small, else garden, so the message shows its remaining time. Example:
		// big on cooldown, small ready gives small.
		if (job.equals("farming")) {
			TalentCatalog.Major big = has(p, job, "grande_moisson") ? find(job, "grande_moisson") : null;
			TalentCatalog.Major small = has(p, job, "moisson") ? find(job, "moisson") : null;
			TalentCatalog.Major garden = has(p, job, "jardin") ? find(job, "jardin") : null;
			if (sneak && garden != null) use = garden; // shift-N = jardin
			else use = (big != null && left(p, big.id()) == 0) ? big
					: (small != null && left(p, small.id()) == 0) ? small
					: big != null ? big : small != null ? small : garden;
		} else use = mine.get(0);
		// Any remaining cooldown blocks the skill with the time left.
		long c = left(p, use.id());
		if (c > 0) {
			say(p, use.name() + " : encore " + duration(c), net.minecraft.ChatFormatting.GRAY);
			return;
		}
		// Unknown ids return false, so no cooldown starts.
		boolean done = switch (use.id()) {
			case "vision" -> vision(p);
			case "abattage" -> abattage(p);
			case "moisson" -> harvestArea(p, 1, use.name());
			case "grande_moisson" -> harvestArea(p, 2, use.name());
			case "jardin" -> garden(p, use.name());
			default -> false;
		};
		// Only a successful launch starts the cooldown.
		if (done) startCooldown(p, use);
	}

	/**
	 * Shown above the hotbar rather than in chat.
	 */
	private static void say(ServerPlayer p, String s, net.minecraft.ChatFormatting c) {
		p.displayClientMessage(net.minecraft.network.chat.Component.literal(s).withStyle(c), true);
	}

	// ---------- Commandes ----------

	public static void registerCommands(RegisterCommandsEvent e) {
		// Needs permission level 2.
		e.getDispatcher().register(Commands.literal("talents")
				.requires(s -> s.hasPermission(2))
				.then(Commands.literal("ouvrir").executes(c -> {
					writeSwitch(true);
					c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
							.literal("Arbres de talents : ouverts sur ce serveur"), true);
					return 1;
				}))
				.then(Commands.literal("fermer").executes(c -> {
					writeSwitch(false);
					c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
							.literal("Arbres de talents : fermés sur ce serveur"), true);
					return 1;
				}))
				.then(Commands.literal("etat").executes(c -> {
					c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
							.literal("Arbres de talents : " + (enabled ? "ouverts" : "fermés")), false);
					// Returns 1 when open and 0 when closed.
					return enabled ? 1 : 0;
				}))
				.then(Commands.literal("voir").then(Commands.argument("joueur", EntityArgument.player())
						.executes(c -> {
							ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
							// Prints each tracked job's level and raw picks string.
							for (String j : TalentCatalog.JOBS)
								c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
										.literal(j + " niv. " + level(p.getUUID(), j) + " : "
												+ picks(p.getUUID(), j)), false);
							return 1;
						})))
				.then(Commands.literal("remettre")
						.then(Commands.argument("joueur", EntityArgument.player())
								.then(Commands.argument("metier", StringArgumentType.word()).suggests(
										(c, b) -> SharedSuggestionProvider.suggest(TalentCatalog.JOBS, b))
										.executes(c -> {
											ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
											String j = StringArgumentType.getString(c, "metier");
											// Untracked jobs fail with a message and change
											// nothing.
											if (!TalentCatalog.tracks(j)) {
												c.getSource().sendFailure(net.minecraft.network.chat.Component
														.literal("Métier sans arbre : " + j));
												return 0;
											}
											// Only this job is cleared and marked for the next
											// flush, not sent now as reset does; the player is
											// synced right away.
											PICKS.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>())
													.put(j, TalentCatalog.empty());
											changed.add(p.getUUID() + "|" + j);
											sync(p);
											c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
													.literal("Talents de " + j + " remis à zéro pour "
															+ p.getGameProfile().getName()), true);
											return 1;
										})))));
	}

}
