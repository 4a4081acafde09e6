/*
 * Turns a right-click with the staff into a spell cast by one of the player's own Drakonins. On
 * the server, use picks the ridden Drakonin if the player owns it, otherwise the nearest living
 * owned one within RANGE. It then asks that Drakonin to cast toward the entity chosen by aimed,
 * which may be null. If no Drakonin is found or the cast is refused, an action-bar message is
 * shown and the staff gets no cooldown. A successful cast puts the staff itself on an eight-second
 * cooldown; giveIfMissing hands the staff out once.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.FoxItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Le Bâton du drakomage : ordonne au Drakonin du joueur de lancer son sort,
 * vers l'ennemi visé s'il y en a un.
 */
public class DrakoninStaffItem extends Item {

    /** Rayon de recherche du Drakonin le plus proche. */
    private static final double RANGE = 24.0;

    public DrakoninStaffItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; choosing the Drakonin and casting happen on the server
        // side.
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        // Ton Drakonin : celui que tu chevauches, sinon le plus proche (rayon
        // de 24 blocs).
        DrakoninEntity d = player.getVehicle() instanceof DrakoninEntity own && own.isOwnedBy(player)
                ? own : nearest(player);
        // No owned mount and no owned, living Drakonin within the search box and radius, so there
        // is nothing to command.
        if (d == null) {
            player.displayClientMessage(Component.literal(
                            "Aucun de tes Drakonins n'est assez près.")
                    .withStyle(s -> s.withColor(0xC8C8C8)), true);
            return InteractionResultHolder.fail(stack);
        }
        // Sort lancé vers la cible visée (null si aucune).
        if (!d.castSpell(player, aimed(player))) {
            // spellCooldown is divided as ticks into whole seconds, rounded up: 21 gives (21 + 19)
            // / 20 = 2 s, while 20 gives 1 s.
            player.displayClientMessage(Component.literal("Ton Drakonin reprend son souffle… ("
                            + ((d.spellCooldown() + 19) / 20) + " s)")
                    .withStyle(s -> s.withColor(0xC8C8C8)), true);
            return InteractionResultHolder.fail(stack);
        }
        // 8 * 20 ticks matches the 8 s in the tooltip. It is applied only after a successful cast,
        // so failed attempts leave the staff ready.
        player.getCooldowns().addCooldown(this, 8 * 20);
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Assistance de visée : l'ennemi vivant dans le cône le plus serré autour
     * du regard (et en vue directe), dans un rayon de 40 blocs.
     */
    private static LivingEntity aimed(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        final double range = 40.0;
        // Only directions within 8° of the look vector pass, since the cosine falls as the angle
        // grows. bestDot starts at this bound, so the first accepted entity must already be inside
        // the cone.
        final double minDot = Math.cos(Math.toRadians(8.0)); // cône de 8°
        LivingEntity best = null;
        double bestDot = minDot;
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range),
                x -> DrakoninSpellEntity.isEnemy(x, player))) {
            // Aims at the middle of the target's bounding box, measured from the eye, rather than
            // at its feet.
            Vec3 to = e.position().add(0, e.getBbHeight() / 2.0, 0).subtract(eye);
            double d = to.length();
            // The search box is a cube, so its corners beyond 40 blocks are dropped here. A
            // near-zero distance is skipped because normalising it would divide by almost nothing.
            if (d > range || d < 1.0e-3) continue;
            double dot = to.scale(1.0 / d).dot(look);
            // Keeps the entity closest to the line of sight (largest dot), not the nearest one.
            // The line-of-sight check runs only for candidates that would improve the result.
            if (dot > bestDot && player.hasLineOfSight(e)) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    /** Ton Drakonin le plus proche dans un rayon de 24 blocs. */
    private static DrakoninEntity nearest(Player player) {
        DrakoninEntity best = null;
        // Starting at the squared radius trims the cube-shaped box to a sphere and avoids a square
        // root per candidate. On equal distances the first one found is kept.
        double bd = RANGE * RANGE;
        for (DrakoninEntity d : player.level().getEntitiesOfClass(DrakoninEntity.class,
                player.getBoundingBox().inflate(RANGE),
                x -> x.isAlive() && x.isOwnedBy(player))) {
            double dd = d.distanceToSqr(player);
            if (dd < bd) {
                bd = dd;
                best = d;
            }
        }
        return best;
    }

    /** Donne le bâton au joueur s'il ne l'a pas déjà. */
    public static void giveIfMissing(Player player) {
        // Any stack of the staff counts, so a player who already has one gets nothing and no
        // message.
        if (player.getInventory().contains(new ItemStack(FoxItems.DRAKONIN_STAFF.get()))) return;
        ItemStack staff = new ItemStack(FoxItems.DRAKONIN_STAFF.get());
        // With a full inventory the staff is dropped as an item instead of being lost.
        if (!player.getInventory().add(staff)) {
            player.drop(staff, false);
        }
        player.displayClientMessage(Component.literal(
                        "Tu reçois le Bâton du drakomage : clic droit pour que ton Drakonin lance son sort.")
                .withStyle(s -> s.withColor(0xF5BF7A)), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // These lines are fixed text, so they must be edited by hand if the cooldown or the choice
        // rule in use changes.
        tooltip.add(Component.literal("Clic droit : ton Drakonin lance son sort")
                .withStyle(s -> s.withColor(0xC8C8C8)));
        tooltip.add(Component.literal("Celui que tu montes, sinon le plus proche")
                .withStyle(s -> s.withColor(0x8A8A8A)));
        tooltip.add(Component.literal("Rechargement : 8 s")
                .withStyle(s -> s.withColor(0x8A8A8A)));
    }
}
