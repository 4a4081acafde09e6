/*
 * Lets a player bail water out of their ship with a bucket item that has two states. An empty
 * bucket scoops from the ship's interior water and becomes a full bucket that stores the amount; a
 * full bucket launches a throw and turns empty again. use is the entry point; throws sit in a
 * shared static list that onTick advances each server tick, first counting down a wind-up, then
 * calling step until the water hits a ship block, fluid or solid block, or times out. landShip
 * gives the water back to ShipDamage, either putting out a fire or adding the amount to that
 * ship's water.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Vidage au seau : le joueur puise l'eau de bord de son navire et la lance.
 *
 * Le seau VIDE puise l'eau intérieure (quantité donnée par {@link ShipDamage})
 * et devient seau plein ; le seau PLEIN lance une volée d'eau qui, après un
 * court délai, vole en arc et retombe sur un navire, dans l'eau ou sur un
 * bloc ; le seau redevient vide.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class ShipBailing {
   private ShipBailing() {
   }

   /** Délai (ticks) entre le geste et le départ de l'eau. */
   private static final int WINDUP = 5;

   /** Une volée d'eau en vol. */
   private static final class Throw {
      final ServerLevel level;
      /**
       * pos and vel change every tick; delay counts the wind-up down to zero, and age counts
       * flight ticks after that.
       */
      Vec3 pos, vel;
      int delay = WINDUP, age;
      final float amount;
      final ServerPlayer by; // le lanceur

      Throw(ServerLevel level, Vec3 pos, Vec3 vel, float amount, ServerPlayer by) {
         this.level = level;
         this.pos = pos;
         this.vel = vel;
         this.amount = amount;
         this.by = by;
      }
   }
   /**
    * Shared by every level and touched only by use and onTick; entries leave only when step
    * reports a finished throw.
    */
   private static final List<Throw> THROWS = new ArrayList<>();

   /** Usage d'un seau de vidage en main. true si c'en est un. */
   public static boolean use(ServerPlayer p, InteractionHand hand) {
      ItemStack st = p.getItemInHand(hand);
      // Any other item returns false so that the caller handles the use normally.
      if (!(st.getItem() instanceof BailingBucketItem b)) {
         return false;
      }
      // En recharge : l'usage est consommé sans effet.
      if (p.getCooldowns().isOnCooldown(st.getItem())) {
         return true;
      }
      ServerLevel sl = p.serverLevel();
      if (!b.full) {
         // VIDE → PLEIN : puise l'eau de bord.
         ShipEntity ship = shipOf(p);
         if (ship == null) {
            return true; // pas de navire : rien à écoper
         }
         ShipDamage d = ship.damage();
         // Trop haut au-dessus du plancher : on n'atteint pas l'eau.
         Vec3 l = ship.toLocal(p.position());
         // For example, with deckFloor 2 a player at local y 2.5 can scoop, while one at 2.7 is
         // above the 2.6 limit and gets nothing.
         if (l.y > (double) d.deckFloor() + 0.6) {
            return true;
         }
         // playerScoops counts only scoops that actually took water.
         float got = d.scoop();
         if (got > 0.0F) {
            d.playerScoops++;
         }
         // The cooldown applies even to a dry scoop, so repeated clicks on an empty hull are
         // throttled as well.
         cooldown(p, 8);
         if (got <= 0.0F) {
            sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WOOD_HIT,
                  SoundSource.PLAYERS, 0.5F, 1.3F); // seau creux
            return true;
         }
         // Le seau plein garde la quantité puisée.
         ItemStack full = new ItemStack(FoxItems.BAILING_BUCKET_FULL.get());
         CompoundTag t = new CompoundTag();
         // The amount is stored under "Eau" and read back when the full bucket is thrown.
         t.putFloat("Eau", got);
         full.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
         p.setItemInHand(hand, full);
         sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BUCKET_FILL,
               SoundSource.PLAYERS, 1.0F, 0.9F);
         sl.sendParticles(ParticleTypes.SPLASH, p.getX(), p.getY() + 0.3, p.getZ(),
               14, 0.35, 0.1, 0.35, 0.1);
         return true;
      }
      // PLEIN → VIDE : la volée part, le seau redevient vide.
      float amount = 0.0F;
      CustomData cd = st.get(DataComponents.CUSTOM_DATA);
      // A full bucket without this data throws an amount of 0, which flies and lands but pours
      // nothing.
      if (cd != null) {
         amount = cd.copyTag().getFloat("Eau");
      }
      // The bucket is swapped at once, before the water leaves, so it cannot be thrown twice
      // during the wind-up.
      p.setItemInHand(hand, new ItemStack(FoxItems.BAILING_BUCKET.get()));
      cooldown(p, 14);
      // L'eau part devant le joueur, un peu sous les yeux, en arc.
      Vec3 look = p.getLookAngle();
      // These starting values are provisional: onTick recomputes them from the thrower's current
      // aim when the wind-up ends, if the thrower is alive.
      Vec3 from = p.getEyePosition().add(look.scale(0.6)).add(0.0, -0.35, 0.0);
      Vec3 vel = look.scale(0.55).add(0.0, 0.18, 0.0);
      THROWS.add(new Throw(sl, from, vel, amount, p));
      // Bruit du geste ; l'eau part après WINDUP ticks.
      sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
            SoundSource.PLAYERS, 0.35F, 0.6F);
      return true;
   }

   /** Recharge des deux seaux, vide et plein. */
   private static void cooldown(ServerPlayer p, int ticks) {
      p.getCooldowns().addCooldown(FoxItems.BAILING_BUCKET.get(), ticks);
      p.getCooldowns().addCooldown(FoxItems.BAILING_BUCKET_FULL.get(), ticks);
   }

   /** Le navire que ce joueur monte, ou au-dessus du pont duquel il se tient. */
   static ShipEntity shipOf(ServerPlayer p) {
      // Ships within 48 blocks are checked; riding a ship counts at once, otherwise the first ship
      // that overDeck accepts for this player is returned, and if several qualify the search order
      // decides.
      for (ShipEntity s : p.level().getEntitiesOfClass(
            ShipEntity.class, p.getBoundingBox().inflate(48.0))) {
         if (p.getVehicle() == s) {
            return s;
         }
         if (ShipCollisions.overDeck(s, p, s.getX(), s.getY(), s.getZ(), s.getYRot(), 8.0)) {
            return s;
         }
      }
      return null;
   }

   @SubscribeEvent
   public static void onTick(ServerTickEvent.Post e) {
      // Nothing is iterated on the many ticks when no throw is in the air.
      if (THROWS.isEmpty()) {
         return;
      }
      Iterator<Throw> it = THROWS.iterator();
      while (it.hasNext()) {
         Throw t = it.next();
         if (t.delay > 0) {
            // A throw spends WINDUP ticks in this branch, and the tick that brings the delay to
            // zero moves nothing; flight begins on the next tick.
            if (--t.delay == 0) {
               // Au départ, la volée repart du regard actuel du lanceur s'il est en vie.
               t.pos = t.by.isAlive() ? t.by.getEyePosition().add(t.by.getLookAngle().scale(0.7)).add(0.0, -0.25, 0.0) : t.pos;
               t.vel = t.by.isAlive() ? t.by.getLookAngle().scale(0.55).add(0.0, 0.18, 0.0) : t.vel;
               t.level.playSound(null, t.pos.x, t.pos.y, t.pos.z, SoundEvents.BUCKET_EMPTY,
                     SoundSource.PLAYERS, 0.9F, 0.9F);
            }
            continue;
         }
         if (step(t)) {
            it.remove();
         }
      }
   }

   /** Un tick de vol ; vrai quand la volée est terminée. */
   private static boolean step(Throw t) {
      ServerLevel sl = t.level;
      // Each tick moves by the current velocity, then gravity and drag shape the next one; for
      // example a starting vertical speed of 0.18 becomes (0.18 - 0.045) * 0.985 ≈ 0.133 on the
      // next tick.
      Vec3 next = t.pos.add(t.vel);
      t.vel = t.vel.add(0.0, -0.045, 0.0).scale(0.985);
      t.age++;
      // Filet d'eau continu tout au long du vol, qui s'évase en vieillissant.
      float spread = Math.min(0.22F, 0.06F + t.age * 0.012F);
      for (int k = 1; k <= 3; k++) {
         Vec3 q = t.pos.lerp(next, k / 3.0);
         sl.sendParticles(ParticleTypes.SPLASH, q.x, q.y, q.z, 5, spread, spread * 0.6, spread, 0.02);
         if (k == 2) {
            sl.sendParticles(ParticleTypes.FALLING_WATER, q.x, q.y, q.z, 2, spread, 0.05, spread, 0.0);
         }
      }
      // 1. Un bloc de navire au point atteint.
      for (ShipEntity s : sl.getEntitiesOfClass(
            ShipEntity.class, new AABB(next, next).inflate(40.0))) {
         // The point reached is turned into ship-local coordinates; x and z are offset by 0.5
         // before flooring to pick the ship block cell.
         Vec3 l = s.toLocal(next);
         BlockPos k = new BlockPos(Mth.floor(l.x + 0.5), Mth.floor(l.y),
               Mth.floor(l.z + 0.5));
         BlockState st = s.blocks().get(k);
         if (st == null || st.isAir()) {
            continue;
         }
         // Au premier tick, le pont sous les pieds du lanceur ne compte pas.
         if (t.age <= 1 && t.by.isAlive()
               && ShipCollisions.overDeck(s, t.by, s.getX(), s.getY(), s.getZ(), s.getYRot(), 1.0)
               && k.getY() < Mth.floor(s.toLocal(t.by.position()).y)) {
            continue;
         }
         // Hitting a ship block ends the throw, and no world block is tested after that.
         landShip(sl, s, k, next, t.amount);
         return true;
      }
      // 2. Sinon : de l'eau ou un bloc solide du monde.
      BlockPos bp = BlockPos.containing(next);
      BlockState ws = sl.getBlockState(bp);
      // Fluid is tested first, so landing in water gives the larger splash with bubbles.
      if (!ws.getFluidState().isEmpty()) {
         splash(sl, next, true);
         return true;
      }
      // A block stops the throw only if it is not air and has a collision shape, so blocks without
      // collision let the water fly through.
      if (!ws.isAir() && !ws.getCollisionShape(sl, bp).isEmpty()) {
         splash(sl, next, false);
         return true;
      }
      t.pos = next;
      return t.age > 80; // 4 s au plus : jamais d'eau qui traîne en l'air
   }

   /** L'eau retombe sur le navire : éteint un feu au bloc touché, sinon
    *  s'ajoute à l'eau de bord. */
   private static void landShip(ServerLevel sl, ShipEntity s, BlockPos k, Vec3 at, float amount) {
      ShipDamage d = s.damage();
      // Hors de l'intérieur du navire : simple éclaboussure.
      if (!d.interiorCol(k.getX(), k.getZ())) {
         splash(sl, at, false);
         return;
      }
      // Putting out a fire uses up the whole throw, so the amount is added to the ship's water
      // only when no fire was hit.
      boolean doused = d.douse(k);
      if (!doused) {
         d.pour(amount);
      }
      // Éclaboussures au point d'impact, vapeur si un feu a été éteint.
      sl.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.1, at.z, 40, 0.5, 0.05, 0.5, 0.15);
      sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.WATER.defaultBlockState()),
            at.x, at.y + 0.1, at.z, 12, 0.4, 0.05, 0.4, 0.1);
      if (doused) {
         sl.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.6, at.z, 14, 0.4, 0.2, 0.4, 0.02);
      }
      sl.playSound(null, at.x, at.y, at.z,
            doused ? SoundEvents.FIRE_EXTINGUISH : SoundEvents.PLAYER_SPLASH,
            SoundSource.BLOCKS, 0.8F, 1.1F);
   }

   /**
    * water selects a landing in fluid: more splash particles, bubbles and a louder sound than on a
    * solid block.
    */
   private static void splash(ServerLevel sl, Vec3 at, boolean water) {
      sl.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.2, at.z,
            water ? 50 : 25, 0.45, 0.1, 0.45, 0.2);
      if (water) {
         sl.sendParticles(ParticleTypes.BUBBLE, at.x, at.y - 0.3, at.z, 12, 0.3, 0.2, 0.3, 0.05);
      }
      sl.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_SPLASH,
            SoundSource.BLOCKS, water ? 0.9F : 0.5F, 1.0F + sl.random.nextFloat() * 0.2F);
   }
}
