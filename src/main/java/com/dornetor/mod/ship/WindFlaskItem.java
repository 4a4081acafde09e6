/*
 * Implements an item that, when used aboard a player ship, calls ship.gust for DURATION ticks. On
 * success it also plays sounds, blows clouds from the stern, starts a cooldown and, outside
 * creative mode, turns into an empty glass bottle. use checks the cooldown on both sides and stops
 * early on the client. The server then finds the ship with shipAboard and asks refuse for a reason
 * to block the gust. shipAboard accepts a player riding the ship or standing on its hull blocks.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.entity.KrakenEvent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Fiole de vent : utilisable seulement à bord d'un navire. Déboucher la
 * fiole libère un coup de vent de 8 s qui gonfle les voiles, puis la fiole
 * vide revient dans l'inventaire.
 */
public class WindFlaskItem extends Item {

    /**
     * 160 ticks at 20 ticks per second gives the 8 s shown in the tooltip and the chat message.
     */
    public static final int DURATION = 160;   // ticks de vent (8 s)
    /**
     * Within this class, SPEED is used only by the tooltip, where (1.6 - 1) * 100 displays as 60
     * %.
     */
    public static final float SPEED = 1.6F;
    /**
     * 2400 ticks. The tooltip divides by 1200, the number of ticks in one minute, and shows 2 min.
     */
    public static final int COOLDOWN = 40 * 60; // 2min, en ticks
    public WindFlaskItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The cooldown is checked before the client short-circuit, so both sides reject use during
        // the cooldown.
        if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
        // The client only reports success. The ship lookup, effects and cooldown all run on the
        // server.
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        // The cast relies on being server-side, where players are ServerPlayer.
        ServerPlayer sp = (ServerPlayer) player;
        ShipEntity ship = shipAboard(sp);
        // refuse handles a null ship, so a player who is not aboard gets a message rather than an
        // exception.
        String no = refuse(ship);
        if (no != null) {
            sp.displayClientMessage(Component.literal("§7" + no), true);
            return InteractionResultHolder.fail(stack);
        }

        ship.gust(DURATION);
        ServerLevel sl = sp.serverLevel();
        // The burst sound plays three blocks above the ship's origin, and the bottle sound plays
        // at the player.
        sl.playSound(null, ship.getX(), ship.getY() + 3, ship.getZ(),
                net.minecraft.sounds.SoundEvents.WIND_CHARGE_BURST,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.8f);
        sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                net.minecraft.sounds.SoundEvents.BOTTLE_EMPTY,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
        // Le vent s'engouffre par l'arrière : des nuages filent vers l'avant.
        float r = (float) Math.toRadians(ship.getYRot());
        for (int i = 0; i < 24; i++) {
            // Clouds start at a local z of -0.6 × radius, spread 6 blocks across and between 2 and
            // 8 blocks up.
            var p = ship.toWorld((sl.random.nextDouble() - 0.5) * 6, 2 + sl.random.nextDouble() * 6,
                    -ship.radius() * 0.6);
            // With a count of 0, vanilla sendParticles treats the offset as one direction scaled
            // by the speed argument, here 0.6.
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    p.x, p.y, p.z, 0, -Math.sin(r), 0.05, Math.cos(r), 0.6);
        }
        // The cooldown is applied only after the gust has started; refused uses cost nothing.
        sp.getCooldowns().addCooldown(this, COOLDOWN);
        sp.displayClientMessage(Component.literal("§bUn coup de vent gonfle les voiles ! (8 s)"), true);

        // In creative mode the flask stays in hand unchanged.
        if (sp.getAbilities().instabuild) return InteractionResultHolder.success(stack);
        // Outside creative mode, the used flask is exchanged for an empty glass bottle through
        // ItemUtils.createFilledResult.
        return InteractionResultHolder.success(
                ItemUtils.createFilledResult(stack, sp, new ItemStack(Items.GLASS_BOTTLE)));
    }

    /** null si le vent peut souffler ; sinon la raison du refus. */
    private static String refuse(ShipEntity ship) {
        // Pirate ships get the same message as having no ship at all.
        if (ship == null || PirateCrew.isPirate(ship)) return "La fiole de vent ne sert qu'à bord d'un navire";
        if (ship.damage().sinking()) return "Le navire sombre : le vent n'y peut plus rien";
        if (ship.dockHold()) return "Le navire est en cale sèche";
        if (ship.anchored()) return "L'ancre est jetée : lève-la d'abord";
        var plan = ShipPlans.get(ship.planId);
        // The furled-sail check applies only to ships with sails whose plan is missing or has no
        // motor. A deploy value below 0.02 counts as furled.
        if (ship.sails && (plan == null || !plan.motor())
                && ship.deploy() < 0.02f) return "La voile est repliée : hisse-la d'abord";
        if (KrakenEvent.held(ship)) return "Le kraken retient le navire !";
        // A second gust is refused while one is already active, so gusts never stack.
        if (ship.windActive()) return "Le vent souffle déjà dans les voiles";
        return null;
    }

    /** Le navire du joueur : assis dedans OU debout sur le pont. */
    static ShipEntity shipAboard(Player p) {
        // Riding the ship takes priority over the hull search below.
        if (p.getVehicle() instanceof ShipEntity s) return s;
        // Searches ships within a box grown by 48 blocks around the player, then applies a tighter
        // distance check to each one.
        for (ShipEntity s : p.level().getEntitiesOfClass(ShipEntity.class,
                p.getBoundingBox().inflate(48))) {
            // Skips ships farther than radius + 3 blocks, comparing squared distances.
            if (p.distanceToSqr(s) > (s.radius() + 3) * (s.radius() + 3)) continue;
            Vec3 l = s.toLocal(p.position());
            // Only local heights from -0.5 to 26 are tested against the hull.
            if (l.y < -0.5 || l.y > 26) continue;
            // x and z are rounded to the nearest block and y is floored. For l = (2.4, 1.7, -0.6),
            // this gives bx=2, bz=-1 and by=1, and the loop then checks y=1, 0, -1 and -2 in the
            // ship's block map.
            int bx = net.minecraft.util.Mth.floor(l.x + 0.5);
            int bz = net.minecraft.util.Mth.floor(l.z + 0.5);
            int by = net.minecraft.util.Mth.floor(l.y);
            for (int y = by; y >= by - 3; y--)
                if (s.blocks().containsKey(new net.minecraft.core.BlockPos(bx, y, bz))) return s;
        }
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                List<Component> tip, TooltipFlag flag) {
        // The values are derived from the constants: 60 % from SPEED, 8 s from DURATION / 20, and
        // 2 min from COOLDOWN / 1200.
        tip.add(Component.literal("Coup de vent : navire " + Math.round((SPEED - 1) * 100)
                + " % plus rapide pendant " + DURATION / 20 + " s")
                .withStyle(ChatFormatting.GOLD));
        tip.add(Component.literal("À bord d'un navire, voile hissée · recharge "
                + COOLDOWN / 1200 + " min").withStyle(ChatFormatting.GRAY));
        tip.add(Component.literal("Clic droit pour la déboucher").withStyle(ChatFormatting.DARK_GRAY));
    }

}
