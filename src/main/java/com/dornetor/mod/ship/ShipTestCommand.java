/*
 * Registers the operator-only /navire command tree and carries out its test actions. These are:
 * spawning a ship from a named plan on water below the player, repairing or removing the nearest
 * ship, adding water to a hold, raising a skeleton ship through PirateEvent, and exporting breach
 * zones to JSON files under the config directory. Every branch resolves the calling player first,
 * so a call without a player fails in getPlayerOrException before the world is touched. Ships are
 * found by squared distance inside a box inflated around the player. Repair and removal share
 * nearest, which has a 64-block limit, while the water branch scans its own 80-block box. Each
 * handler returns 1 on success and 0 on failure as the command result.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxEntities;
import com.google.gson.JsonArray;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /navire essai <plan>} — fait surgir un navire d'essai sur l'eau sous toi. */
@EventBusSubscriber(modid = "foxdeathmod")
public final class ShipTestCommand {

    private ShipTestCommand() {
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // The permission-level-2 requirement sits on the root literal, so every branch below
        // inherits it. The plan argument only suggests ShipPlans.ALL keys and still accepts any
        // single word; spawn rejects unknown ones.
        e.getDispatcher().register(Commands.literal("navire")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("essai")
                        .then(Commands.argument("plan", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ShipPlans.ALL.keySet(), b))
                                .executes(c -> spawn(c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "plan")))))
                .then(Commands.literal("reparer").executes(c -> {
                    ShipEntity s = nearest(c.getSource().getPlayerOrException());
                    // With no ship within 64 blocks this branch returns 0 without sending any
                    // failure message.
                    if (s == null) return 0;
                    s.damage().reset();
                    // The sync comes after reset, so the state it sends is the cleared damage.
                    s.damage().sync();
                    c.getSource().sendSuccess(() -> Component.literal("Navire remis à neuf"), false);
                    return 1;
                }))
                .then(Commands.literal("marques")       // relève les zones de brèche
                        .executes(c -> exportMarks(c.getSource().getPlayerOrException())))
                .then(Commands.literal("pirate")      // fait surgir un navire squelette (essais)
                        .executes(c -> pirate(c.getSource().getPlayerOrException())))
                .then(Commands.literal("eau")         // ajoute de l'eau dans la cale du navire le plus proche
                        .then(Commands.argument("pourcent", IntegerArgumentType.integer(1, 100))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    ShipEntity best = null;
                                    // The inflated box reaches past 80 blocks at its corners, so
                                    // the nearest ship here can lie slightly beyond the distance
                                    // named in the failure message.
                                    for (ShipEntity s : p.level().getEntitiesOfClass(ShipEntity.class,
                                            p.getBoundingBox().inflate(80))) {
                                        if (best == null || s.distanceToSqr(p) < best.distanceToSqr(p)) best = s;
                                    }
                                    if (best == null) {
                                        c.getSource().sendFailure(Component.literal("Aucun navire à moins de 80 blocs"));
                                        return 0;
                                    }
                                    // The whole percent 1–100 becomes a fraction from 0.01 to 1.0.
                                    // For example, 25 becomes 0.25f. Dividing by 100f keeps the
                                    // result in floating point, where integer division would give
                                    // 0 for every value below 100.
                                    best.damage().addWaterFraction(IntegerArgumentType.getInteger(c, "pourcent") / 100f);
                                    c.getSource().sendSuccess(() -> Component.literal("Eau ajoutée dans la cale"), false);
                                    return 1;
                                })))
                .then(Commands.literal("retirer").executes(c -> {
                    ShipEntity s = nearest(c.getSource().getPlayerOrException());
                    // The same failure message covers both cases: no ship within 64 blocks, and a
                    // nearest ship that is tied to a dock.
                    if (s == null || s.dock != null) {    // on ne supprime jamais un navire amarré d'un coup de commande
                        c.getSource().sendFailure(Component.literal("Pas de navire d'essai (sans poste) à moins de 64 blocs"));
                        return 0;
                    }
                    // Riders are ejected before the ship is discarded, so they are dismounted
                    // rather than left on a removed entity.
                    s.ejectPassengers();
                    s.discard();
                    c.getSource().sendSuccess(() -> Component.literal("Navire d'essai retiré"), false);
                    return 1;
                })));
    }

    /** Relève les zones de brèche — celles du monde et celles à la craie d'un poste —
     *  dans config/dornetor/ship_marks. */
    private static int exportMarks(ServerPlayer p) {
        // les zones du monde, peu importe le poste
        Set<BlockPos> world = ShipWorldMarks.all(p.serverLevel());
        // The world zones are written only when there are some, and each export overwrites
        // monde.json. A write error is reported but does not stop the dock export below.
        if (!world.isEmpty()) {
            JsonArray arr = new JsonArray();
            // Each position becomes a three-number array. For example, BlockPos(10, 64, -3)
            // becomes [10,64,-3].
            for (BlockPos m : world) {
                JsonArray a = new JsonArray();
                a.add(m.getX());
                a.add(m.getY());
                a.add(m.getZ());
                arr.add(a);
            }
            try {
                Path dir = FMLPaths.CONFIGDIR.get()
                        .resolve("dornetor").resolve("ship_marks");
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("monde.json"), arr.toString());
                p.sendSystemMessage(Component.literal("§6" + world.size()
                        + " zones de brèche des navires en construction relevées §7(ship_marks/monde.json)"));
            } catch (Exception ex) {
                p.sendSystemMessage(Component.literal("§cÉcriture impossible : " + ex.getMessage()));
            }
        }
        // les marques à la craie du premier poste avec un plan à moins de 48 blocs
        for (ShipDockBlockEntity be : ShipChalkItem.docksAround(p.serverLevel(), p.blockPosition())) {
            // Docks without a plan, or farther than 48 blocks (2304 squared), are skipped. Only
            // the first dock that qualifies is exported, because the loop returns after it.
            if (be.plan() == null || be.getBlockPos().distSqr(p.blockPosition()) > 48 * 48) continue;
            JsonArray arr = new JsonArray();
            for (BlockPos m : be.marks()) {
                JsonArray a = new JsonArray();
                a.add(m.getX());
                a.add(m.getY());
                a.add(m.getZ());
                arr.add(a);
            }
            try {
                Path dir = FMLPaths.CONFIGDIR.get()
                        .resolve("dornetor").resolve("ship_marks");
                Files.createDirectories(dir);
                // The file is named after the plan id. For example, plan sloop_2 writes
                // sloop_2.json and replaces any earlier export for that plan.
                Files.writeString(dir.resolve(be.plan() + ".json"), arr.toString());
            } catch (Exception ex) {
                p.sendSystemMessage(Component.literal("§cÉcriture impossible : " + ex.getMessage()));
                return 0;
            }
            p.sendSystemMessage(Component.literal("§6" + be.marks().size()
                    + " zones de brèche relevées pour le plan « " + be.plan()
                    + " » §7(config/dornetor/ship_marks)"));
            return 1;
        }
        // When world zones existed but no dock qualified, the command still counts as a success
        // and skips the no-dock message. That message is sent only when both sources are empty.
        if (!world.isEmpty()) return 1;
        p.sendSystemMessage(Component.literal("§cAucun poste d'amarrage avec un plan à moins de 48 blocs"));
        return 0;
    }

    private static ShipEntity nearest(ServerPlayer p) {
        ShipEntity best = null;
        // The best distance starts at 4096 (64 squared), so ships in the box corners beyond 64
        // blocks are never chosen.
        double bd = 64 * 64;
        for (ShipEntity s : p.level().getEntitiesOfClass(ShipEntity.class, p.getBoundingBox().inflate(64))) {
            if (p.distanceToSqr(s) < bd) {
                bd = p.distanceToSqr(s);
                best = s;
            }
        }
        return best;
    }

    private static int pirate(ServerPlayer p) {
        // PirateEvent decides both the placement and whether there is enough deep water; a false
        // result only triggers the explanatory message.
        if (PirateEvent.emerge(p.serverLevel(), p.position(), p.getYRot())) {
            p.sendSystemMessage(Component.literal("§6Un navire squelette surgit… §7— /navire retirer pour l'enlever"));
            return 1;
        }
        p.sendSystemMessage(Component.literal("§cPas assez d'eau profonde autour de toi "
                + "(il faut 12 blocs de fond, à ~48 blocs)"));
        return 0;
    }

    private static int spawn(ServerPlayer p, String id) {
        ShipPlans.Plan plan = ShipPlans.get(id);
        if (plan == null) {
            p.sendSystemMessage(Component.literal("§cPlan inconnu : " + id));
            return 0;
        }
        ServerLevel level = p.serverLevel();
        BlockPos at = p.blockPosition();
        int y = at.getY();
        while (y > level.getMinBuildHeight() && level.getFluidState(new BlockPos(at.getX(), y, at.getZ())).isEmpty()) y--;
        // The loop can stop at the minimum height without finding fluid, so the final block is
        // checked again before spawning.
        if (level.getFluidState(new BlockPos(at.getX(), y, at.getZ())).isEmpty()) {
            p.sendSystemMessage(Component.literal("§cPas d'eau sous toi"));
            return 0;
        }
        Map<BlockPos, BlockState> local = new LinkedHashMap<>();
        // Plan positions are shifted so the pivot becomes the origin. For example, block (5,2,3)
        // with pivot (2,0,1) becomes (3,2,2). LinkedHashMap keeps the plan's block order.
        for (Map.Entry<BlockPos, BlockState> en : plan.blocks().entrySet()) local.put(en.getKey().subtract(plan.pivot()), en.getValue());
        ShipEntity ship = new ShipEntity(FoxEntities.SHIP.get(), level);
        ship.setStructure(local);
        ship.planId = plan.id();
        ship.owner = p.getUUID();
        // Style slot 0 is the sail, slot 1 is the flag, and slot 2 raises the flag only when it is
        // the string "true". Null slots leave the ship's defaults.
        String[] style = ShipPlans.STYLE.get(plan.id());
        if (style != null) {
            if (style[0] != null) ship.setSail(style[0]);
            if (style[1] != null) ship.setFlag(style[1]);
            if ("true".equals(style[2])) ship.setFlagUp(true);
        }
        // orienté comme le joueur, arrondi au quart de tour
        ship.moveTo(at.getX() + 0.5, y, at.getZ() + 0.5, Math.round(p.getYRot() / 90f) * 90f, 0f);
        // The entity is added only after structure, plan, owner and style are set, so it enters
        // the world already complete.
        level.addFreshEntity(ship);
        p.sendSystemMessage(Component.literal("§6Navire d'essai « " + plan.name()
                + " » à l'eau §7— /navire reparer, /navire retirer"));
        return 1;
    }
}
