/*
 * Holds three engineer tools and the fall handler that serves one of them. UpgradeKit raises a
 * machine block's tier by exactly one step on the server. Scope repeats the spyglass use cycle.
 * Grapple casts a ray from the player's eyes and launches them toward the block it hits. Grapple
 * and onFall share state through a game-time deadline stored in the player's persistent data: the
 * shot writes it, and any fall event before that tick is cancelled.
 */
package com.dornetor.mod.engineer;

import com.dornetor.mod.mining.MachineBlock;
import com.dornetor.mod.mining.MachineBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Ingénieur : kits de montée en tier, lunette et grappin.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class EngineerItems {
    /**
     * Only a holder for the nested items and the static event handler, so it is never
     * instantiated.
     */
    private EngineerItems() {}

    /** Kit de montée de tier : fait passer une machine du tier (tier - 1) au tier du kit. */
    public static class UpgradeKit extends Item {
        /**
         * The tier this kit grants; the kit only applies to a machine that is currently at tier -
         * 1.
         */
        public final int tier;

        public UpgradeKit(int tier, Properties p) {
            super(p);
            this.tier = tier;
        }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
            Level level = ctx.getLevel();
            BlockPos pos = ctx.getClickedPos();
            BlockState st = level.getBlockState(pos);
            // Blocks that are not machines return PASS on both sides, so normal use of the clicked
            // block can go on.
            if (!(st.getBlock() instanceof MachineBlock)) return InteractionResult.PASS;
            Player p = ctx.getPlayer();
            // The client only reports success so the hand swings; every check and change below
            // runs on the server.
            if (level.isClientSide) return InteractionResult.SUCCESS;
            MachineBlockEntity be = MachineBlock.main(level, st, pos);
            // If MachineBlock.main returns no entity, there is nothing to upgrade, and FAIL ends
            // the use without consuming the kit.
            if (be == null) return InteractionResult.FAIL;
            int cur = be.tier();
            String msg;
            // There are three outcomes: the machine is already at or above the kit's tier, it is
            // more than one tier below, or it is exactly one step below. Example: a T3 kit on a T1
            // machine reaches the middle branch and asks for the T2 kit, while on a T2 machine it
            // upgrades.
            if (cur >= tier) {
                msg = "Cette machine est déjà au tier " + cur;
            } else if (cur != tier - 1) {
                msg = "Il faut d'abord le kit T" + (cur + 1);
            } else {
                MachineBlock.setTier(level, pos, tier);
                // A null player, or one without creative instant build, uses up one kit; creative
                // players keep theirs.
                if (p == null || !p.getAbilities().instabuild) stack.shrink(1);
                // Passing a null player sends the sound to every nearby player, the user included.
                level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.7f, 1.3f);
                // The ServerLevel cast just after this is valid because the client side has
                // already returned.
                level.playSound(null, pos, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 0.9f, 1.0f);
                ((ServerLevel) level).sendParticles(ParticleTypes.WAX_ON, pos.getX() + 0.5,
                        pos.getY() + 1.2, pos.getZ() + 0.5, 20, 0.6, 0.4, 0.6, 0.1);
                msg = be.machine().label + " passée au tier " + tier;
            }
            // The message goes to the action bar (overlay flag true) rather than to chat, for all
            // three outcomes.
            if (p != null) p.displayClientMessage(Component.literal(msg), true);
            // CONSUME is returned even when the upgrade was refused, so the click never falls
            // through to the block.
            return InteractionResult.CONSUME;
        }

        @Override
        public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
            // The source tier is derived from the field, so a tier 2 kit names T1 as its input.
            tip.add(Component.literal("Clic droit sur une machine T" + (tier - 1) + " : elle passe au tier " + tier)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Lunette : s'utilise comme une longue-vue. */
    public static class Scope extends Item {
        public Scope(Properties p) { super(p); }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player p, InteractionHand hand) {
            p.playSound(SoundEvents.SPYGLASS_USE, 1f, 1f);
            // The sound plays on both sides before the use begins; consume marks the use as
            // handled without a hand swing.
            p.startUsingItem(hand);
            return InteractionResultHolder.consume(p.getItemInHand(hand));
        }

        @Override
        public UseAnim getUseAnimation(ItemStack s) { return UseAnim.SPYGLASS; }

        @Override
        public int getUseDuration(ItemStack s, LivingEntity e) { return 1200; }

        @Override
        public void releaseUsing(ItemStack s, Level level, LivingEntity e, int left) {
            // Runs when the player lets go of the use before the duration runs out.
            e.playSound(SoundEvents.SPYGLASS_STOP_USING, 1f, 1f);
        }

        @Override
        public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
            tip.add(Component.literal("Clic droit maintenu : regarder au loin").withStyle(ChatFormatting.GRAY));
        }
    }

    /** Grappin : bloc regardé à portée → propulsion vers lui, sans dégâts de chute. */
    public static class Grapple extends Item {
        /**
         * Ray length in blocks from the eye; the tooltip prints it truncated to an int.
         */
        public static final double RANGE = 28.0;
        /**
         * Cooldown in ticks: 30 ticks at 20 ticks per second gives the 1.5 s in the note.
         */
        public static final int COOLDOWN = 30; // 1,5s

        public Grapple(Properties p) { super(p); }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player p, InteractionHand hand) {
            ItemStack stack = p.getItemInHand(hand);
            Vec3 eye = p.getEyePosition();
            Vec3 end = eye.add(p.getLookAngle().scale(RANGE));
            // COLLIDER stops only on blocks with a collision shape, and Fluid.NONE lets the ray
            // pass through liquids, so only solid surfaces can be grabbed.
            BlockHitResult hit = level.clip(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // The ray is cast on both sides and a miss fails on both; the message is sent from the
            // server alone so it appears only once.
            if (hit.getType() == HitResult.Type.MISS) {
                if (!level.isClientSide)
                    p.displayClientMessage(Component.literal("Trop loin : rien où s'accrocher"), true);
                return InteractionResultHolder.fail(stack);
            }
            if (!level.isClientSide) {
                // The pull direction runs from the feet, not the eye, to the hit point.
                Vec3 to = hit.getLocation().subtract(p.position());
                double d = to.length();
                // Vitesse boostée (min ~0,6 proche → 2.2 cap) + arc vertical marqué pour décoller.
                Vec3 v = to.normalize().scale(Math.min(2.2, 0.6 + d * 0.11)).add(0, 0.28, 0);
                p.setDeltaMovement(v);
                // Flags the new velocity to be sent to the client, which would otherwise not see
                // the launch.
                p.hurtMarked = true;
                // Clears any fall distance already built up, so a shot taken mid-fall starts
                // counting from zero.
                p.fallDistance = 0f;
                // Pas de chute en arrivant : marqueur lu par onFall ci-dessous.
                p.getPersistentData().putLong("dornetor_grapple_safe", level.getGameTime() + 60L);
                p.getCooldowns().addCooldown(this, COOLDOWN);
                // Costs one point of durability on the item in the hand that was used.
                stack.hurtAndBreak(1, p, LivingEntity.getSlotForHand(hand));
                level.playSound(null, p.blockPosition(), SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 0.9f, 1.4f);
                level.playSound(null, BlockPos.containing(hit.getLocation()), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1f, 0.8f);
                ServerLevel sl = (ServerLevel) level;
                // Places 15 crit particles at 1/16 to 15/16 of the eye-to-hit segment, leaving out
                // both ends.
                for (int i = 1; i < 16; i++) {
                    Vec3 q = eye.add(hit.getLocation().subtract(eye).scale(i / 16.0));
                    sl.sendParticles(ParticleTypes.CRIT, q.x, q.y, q.z, 1, 0, 0, 0, 0);
                }
            }
            // Returns SUCCESS on the client, which swings the hand, and CONSUME on the server.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        @Override
        public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
            tip.add(Component.literal("Clic droit vers un bloc (" + (int) RANGE + " blocs) : on y est tiré")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Annule la chute juste après un tir de grappin. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent e) {
        // A missing key reads as 0, which never exceeds the game time, so players who never fired
        // are untouched. Within the 3 s window, cancelling the event removes the landing's fall
        // handling.
        if (e.getEntity() instanceof Player p
                && p.getPersistentData().getLong("dornetor_grapple_safe") > p.level().getGameTime()) {
            e.setCanceled(true);
        }
    }
}
