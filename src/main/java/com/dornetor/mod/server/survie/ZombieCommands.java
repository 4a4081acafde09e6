/*
 * Registers the operator-only /zombie command tree for testing LevelZombieEntity scaling. Bare
 * /zombie spawns one level 1 zombie. /zombie <level> [count] [elite] goes through spawn to
 * spawnLevel, which rings the zombies around the source and calls applyLevel on each. "tuer"
 * discards those within 64 blocks. "info" prints MobScaling figures without spawning anything.
 * "reglage" overwrites MobScaling's static multipliers, which later zombies use. Every health
 * figure shown is half the health value.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.LevelZombieEntity;
import com.dornetor.mod.entity.MobScaling;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * <b>/zombie</b> — invoquer un zombie d'un niveau précis (pour voir ce que
 * vaut le scaling sans grinder) :
 * <pre>
 *   /zombie &lt;niveau&gt; [nombre] [elite]   ex: /zombie 35 5 elite
 *   /zombie tuer                        retire les zombies Elvania autour
 * </pre>
 * Permission 2 (opérateurs) : c'est une commande de test.
 */
public final class ZombieCommands {

    private ZombieCommands() {}

    public static void register(RegisterCommandsEvent e) {
        // Level is limited to 1..50 and count to 1..20. "elite" is reachable only after a count,
        // so a single elite needs "/zombie <level> 1 elite".
        e.getDispatcher().register(Commands.literal("zombie")
                .requires(s -> s.hasPermission(2))
                .executes(c -> spawnLevel(c, 1, 1, false))
                .then(Commands.literal("tuer").executes(ZombieCommands::killAll))
                .then(Commands.literal("info")
                        .then(Commands.argument("niveau", IntegerArgumentType.integer(1, 50))
                                .executes(c -> {
                                    int l = IntegerArgumentType.getInteger(c, "niveau");
                                    // Shows the level's tier, then health and damage for a normal
                                    // zombie and for an elite, side by side.
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "Niv. " + l + " (T" + MobScaling.tier(l) + ") : "
                                            + fmt(MobScaling.health(l, false) * 0.5) + " PV, "
                                            + fmt(MobScaling.damage(l, false)) + " dégâts"
                                            + " — élite " + fmt(MobScaling.health(l, true) * 0.5) + " PV, "
                                            + fmt(MobScaling.damage(l, true)) + " dégâts"), false);
                                    return 1;
                                })))
                .then(Commands.literal("reglage")
                        .then(Commands.argument("quoi", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"vie", "degats"}, b))
                                .then(Commands.argument("multiplicateur", DoubleArgumentType.doubleArg(0.05, 20))
                                        .executes(c -> {
                                            double m = DoubleArgumentType.getDouble(c, "multiplicateur");
                                            // Only the exact word "vie" changes health. Any other
                                            // word, suggested or not, changes damageMult.
                                            boolean life = "vie".equals(StringArgumentType.getString(c, "quoi"));
                                            // These are static fields, so the value stays in
                                            // memory only and applies to every zombie scaled
                                            // afterwards.
                                            if (life) MobScaling.healthMult = m;
                                            else MobScaling.damageMult = m;
                                            c.getSource().sendSuccess(() -> Component.literal(
                                                    (life ? "Vie" : "Dégâts") + " des prochains zombies ×" + m + " (jusqu'au redémarrage)"), true);
                                            return 1;
                                        }))))
                .then(Commands.argument("niveau", IntegerArgumentType.integer(1, 50))
                        .executes(c -> spawn(c, 1, false))
                        .then(Commands.argument("nombre", IntegerArgumentType.integer(1, 20))
                                .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "nombre"), false))
                                .then(Commands.literal("elite")
                                        .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "nombre"), true))))));
    }

    private static String fmt(double v) {
        // Whole values drop the decimal: 12.0 becomes "12", while 12.5 stays "12.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static int spawn(CommandContext<CommandSourceStack> c, int count, boolean elite) {
        // Called only from branches that include the niveau argument, so the lookup always has a
        // value.
        return spawnLevel(c, IntegerArgumentType.getInteger(c, "niveau"), count, elite);
    }

    private static int spawnLevel(CommandContext<CommandSourceStack> c, int level, int count, boolean elite) {
        ServerLevel world = c.getSource().getLevel();
        Vec3 at = c.getSource().getPosition();
        for (int i = 0; i < count; i++) {
            LevelZombieEntity z = FoxEntities.LEVEL_ZOMBIE.get().create(world);
            // If create returns null, zombies already placed remain, the result is 0 and no
            // message is sent.
            if (z == null) return 0;
            // Zombies are spread evenly on a circle. With count 4, the angles are 0, π/2, π and
            // 3π/2 at radius 4. With count 1, the zombie lands 3 blocks toward +X.
            double angle = (Math.PI * 2 * i) / count;
            double r = count == 1 ? 3 : 4;
            z.moveTo(at.x + Math.cos(angle) * r, at.y, at.z + Math.sin(angle) * r,
                    world.random.nextFloat() * 360, 0);
            // The level is applied before addFreshEntity, so the zombie enters the world already
            // scaled.
            z.applyLevel(level, elite);
            world.addFreshEntity(z);
        }
        c.getSource().sendSuccess(() -> Component.literal(
                count + " zombie(s) niv. " + level + (elite ? " élite" : "")
                        + " : " + fmt(MobScaling.health(level, elite) * 0.5) + " PV, "
                        + fmt(MobScaling.damage(level, elite)) + " dégâts par coup"), false);
        // The command result is the number of zombies requested, which equals the number placed
        // when no create call failed.
        return count;
    }

    private static int killAll(CommandContext<CommandSourceStack> c) {
        ServerLevel world = c.getSource().getLevel();
        // A point box inflated by 64 gives a cube 128 blocks wide around the source. Only
        // LevelZombieEntity is matched, and the count removed is the result.
        AABB box = new AABB(
                c.getSource().getPosition(), c.getSource().getPosition()).inflate(64);
        List<LevelZombieEntity> list = world.getEntitiesOfClass(LevelZombieEntity.class, box);
        list.forEach(z -> z.discard());
        c.getSource().sendSuccess(() -> Component.literal(list.size() + " zombie(s) retiré(s)"), false);
        return list.size();
    }
}
