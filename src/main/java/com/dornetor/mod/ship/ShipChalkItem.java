/*
 * Handles chalk used on a block, on the server only. It first looks for a nearby dock whose plan
 * covers the clicked block in local coordinates and toggles a mark on that dock, after checking
 * ownership. If no dock claims the block, operators and creative players toggle a world mark
 * through ShipWorldMarks instead.
 */
package com.dornetor.mod.ship;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Craie :
 *  - sur un navire amarré à un poste : marque/efface une zone de brèche ;
 *  - sinon (op ou créatif uniquement) : marque/efface un bloc du navire en construction. */
public class ShipChalkItem extends Item {
    public ShipChalkItem(Properties p) { super(p); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client only SUCCESS is returned; all marking happens on the server.
        if (!(ctx.getLevel() instanceof ServerLevel sl) || !(ctx.getPlayer() instanceof ServerPlayer p))
            return InteractionResult.SUCCESS;
        BlockPos pos = ctx.getClickedPos();

        // navire amarré ?
        for (var be : docksAround(sl, pos)) {
            // Docks without a plan, or whose hasShip() is true, are skipped.
            if (be.plan() == null || be.hasShip()) continue;
            var plan = ShipPlans.get(be.plan());
            if (plan == null) continue;
            var fr = be.frame(plan);
            // Converts the clicked world position into the plan's local frame so it can be looked
            // up in the plan map, cannons included.
            BlockPos local = ShipPlans.toLocal(fr.dock(), fr.facing(), pos);
            if (!plan.withCannons(true).containsKey(local)) continue; // hors coque
            // Only the owner or a player with permission level 2 may mark; anyone else gets a
            // message and FAIL.
            if (!be.ownedBy(p.getUUID()) && !p.hasPermissions(2)) {
                p.displayClientMessage(Component.literal("§cCe navire appartient à " + be.owner()), true);
                return InteractionResult.FAIL;
            }
            boolean on = be.toggleMark(local);
            sl.playSound(null, pos, SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.8f, on ? 1.3f : 0.8f);
            p.displayClientMessage(Component.literal(on
                    ? "§6Zone de brèche marquée §7(" + be.marks().size() + " sur ce navire)"
                    : "§7Marque effacée §8(" + be.marks().size() + " sur ce navire)"), true);
            return InteractionResult.CONSUME;
        }

        // navire en construction ? (op ou créatif uniquement)
        if (!p.hasPermissions(2) && !p.isCreative()) {
            p.displayClientMessage(Component.literal("§7La craie marque les blocs d'un navire amarré à un poste"), true);
            return InteractionResult.FAIL;
        }
        boolean on = ShipWorldMarks.toggle(sl, pos);
        sl.playSound(null, pos, SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.8f, on ? 1.3f : 0.8f);
        int n = ShipWorldMarks.near(sl, pos, 40);
        p.displayClientMessage(Component.literal(on
                ? "§6Zone de brèche marquée §7(navire en construction, " + n + " autour)"
                : "§7Marque effacée §8(" + n + " autour)"), true);
        return InteractionResult.CONSUME;
    }

    static List<ShipDockBlockEntity> docksAround(ServerLevel sl, BlockPos pos) {
        List<ShipDockBlockEntity> l = new ArrayList<>();
        // Shifting by 4 gives chunk coordinates: x = 35 lies in chunk 2, so chunks -1 to 5 are
        // scanned on that axis, a 7 by 7 area.
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            // Unloaded chunks are skipped rather than loaded.
            if (!sl.hasChunk(cx + dx, cz + dz)) continue;
            var c = sl.getChunk(cx + dx, cz + dz);
            for (var be : c.getBlockEntities().values())
                if (be instanceof ShipDockBlockEntity d) l.add(d);
        }
        l.sort(Comparator.comparingDouble(d -> d.getBlockPos().distSqr(pos)));
        return l;
    }
}
