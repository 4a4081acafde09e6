/*
 * Routes the shared elite hooks (melee, ranged, ability selection and start, hurt, tick) for plant
 * and dwarf mob types, handing any type PackMobs2 claims straight to PackMobs2. Each hook switches
 * on the mob type and usually starts a clip with EliteAbilities.begin, then schedules the damaging
 * step with scheduleDelayed so it lands partway through the clip, and each delayed step re-checks
 * that the mob is alive. Cooldowns live in the mob's shared EliteAbilities.State under string
 * keys: canUse tests a key with ready and start arms the same key with set. Summoned minions carry
 * the owner's UUID in persistent data and a tag, which minions counts and tick uses to remove
 * orphans. The blacksmith's stance is a shown-parts bit mask read by forge, the weapon skills,
 * melee, canUse and onHurt.
 */
package com.dornetor.mod.entity.elite;

import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobSpawnManager;
import com.dornetor.mod.entity.CustomMobType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Dwarf pack + plant pack. */
public final class PackMobs {
	private PackMobs() {
	}

	/**
	 * Maps a type to its model part names, where array index i stands for mask value 1 << i; for
	 * example a shown-parts value of 3 shows "anvil" and "iron".
	 */
	public static final Map<CustomMobType, String[]> PARTS = new EnumMap<>(CustomMobType.class);

	static {
		// part names in shown-parts bit order (anvil=1, iron=2, sword=4, spear=8, shield=16)
		PARTS.put(CustomMobType.DWARF_BLACKSMITH, new String[]{"anvil", "iron", "sword", "spear", "shield"});
	
		// The same index-to-bit rule applies here: the single name takes bit 1, and the two slime
		// bodies take bits 1 and 2.
		PARTS.put(CustomMobType.SKEL_LICH_KING, new String[] { "scythe" });
		PARTS.put(CustomMobType.SLIME_TRIPLE, new String[] { "body2", "body3" });
		PARTS.put(CustomMobType.GHOUL_BOSS,     new String[] {"projectile_ghoul"});
	}
	
	/** Animation clips each mob type can play. */
	static void registerClips(Map<CustomMobType, String[]> c) {
		// plant pack
		c.put(CustomMobType.PLANT_AWAKENED_SHRUB, 	new String[] { "skill" });
		// These names must match the strings passed to begin and clip below, for example the
		// guardian's choice between "skill" and "skill2".
		c.put(CustomMobType.PLANT_VINE_GUARDIAN,  	new String[] { "skill", "skill2" });
		c.put(CustomMobType.PLANT_THORN_SPITTER,  	new String[] { "skill" });
		c.put(CustomMobType.PLANT_MUTANT_FLOWER,  	new String[] { "explosive_seeds", "solar_beam", "hit" });
		c.put(CustomMobType.PLANT_MUTANT_FLOWER_VINE,	new String[] { "skill", "hit" });
		c.put(CustomMobType.PLANT_BUG_SWARM,			new String[] { "skill" });
		// dwarf pack
		c.put(CustomMobType.DWARF_KNIGHT, 	new String[] { "attack", "skill", "hit" });
		c.put(CustomMobType.DWARF_HUNTSMAN, new String[] { "attack", "hit" });
		c.put(CustomMobType.DWARF_CLERIC, 	new String[] { "attack", "skill", "hit" });
		// Holds every blacksmith clip, including "shield_parry", which onHurt plays, and the clips
		// that forge plays.
		c.put(CustomMobType.DWARF_BLACKSMITH, 	new String[] { "attack_1", "attack_2", "anvil_summon", "anvil_smash", "attack_sword", "throw_spear", "shield_parry", "hit" });

		// Runs after the local entries, so any key that PackMobs2 also puts replaces the entry
		// written here.
		PackMobs2.registerClips(c);
	}

	public static boolean handles(CustomMobType t) {
		// Matching is by enum name prefix, so any type named PLANT_ or DWARF_ is routed here with
		// no list to update; any other type is claimed only if PackMobs2 says so.
		return t.name().startsWith("PLANT_") || t.name().startsWith("DWARF_") || PackMobs2.handles(t);
	}

	private static boolean dwarf(Entity e) {
		// The pattern match also rejects entities that are not custom mobs and dead ones, so
		// callers only ever get living dwarves.
		return e instanceof CustomMobEntity c && c.isAlive() && c.getMobType().name().startsWith("DWARF_");
	}

	// ===== Melee hook =====
	static boolean melee(CustomMobEntity mob, LivingEntity target) {
		// Returns true for every handled type, including handled types with no case below, and
		// false only for types this class does not handle.
		if (!handles(mob.getMobType())) {
			return false;
		}
		// Delegation comes before the local switch, so PackMobs2 wins for a type that both classes
		// claim.
		if(PackMobs2.handles(mob.getMobType())) return PackMobs2.melee(mob, target);
		EliteAbilities.State s = mob.elite;
		RandomSource rnd = mob.getRandom();
		switch (mob.getMobType()) {
			case PLANT_AWAKENED_SHRUB -> {
	            // poison burst around the shrub
				EliteAbilities.begin(mob, "skill", 32);
				EliteAbilities.sound(mob, SoundEvents.SWEET_BERRY_BUSH_BREAK, 1.0f, 0.7f);
				// The burst fires 18 ticks into the 32-tick clip; the alive check stops a shrub
				// that has died from still poisoning.
				mob.scheduleDelayed(18, () -> { 
					if (!mob.isAlive()) return;
					ServerLevel lvl = (ServerLevel) mob.level();
					lvl.sendParticles(ParticleTypes.COMPOSTER, mob.getX(), 
						mob.getY()+0.5, mob.getZ(), 30, 1.4, 0.4, 1.4, 0.05);
					for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 3.0)) {
							EliteAbilities.hit(mob, e, 1.0);
							// Amplifier 0 for 60 ticks is 3 seconds of Poison I, applied after the
							// hit.
							e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
					}});
			}
			case PLANT_VINE_GUARDIAN -> {
				// A fair coin picks the move on each swing; both branches play the same growl
				// straight away.
				if (rnd.nextBoolean()) { // wide sweep knockback (clip «skill»)
					EliteAbilities.begin(mob, "skill", 45);
					mob.scheduleDelayed(17, () -> { 
						if (!mob.isAlive()) return;
						for (LivingEntity e : EliteAbilities.cone(mob, 120, 3.5)) {
							EliteAbilities.hit(mob, e, 1.0);
							// Pushes along the guardian's facing at strength 1.3 with a small
							// lift, while the other branch passes a zero direction so only the
							// vertical 1.0 applies.
							EliteAbilities.launch(e, EliteAbilities.fwd(mob), 1.3, 0.2);
							EliteAbilities.crit(mob, e);
					}});
				} 
				else { // upward launch (clip «skill2»)
					EliteAbilities.begin(mob, "skill2", 56);
					mob.scheduleDelayed(28, () -> { 
						if (!mob.isAlive()) return;
						for (LivingEntity e : EliteAbilities.cone(mob, 120, 3.5)) {
							EliteAbilities.hit(mob, e, 1.0);
							EliteAbilities.launch(e, Vec3.ZERO, 0.0, 1.0);
							EliteAbilities.crit(mob, e);
					}});
				}
				// Plays as either variant begins, not when its hit lands.
				EliteAbilities.sound(mob, SoundEvents.ZOGLIN_ANGRY, 0.6f, 0.5f);
			}
			case PLANT_BUG_SWARM -> { // frontal sting cloud
				EliteAbilities.begin(mob, "skill", 25);
	            EliteAbilities.sound(mob, SoundEvents.BEE_STING, 1.0f, 0.8f);
				mob.scheduleDelayed(9, () -> {
					if (!mob.isAlive()) return;
					for (LivingEntity e : EliteAbilities.cone(mob, 120, 2.4)) {
						EliteAbilities.hit(mob, e, 1.0);
	                    e.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0));
				}});
			}
			case DWARF_KNIGHT -> { // two frontal strikes
				EliteAbilities.begin(mob, "attack", 50);
				EliteAbilities.sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.9f);
				// Each array value becomes its own delayed task, so the knight lunges and swings
				// twice, at ticks 12 and 25 of the 50-tick clip.
				for (int t : new int[] { 12, 25 })
					mob.scheduleDelayed(t, () -> { 
						if (!mob.isAlive()) return;
						EliteAbilities.lunge(mob, 0.8);
						EliteAbilities.swing(mob, 140, 3.2, 1.0, null, 0, 0);
				});
			}
			case DWARF_CLERIC -> { // single frontal strike
				EliteAbilities.begin(mob, "attack", 39);
				mob.scheduleDelayed(24, () -> {
					if (!mob.isAlive()) return;
					EliteAbilities.lunge(mob, 0.8);
					EliteAbilities.swing(mob, 140, 3.2, 1.0, null, 0, 0);
				});
			}
			case DWARF_BLACKSMITH -> {
				int p = mob.getShownParts();
				// With the sword bit (4) set, the method returns before any clip or schedule,
				// leaving the regular attack; spear, shield and weaponless stances fall through to
				// the hammer or anvil variants.
				if ((p & 4) != 0) return true; // sword stance: plain melee
				if (rnd.nextBoolean()) { // hammer strike (clip «attack_1»)
					EliteAbilities.begin(mob, "attack_1", 45);
					EliteAbilities.sound(mob, SoundEvents.ANVIL_PLACE, 0.6f, 1.4f);
					mob.scheduleDelayed(20, () -> {
						if (!mob.isAlive()) return;
						EliteAbilities.lunge(mob, 0.45);
						// Centers the search 1.5 blocks in front of the smith via at, so only
						// targets ahead are hit.
						for (LivingEntity e : EliteAbilities.near(mob, 
							EliteAbilities.at(mob, 1.5, 0.0, 0.0), 3.5)) { // front
								EliteAbilities.hit(mob, e, 1.0); 
								EliteAbilities.crit(mob, e);  
						}
					});
				} else { // anvil slam: burn + knock-up (clip «attack_2»)
					EliteAbilities.begin(mob, "attack_2", 57);
					mob.scheduleDelayed(26, () -> {
						if (!mob.isAlive()) return;
						Vec3 p2 = EliteAbilities.at(mob, 2.0, 0.0, 0.0);
						EliteAbilities.slamFx(mob, p2, 3.0);
						((ServerLevel) mob.level()).sendParticles(ParticleTypes.FLAME, p2.x, 
							p2.y+0.3, p2.z, 40, 1.6, 0.3, 1.6, 0.05);
						EliteAbilities.sound(mob, SoundEvents.ANVIL_LAND, 1.0f, 0.6f);
						for (LivingEntity e : EliteAbilities.near(mob, p2, 4.0)) {
							   EliteAbilities.hit(mob, e, 1.0); 
							   // Max keeps a longer burn already on the target instead of cutting
							   // it down to 80 ticks (4 seconds).
							   e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 80));
							   EliteAbilities.launch(e, Vec3.ZERO, 0.0, 0.5);
						}
					});
				}
			}
			default -> {
				return true; // no special melee
			}
		}
		return true;
	}

	// ===== Ranged hook =====
	static void ranged(CustomMobEntity mob, LivingEntity target) {
		// Skips while the mob is busy with another action, so a shot never overlaps a running
		// clip.
		if (!handles(mob.getMobType()) || mob.elite.busy > 0) return;
		if(PackMobs2.handles(mob.getMobType())) {
			PackMobs2.ranged(mob, target);
			return;
		} 
		ServerLevel lvl = (ServerLevel) mob.level();
		switch (mob.getMobType()) {
			case DWARF_HUNTSMAN -> { // crossbow shot
				EliteAbilities.begin(mob, "attack", 20);
				mob.scheduleDelayed(5, () -> {
					if (!mob.isAlive() || !target.isAlive()) return;
					Arrow a = new Arrow(lvl, mob, new ItemStack(Items.ARROW), null);
					a.setPos(mob.getX(), mob.getEyeY() - 0.2, mob.getZ());
					double dx = target.getX() - mob.getX();
					double dy = target.getY(0.4) - a.getY();
					double dz = target.getZ() - mob.getZ();
					// Raising the aim by 12% of the horizontal distance makes up for arrow drop; a
					// target 10 blocks away is aimed 1.2 blocks higher. 2.6 is the speed and 2.0
					// the spread.
					a.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.12, dz, 2.6f, 2.0f);
					// Vanilla arrow damage scales with the arrow's speed, so dividing the attack
					// value by the 2.6 launch speed brings a direct hit back to about the mob's
					// attack.
					a.setBaseDamage(EliteAbilities.atk(mob) / 2.6);
					// Stops players from collecting the arrow.
					a.pickup = AbstractArrow.Pickup.DISALLOWED;
					lvl.addFreshEntity(a);
					EliteAbilities.sound(mob, SoundEvents.CROSSBOW_SHOOT, 1.0f, 0.9f);
				});
			}
			case PLANT_THORN_SPITTER -> { // poisoned thorn shot (clip «skill»)
				EliteAbilities.begin(mob, "skill", 30);
				EliteAbilities.sound(mob, SoundEvents.FOX_AGGRO, 0.7f, 0.3f);
				mob.scheduleDelayed(22, () -> {
					if (!mob.isAlive() || !target.isAlive()) return;
					Vec3 from = mob.position().add(0.0, 1.5, 0.0);
					// Aims at the target's mid-height from a point 1.5 above the spitter's feet;
					// the spawn point is pushed 1.2 along this direction so the shot starts clear
					// of the spitter's body.
					Vec3 dir = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(from).normalize();
					EliteProjectileEntity.shoot(lvl, mob, "kunai", 
						from.add(dir.scale(1.2)), dir, 0.9, 
						(float) EliteAbilities.atk(mob), 30).poison();
					EliteAbilities.sound(mob, SoundEvents.LLAMA_SPIT, 1.0f, 0.6f);
				});
			}
			default -> {}
		}
	}

	// ===== Selection =====
	static boolean canUse(CustomMobEntity mob, LivingEntity t, double d) {
		// d is the distance checked against each ability's range, and each case tests the same
		// cooldown keys that start arms for that type.
		if (!handles(mob.getMobType())) return false;
		if(PackMobs2.handles(mob.getMobType())) return PackMobs2.canUse(mob, t, d);
		EliteAbilities.State s = mob.elite;
		return switch (mob.getMobType()) {
			// The knight only rallies when at least one other living dwarf stands within 15
			// blocks, since allies leaves out the knight itself.
			case DWARF_KNIGHT -> s.ready("rally") 
				&& d <= 15 
				&& !allies(mob, 15).isEmpty();
			// Needs a dwarf below 90% health within 10 blocks; see hurtAlly.
			case DWARF_CLERIC -> s.ready("heal") 
				&& hurtAlly(mob) != null;
			case DWARF_BLACKSMITH -> {
				int p = mob.getShownParts();
				// Forge wins whenever its cooldown is ready, whatever the stance.
				if (s.ready("forge")) yield d <= 20;
				// The spear needs a gap of at least 4 blocks. A shield stance ends in false,
				// because the shield acts only through the parry in onHurt.
				if ((p & 4) != 0) yield s.ready("spin") && d <= 9;
				if ((p & 8) != 0) yield s.ready("throw") && d >= 4 && d <= 20;
				yield false;
			}
			// Seeds and beam need only their cooldowns; stingers also need fewer than 4 living bug
			// swarms from this flower. start rebuilds these same conditions to fill its choice
			// list.
			case PLANT_MUTANT_FLOWER -> d <= 20 && (s.ready("seeds")
					|| s.ready("stingers") && minions(mob, CustomMobType.PLANT_BUG_SWARM) < 4
					|| s.ready("beam"));
			// The target must also lie inside a narrow cone ahead of the vine, not just within 6.
			case PLANT_MUTANT_FLOWER_VINE -> s.ready("lash") 
				&& d <= 6 
				&& EliteAbilities.inCone(mob, t, 30);
			default -> false;
		};
	}

	static void start(CustomMobEntity mob, LivingEntity t, double d) {
		if (!handles(mob.getMobType())) return;
		if(PackMobs2.handles(mob.getMobType())) {
			PackMobs2.start(mob, t, d);
			return;
		}
		EliteAbilities.State s = mob.elite;
		ServerLevel lvl = (ServerLevel) mob.level();
		// Phase two starts below half health, for example under 100 of 200, and shortens the
		// flower's cooldowns below.
		boolean phase2 = mob.getHealth() < mob.getMaxHealth() * 0.5f;
		switch (mob.getMobType()) {
			case DWARF_KNIGHT -> { // horn: speed + strength for nearby dwarves
				// Arms the 300-tick cooldown before the clip, so a repeat canUse check fails at
				// once.
				s.set("rally", 300);
				EliteAbilities.begin(mob, "skill", 52);
				mob.scheduleDelayed(25, () -> {
					if (!mob.isAlive()) return;
					EliteAbilities.sound(mob, SoundEvents.RAID_HORN.value(), 0.6f, 1.4f);
					for (CustomMobEntity a : allies(mob, 15)) {
						a.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 0));
						a.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 0));
						// Also hands over the knight's current target, so nearby dwarves join the
						// same fight.
						if (mob.getTarget() != null) a.setTarget(mob.getTarget());
						lvl.sendParticles(ParticleTypes.ANGRY_VILLAGER,
								a.getX(), a.getY() + a.getBbHeight() + 0.3, a.getZ(),
								4, 0.3, 0.2, 0.3, 0.0);
					}
				});
			}
			case DWARF_CLERIC -> { // 3 prayer pulses on the most-wounded ally (percent-based)
				s.set("heal", 100);
				EliteAbilities.begin(mob, "skill", 62);
				for (int k : new int[] { 20, 30, 40 })
					mob.scheduleDelayed(k, () -> {
						if (!mob.isAlive()) return;
						// Looks up the ally again at each pulse, so the heal moves to whichever
						// dwarf is most hurt at that moment and stops once all are at 90% health
						// or more.
						CustomMobEntity a = hurtAlly(mob);
						if (a == null) return;
						// Heals a fixed share of max health: 12 per pulse on a 100-health ally, 36
						// over all three pulses.
						a.heal(a.getMaxHealth() * 0.12f);
						lvl.sendParticles(ParticleTypes.HAPPY_VILLAGER, a.getX(), 
							a.getY() + 1.0, a.getZ(), 16, 0.5, 0.6, 0.5, 0.0);
						lvl.sendParticles(ParticleTypes.HEART, a.getX(), a.getY() 
							+ a.getBbHeight() + 0.2, a.getZ(), 2, 0.2, 0.1, 0.2, 0.0);
						EliteAbilities.sound(mob, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.4f);
					});
			}
			case DWARF_BLACKSMITH -> {
				int p = mob.getShownParts();
				// Forge takes priority and returns, matching the order in canUse; the stance
				// branches below arm their own cooldowns.
				if (s.ready("forge")) { forge(mob); return; }
				if ((p & 4) != 0) { s.set("spin", 74); swordSpin(mob); }         // sword stance
				else if ((p & 8) != 0) { s.set("throw", 75); spearThrow(mob, t); } // spear stance
			}
			case PLANT_MUTANT_FLOWER -> {
				List<String> pick = new ArrayList<>();
				// Seeds go in twice to double their odds: with all three ready the list is [seeds,
				// seeds, stingers, beam], so seeds come up half the time and the others a quarter
				// each.
				if (s.ready("seeds")) { pick.add("seeds"); pick.add("seeds"); } // weighted ×2
				if (s.ready("stingers") && minions(mob, CustomMobType.PLANT_BUG_SWARM) < 4)
					pick.add("stingers");
				if (s.ready("beam")) pick.add("beam");
				// Returns early when nothing qualifies, which also keeps the random index below
				// from having an empty range.
				if (pick.isEmpty()) return;
				switch (pick.get(mob.getRandom().nextInt(pick.size()))) {
					case "seeds" -> {
						// Also sets the shared global cooldown gcd, which the beam sets longer.
						s.set("seeds", phase2 ? 50 : 70);
						s.gcd = 60;
						flowerSeeds(mob, phase2);
					}
					case "stingers" -> {
						s.set("stingers", 500);
						s.gcd = 60;
						flowerStingers(mob);
					}
					// Default covers "beam", the only other value the list can hold.
					default -> {
						s.set("beam", phase2 ? 160 : 220);
						s.gcd = 100; // longer lockout
						flowerBeam(mob, t);
					}
				}
			}
			case PLANT_MUTANT_FLOWER_VINE -> {
			    s.set("lash", 84);
				EliteAbilities.begin(mob, "skill", 50);
				mob.scheduleDelayed(33, () -> {
					if (!mob.isAlive()) return;
					// Two landing spots, 2.5 and 4.5 blocks ahead, each with a 1.4-radius hit,
					// together reach from about 1.1 to 5.9 blocks in front.
					for (double f : new double[] { 2.5, 4.5 }) {
						Vec3 p1 = EliteAbilities.at(mob, f, 0.0, 0.0);
						EliteAbilities.slamFx(mob, p1, 1.2);
						for (LivingEntity e : EliteAbilities.near(mob, p1, 1.4))
							EliteAbilities.hit(mob, e, 1.0);
					}
					EliteAbilities.sound(mob, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.7f);
				});
			}
			default -> {}
		}
	}
	

	// ===== Hurt hooks =====
	static Float onHurt(CustomMobEntity mob, DamageSource src, float amount) {
		// Unlike the other hooks, this one does not test handles, so any type passed in can get
		// the hit-clip roll below. Returning null means the hit is negated; otherwise the incoming
		// amount comes back unchanged.
		if(PackMobs2.handles(mob.getMobType())) return PackMobs2.onHurt(mob, src, amount);
		EliteAbilities.State s = mob.elite;
		// Blacksmith shield parry: shield stance, attacker is a living entity
		if (mob.getMobType() == CustomMobType.DWARF_BLACKSMITH 
			&& (mob.getShownParts() & 16) != 0
				&& s.parryCd <= 0 && src.getEntity() instanceof LivingEntity 
					&& mob.getRandom().nextFloat() < 0.5f) {
			// A parry has a 50% chance once parryCd has run out, then blocks further parries for
			// 30; busy is raised to at least 12 without shortening a longer action.
			s.parryCd = 30;
			s.busy = Math.max(s.busy, 12);
			EliteAbilities.clip(mob, "shield_parry");
			EliteAbilities.sound(mob, SoundEvents.SHIELD_BLOCK, 1.0f, 0.7f);
			// Places the spark burst beside the blacksmith at shield height.
			Vec3 p = EliteAbilities.at(mob, 0.8, 0.0, 1.6);
			((ServerLevel) mob.level()).sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 12, 0.3, 0.3, 0.3, 0.3);
			return null; // negated
		}
		// occasional hit reaction clip
		if (s.busy <= 0 && s.ready("hitclip") && mob.getRandom().nextFloat() < 0.35f) {
			// Reached only when the mob is idle, at most once per 20 ticks and on 35% of hits, so
			// a flinch never cuts off an active attack clip.
			s.set("hitclip", 20);
			EliteAbilities.clip(mob, "hit");
		}
		return amount;
	}

	// ===== Tick hook =====
	static void tick(CustomMobEntity mob) {
		CustomMobType type = mob.getMobType();
		if (!handles(type)) return;
		ServerLevel lvl = (ServerLevel) mob.level();
		// Persistent data keeps pack_owner and pack_init across saves.
		CompoundTag data = mob.getPersistentData();

		// minion lifetime: 1 s check — owner unloaded/dead → poof
		if (data.hasUUID("pack_owner") && mob.tickCount % 20 == 0) {
			// Runs before the PackMobs2 hand-off, so minions of either class are discarded within
			// a second once their owner is dead or not found in this level.
			Entity owner = lvl.getEntity(data.getUUID("pack_owner"));
			if (owner == null || !owner.isAlive()) {
				lvl.sendParticles(ParticleTypes.COMPOSTER, mob.getX(), mob.getY() + 1.0, mob.getZ(),
						20, 0.4, 0.8, 0.4, 0.05);
				mob.discard();
				return;
			}
		}
		if(PackMobs2.handles(type)) {
			PackMobs2.tick(mob);
			return;
		}

		// Blacksmith: the forged weapon vanishes once its lifetime runs out
		if (type == CustomMobType.DWARF_BLACKSMITH && mob.getShownParts() != 0
				&& (mob.getShownParts() & 1) == 0
				&& mob.elite.ready("weapon_life")) {
			// The anvil bit (1) stays set through the forge sequence (masks 1, then 3), so parts
			// are never cleared mid-forge; only a bare weapon mask is hidden, once weapon_life has
			// run out.
			mob.setShownParts(0);
		}

		// Only a flower that has AI runs the boss logic below.
		if (type != CustomMobType.PLANT_MUTANT_FLOWER || mob.isNoAi()) return; // boss below
		EliteAbilities.State s = mob.elite;
		boolean phase2 = mob.getHealth() < mob.getMaxHealth() * 0.5f;

		// spawn four vines around the boss once
		if (!data.getBoolean("pack_init")) {
			// Sets the flag before summoning, so each flower places its vines only once, even
			// across reloads.
			data.putBoolean("pack_init", true);
			// Four vines at the diagonals, 3.5 blocks out on both axes.
			for (int[] o : new int[][] { { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } })
				summon(mob, CustomMobType.PLANT_MUTANT_FLOWER_VINE,
					mob.position().add(o[0] * 3.5, 0.0, o[1] * 3.5));
		}

		// Leaves out creative and spectator players, so they neither take aura damage nor draw
		// vines.
		List<ServerPlayer> players = lvl.getPlayers(p -> p.isAlive() && !p.isSpectator()
				&& !p.isCreative() && p.distanceTo(mob) <= 20);
		if (mob.tickCount % 20 == 0) { // aura particles every 1 s
			DustParticleOptions dust = new DustParticleOptions( 
			        phase2 ? new Vector3f(0.27f, 0.02f, 0.80f) // toxic purple: (69, 5, 204)
			        : new Vector3f(0.01f, 0.67f, 0.40f), 1.2f); // green: (3, 171, 102)
			        lvl.sendParticles(dust, mob.getX(), mob.getY() + 0.7, mob.getZ(),
			        35, 2.0, 1.0, 2.0, 0.0);
		}
		// Players within 5 blocks take 0.4 of a hit and 50 ticks of Poison, or Wither in phase
		// two.
		if (mob.tickCount % 40 == 0) { // every 2 s: aura damage within 5 blocks, root sprinters within 15
			for (ServerPlayer p : players) {
				if (p.distanceTo(mob) <= 5) {
					EliteAbilities.hit(mob, p, 0.4);
					p.addEffect(new MobEffectInstance(phase2 ? MobEffects.WITHER : MobEffects.POISON, 50, 0));
				}
				if (p.isSprinting() && p.distanceTo(mob) <= 15) {
					EliteAbilities.vfx(lvl, "elite_plant_root", EliteAbilities.ground(lvl, p.position()), 
					mob.getRandom().nextFloat() * 360.0f, 40);
				    // Amplifier 5 is Slowness VI for 80 ticks (4 seconds).
				    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 5));
				    EliteAbilities.sound(mob, SoundEvents.ROOTED_DIRT_PLACE, 1.0f, 0.6f);
				}
			}
		}
	
		// regrow a vine near the farthest player every 7–10 s, up to 8
		if (s.ready("vines") && !players.isEmpty()
				&& minions(mob, CustomMobType.PLANT_MUTANT_FLOWER_VINE) < 8) {
			// The cooldown is 140 ticks in phase two and 200 otherwise, that is 7 or 10 seconds.
			s.set("vines", phase2 ? 140 : 200);
			// The condition above keeps the list non-empty here, so get() always has a value.
			ServerPlayer far = players.stream().max((a, b) ->
					Double.compare(a.distanceTo(mob), b.distanceTo(mob))).get();
			// A random angle puts the vine 2 blocks from the farthest player, in any direction.
			double a = mob.getRandom().nextDouble() * Math.PI * 2.0; // ring around the player
			summon(mob, CustomMobType.PLANT_MUTANT_FLOWER_VINE,
					far.position().add(Math.cos(a) * 2.0, 0.0, Math.sin(a) * 2.0));
		}
	}

	// ===== Boss abilities =====
	private static void flowerSeeds(CustomMobEntity mob, boolean phase2) {
		// The seeds are thrown 33 ticks in, and each explodes 25 ticks after its telegraph, 58
		// ticks after the cast.
		EliteAbilities.begin(mob, "explosive_seeds", 50);
		ServerLevel lvl = (ServerLevel) mob.level();
		mob.scheduleDelayed(33, () -> {
			if (!mob.isAlive()) return;
			EliteAbilities.sound(mob, SoundEvents.SNIFFER_EGG_PLOP, 1.0f, 0.6f);
			// Players are gathered at throw time, and this query has no creative filter.
			List<ServerPlayer> ps = lvl.getPlayers(p -> p.isAlive() && !p.isSpectator()
					&& p.distanceTo(mob) <= 20);
			int n = phase2 ? 5 : 3;
			for (int i = 0; i < n; i++) {
				// The first two seeds per player are aimed at the players in turn and the rest
				// land as decoys. With two players in phase two (5 seeds) they go to player 0, 1,
				// 0, 1, then one decoy; with one player and 3 seeds, two hit the player and one is
				// a decoy.
				Vec3 land = ps.isEmpty() || i >= ps.size() * 2
						? mob.position().add(mob.getRandom().nextGaussian() * 6.0, 0.0,
								mob.getRandom().nextGaussian() * 6.0)        // random decoys
						: ps.get(i % ps.size()).position().add(               // two per player
								mob.getRandom().nextGaussian(), 0.0, mob.getRandom().nextGaussian());
				// Snaps the landing point to the ground; the explosion task below captures this
				// spot.
				Vec3 spot = EliteAbilities.ground(lvl, land);
				EliteAbilities.vfx(lvl, "elite_plant_seed", spot, 
					mob.getRandom().nextFloat() * 360.0f, 26);
				lvl.sendParticles(ParticleTypes.HAPPY_VILLAGER, spot.x, spot.y + 0.2,
						spot.z, 8, 0.8, 0.05, 0.8, 0.0);  // telegraph
				mob.scheduleDelayed(25, () -> { // explode
					lvl.sendParticles(ParticleTypes.EXPLOSION, spot.x, spot.y + 0.5, spot.z, 2, 0.3, 0.2, 0.3, 0.0);
					lvl.sendParticles(ParticleTypes.COMPOSTER, spot.x, spot.y + 0.5, spot.z, 25, 1.2, 0.5, 1.2, 0.1);
					lvl.playSound(null, spot.x, spot.y, spot.z, SoundEvents.GENERIC_EXPLODE.value(),
							SoundSource.HOSTILE, 0.6f, 1.4f);
					for (LivingEntity e : EliteAbilities.near(mob, spot, 3.0)) {
						EliteAbilities.hit(mob, e, 0.8);
						// Flattens the offset from the blast, so victims are pushed straight
						// outward with a fixed lift.
						EliteAbilities.launch(e, e.position().subtract(spot)
		.multiply(1.0, 0.0, 1.0).normalize(), 0.6, 0.4);
					}
				});
			}
		});
	}

	private static void flowerStingers(CustomMobEntity mob) {
		// Reuses the seed clip; the swarms appear 33 ticks in.
		EliteAbilities.begin(mob, "explosive_seeds", 50);
		mob.scheduleDelayed(33, () -> {
			if (!mob.isAlive()) return;
			EliteAbilities.sound(mob, SoundEvents.BEEHIVE_EXIT, 1.0f, 0.7f);
			for (int i = 0; i < 3; i++) {
				// Three swarms 120 degrees apart on a 2-block ring, one block up.
				double a = i * Math.PI * 2.0 / 3.0;
				summon(mob, CustomMobType.PLANT_BUG_SWARM,
						mob.position().add(Math.cos(a) * 2.0, 1.0, Math.sin(a) * 2.0));
			}
		});
	}

	private static void flowerBeam(CustomMobEntity mob, LivingEntity target) {
		EliteAbilities.begin(mob, "solar_beam", 75);
		ServerLevel lvl = (ServerLevel) mob.level();
		DustParticleOptions gold = new DustParticleOptions(new Vector3f(1.0f, 0.93f, 0.34f), 1.4f);
		EliteAbilities.sound(mob, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.6f);
		// Ticks 22, 25, up to 70 give 17 updates that redraw the ray to the target's current
		// position, so the beam follows movement; the updates stop if the target dies or moves
		// beyond 22 blocks.
		for (int t = 22; t <= 70; t += 3) { // ~2.4 s live-tracked ray
			int tick = t;
			mob.scheduleDelayed(t, () -> {
				if (!mob.isAlive() || !target.isAlive() || target.distanceTo(mob) > 22) return;
				Vec3 from = mob.position().add(0.0, 3.2, 0.0);
				Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
				Vec3 d = to.subtract(from);
				// About two dust particles per block of beam length.
				int n = (int) (d.length() * 2.0);
				for (int i = 0; i <= n; i++) {                       // sample dense dust line
					Vec3 p = from.add(d.scale((double) i / n));
					lvl.sendParticles(gold, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
				}
				// Of the update ticks, only 25, 37, 49 and 61 satisfy tick % 12 == 1, so at most
				// four hits land, each only with line of sight.
				if (tick % 12 == 1 && mob.hasLineOfSight(target)) { // tick damage (break LoS = escape)
					EliteAbilities.hit(mob, target, 0.5);
					target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 20));
				}
			});
		}
	}

	private static void forge(CustomMobEntity mob) {
		EliteAbilities.State s = mob.elite;
		// Forge cooldown 400 and a global cooldown of 50 are set together.
		s.set("forge", 400);
		s.gcd = 50;
		EliteAbilities.begin(mob, "anvil_summon", 55);
		mob.setShownParts(1); // anvil raised
		EliteAbilities.sound(mob, SoundEvents.ANVIL_PLACE, 1.0f, 0.8f);
		// weapon picked at forge time: sword=4, spear=8, shield=16
		int weapon = (new int[] { 4, 8, 16 })[mob.getRandom().nextInt(3)];
		mob.scheduleDelayed(15, () -> { // anvil smash, iron shown
			if (mob.isAlive()) {
				EliteAbilities.clip(mob, "anvil_smash");
				// Mask 3 shows anvil and iron, and the anvil bit stops tick from clearing parts
				// during the forge.
				mob.setShownParts(3);
			}
		});
		for (int k : new int[] { 22, 30, 38 }) // hammer strikes
			mob.scheduleDelayed(k, () -> {
				if (!mob.isAlive()) return;
				EliteAbilities.sound(mob, SoundEvents.ANVIL_USE, 0.8f, 1.2f);
				Vec3 p = EliteAbilities.at(mob, 1.2, 0.0, 0.9);
				((ServerLevel) mob.level()).sendParticles(ParticleTypes.LAVA,
						p.x, p.y, p.z, 4, 0.2, 0.1, 0.2, 0.0);
			});
		mob.scheduleDelayed(48, () -> {
			if (!mob.isAlive()) return;
			// Replacing the mask drops the anvil and iron bits, leaving one weapon bit that sets
			// the stance read by melee, canUse and onHurt.
			mob.setShownParts(weapon);
			s.set("weapon_life", 360); // 18 s, then the weapon vanishes
			// Both are armed even though only one weapon shows; canUse reads only the skill
			// matching the current bit.
			s.set("spin", 10);    // weapon skills ready shortly after forging
			s.set("throw", 10);
			EliteAbilities.sound(mob, SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0f, 0.8f);
		});
	}

	private static void swordSpin(CustomMobEntity mob) {
		EliteAbilities.begin(mob, "attack_sword", 30);
		mob.elite.lunge = 8;
		EliteAbilities.sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.6f);
		mob.scheduleDelayed(2, () -> EliteAbilities.lunge(mob, 1.2));
		// Two spins, at ticks 4 and 16, hit everything within 5.5 blocks all around, not only in
		// front.
		for (int t : new int[] { 4, 16 })
			mob.scheduleDelayed(t, () -> {
				if (!mob.isAlive()) return;
				((ServerLevel) mob.level()).sendParticles(ParticleTypes.SWEEP_ATTACK,
						mob.getX(), mob.getY() + 1.2, mob.getZ(), 6, 2.5, 0.2, 2.5, 0.0);
				for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 5.5)) {
					EliteAbilities.hit(mob, e, 1.0);
					EliteAbilities.crit(mob, e);
				}
			});
	}

	private static void spearThrow(CustomMobEntity mob, LivingEntity t) {
		EliteAbilities.begin(mob, "throw_spear", 30);
		mob.scheduleDelayed(5, () -> {
			if (!mob.isAlive() || !t.isAlive()) return;
			ServerLevel lvl = (ServerLevel) mob.level();
			Vec3 from = EliteAbilities.at(mob, 0.6, 0.6, 2.2); // spear release point
			// Aims at the target's mid-height from the release point beside the thrower.
			Vec3 dir = t.position().add(0.0, t.getBbHeight() * 0.5, 0.0).subtract(from).normalize();
			EliteProjectileEntity.shoot(lvl, mob, "ravager_spear", from, dir, 1.4,
					(float) (EliteAbilities.atk(mob) * 1.6), 40);
			EliteAbilities.sound(mob, SoundEvents.TRIDENT_THROW.value(), 1.0f, 0.7f);
			// Clearing the mask ends the spear stance at once, so canUse cannot offer a second
			// throw, and forge becomes ready again after 60 ticks instead of its usual 400.
			mob.setShownParts(0); // spear gone
			mob.elite.set("forge", 60); // re-forge soon after a throw
		});
	}

	// ===== Pack helpers =====
	static CustomMobEntity summon(CustomMobEntity owner, CustomMobType type, Vec3 at) {
		ServerLevel lvl = (ServerLevel) owner.level();
		Vec3 p = EliteAbilities.ground(lvl, at);
		// Spawns on the ground below the requested point at the owner's level, with a minimum of
		// 1.
		CustomMobEntity m = CustomMobSpawnManager.spawnAt(lvl, p.x, p.y, p.z, type,
				Math.max(1, owner.getMobLevel()));
		// Spawning can fail; the callers in this class ignore the returned mob.
		if (m == null) return null;
		// Both markers are needed: tick removes orphans using the UUID in persistent data, and
		// minions counts this owner's summons by the tag.
		m.getPersistentData().putUUID("pack_owner", owner.getUUID());
		m.addTag("pack_minion:" + owner.getUUID());
		// Minions take on the owner's current target.
		if (owner.getTarget() != null) m.setTarget(owner.getTarget());
		lvl.sendParticles(ParticleTypes.COMPOSTER, p.x, p.y + 0.5, p.z, 15, 0.5, 0.4, 0.5, 0.05);
		return m;
	}

	static int minions(CustomMobEntity owner, CustomMobType type) {
		String tag = "pack_minion:" + owner.getUUID();
		// Counts only living mobs of the given type within 40 blocks of the owner's box, so
		// minions that wander farther no longer count toward the caps of 4 swarms and 8 vines.
		return owner.level().getEntitiesOfClass(CustomMobEntity.class, owner.getBoundingBox().inflate(40),
				e -> e.isAlive() && e.getMobType() == type && e.getTags().contains(tag)).size();
	}

	private static List<CustomMobEntity> allies(CustomMobEntity mob, double r) {
		return mob.level().getEntitiesOfClass(CustomMobEntity.class, mob.getBoundingBox().inflate(r),
				e -> e != mob && dwarf(e));
	}

	private static CustomMobEntity hurtAlly(CustomMobEntity mob) {
		CustomMobEntity best = null;
		// Starting at 0.9 means only dwarves below 90% health qualify; the strict less-than keeps
		// the first one found when two are tied.
		float worst = 0.9f;
		// The search box includes the caller, so a wounded cleric can choose itself.
		for (CustomMobEntity e : mob.level().getEntitiesOfClass(CustomMobEntity.class,
				mob.getBoundingBox().inflate(10), PackMobs::dwarf)) {
			// Health ratio; for example 30 of 60 gives 0.5.
			float f = e.getHealth() / e.getMaxHealth();
			if (f < worst) {
				worst = f;
				best = e;
			}
		}
		return best;
	}
}
