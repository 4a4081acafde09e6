/*
 * Registers the /donjon command tree for command sources with permission level 2. Its subcommands
 * list themes and recorded dungeons, change one recorded dungeon (state, mob level cap, demo
 * labels), change the shared skeleton multipliers, regenerate or blend dungeons, resync, clear the
 * theme cache, and generate a new dungeon. Almost every per-dungeon subcommand looks the dungeon
 * up with NaturalDungeons.get and answers with a failure and result 0 when that returns null.
 * Generation goes through run, which resolves the theme, position and facing, fills
 * DungeonAssembler.Options, lays out a plan and checks it, captures the terrain, builds, and then
 * registers the result.
 */
package com.dornetor.mod.dungeon;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.dornetor.mod.server.survie.SurvieDungeons;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Command tree /donjon. */
public final class DungeonCommands {

    private DungeonCommands() {
    }

    /**
     * Builds the two suggesting arguments first because the generer branch reuses them, then
     * registers a single root literal that holds every subcommand.
     */
    public static void register(RegisterCommandsEvent e) {
        // Suggestions come from DungeonTheme.KEYS but are only hints: any single word is accepted
        // here, and an unknown theme is rejected later in run.
        RequiredArgumentBuilder<CommandSourceStack, String> themeArg =
                argument("theme", StringArgumentType.word()).suggests((c, b) -> {
                    for (String k : DungeonTheme.KEYS) {
                        b.suggest(k);
                    }
                    return b.buildFuture();
                });
        // The four compass words are only suggested, so any word can arrive here; run maps every
        // word other than sud, est or ouest to NORTH.
        RequiredArgumentBuilder<CommandSourceStack, String> faceArg =
                argument("face", StringArgumentType.word()).suggests((c, b) -> {
                    for (String s : new String[]{"nord", "sud", "est", "ouest"}) {
                        b.suggest(s);
                    }
                    return b.buildFuture();
                });

        // The permission check sits on the root, so every subcommand below inherits it.
        e.getDispatcher().register(literal("donjon")
                .requires(s -> s.hasPermission(2))
                .then(literal("themes").executes(c -> {
                    // Each key is loaded separately, and a null theme is reported as unreadable
                    // instead of stopping the loop, so one broken theme does not hide the others.
                    for (String k : DungeonTheme.KEYS) {
                        DungeonTheme t = DungeonTheme.get(c.getSource().getServer(), k);
                        c.getSource().sendSuccess(() -> Component.literal(
                                t == null ? k + " : illisible"
                                        : k + " — " + t.title() + " : " + t.rooms().size()
                                        + " salles, " + t.props().size() + " décors"), false);
                    }
                    return 1;
                }))
                .then(literal("liste").executes(c -> {
                    // Prints one line per recorded dungeon with its id, theme, state, generation
                    // counter, room count and anchor position.
                    for (NaturalDungeons.Dungeon d : NaturalDungeons.all(c.getSource().getServer())) {
                        c.getSource().sendSuccess(() -> Component.literal("#" + d.id + " "
                                + d.theme + " · " + d.state + " · gén. " + d.generation
                                + " · " + d.rooms + " salles · " + d.anchor.toShortString()), false);
                    }
                    return 1;
                }))
                .then(literal("oublier")
                        .then(argument("id", IntegerArgumentType.integer(1)).executes(c -> {
                            int id = IntegerArgumentType.getInteger(c, "id");
                            // The boolean from forget picks both the message and the command
                            // result, 1 when the dungeon was removed and 0 when the id was
                            // unknown.
                            boolean ok = NaturalDungeons.forget(c.getSource().getServer(), id);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    ok ? "Donjon #" + id + " oublié" : "Donjon inconnu"), true);
                            return ok ? 1 : 0;
                        })))
                .then(literal("ouvrir")
                        .then(argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> state(c, "OPEN"))))
                .then(literal("niveau")
                        .then(argument("id", IntegerArgumentType.integer(1))
                                .then(argument("max", IntegerArgumentType.integer(1, 5)).executes(c -> {
                                    NaturalDungeons.Dungeon d = NaturalDungeons.get(c.getSource().getServer(),
                                            IntegerArgumentType.getInteger(c, "id"));
                                    if (d == null) {
                                        c.getSource().sendFailure(Component.literal("Donjon inconnu"));
                                        return 0;
                                    }
                                    // The argument type limits max to 1–5. markDirty is called so
                                    // the new cap is persisted, but the message says the monsters
                                    // only change at the next reset.
                                    d.lvlMax = IntegerArgumentType.getInteger(c, "max");
                                    NaturalDungeons.markDirty(c.getSource().getServer());
                                    c.getSource().sendSuccess(() -> Component.literal("Donjon #" + d.id
                                            + " : monstres jusqu'au niveau " + d.lvlMax
                                            + " (au prochain reset)"), true);
                                    return 1;
                                }))))
                .then(literal("fermer")
                        .then(argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> state(c, "CLOSED"))))
                .then(literal("reset")
                        .then(argument("id", IntegerArgumentType.integer(1)).executes(c -> {
                            NaturalDungeons.Dungeon d = NaturalDungeons.get(c.getSource().getServer(),
                                    IntegerArgumentType.getInteger(c, "id"));
                            if (d == null) {
                                c.getSource().sendFailure(Component.literal("Donjon inconnu"));
                                return 0;
                            }
                            // The timing uses the wall clock around the reset only. The command
                            // result is the room count returned by reset, not 1.
                            long t0 = System.currentTimeMillis();
                            int n = NaturalDungeons.reset(c.getSource().getLevel(), d);
                            c.getSource().sendSuccess(() -> Component.literal("Donjon #" + d.id
                                    + " régénéré : " + n + " salles en "
                                    + (System.currentTimeMillis() - t0) + " ms"), true);
                            return n;
                        })))
                .then(literal("demo")
                        .then(argument("id", IntegerArgumentType.integer(1))
                                .then(argument("actif", BoolArgumentType.bool()).executes(c -> {
                                    NaturalDungeons.Dungeon d = NaturalDungeons.get(c.getSource().getServer(),
                                            IntegerArgumentType.getInteger(c, "id"));
                                    if (d == null) {
                                        c.getSource().sendFailure(Component.literal("Donjon inconnu"));
                                        return 0;
                                    }
                                    // The labels flag is stored on the dungeon and a reset follows
                                    // at once, so room names appear or disappear immediately;
                                    // unlike reset, this returns 1.
                                    d.labels = BoolArgumentType.getBool(c, "actif");
                                    int n = NaturalDungeons.reset(c.getSource().getLevel(), d);
                                    c.getSource().sendSuccess(() -> Component.literal("Donjon #" + d.id
                                            + " : mode démo " + (d.labels ? "activé" : "désactivé")
                                            + " (noms des salles), régénéré : " + n + " salles"), true);
                                    return 1;
                                }))))
                .then(literal("force")
                        .executes(c -> {
                            // With no arguments, force only reports the current skeleton health
                            // and damage multipliers.
                            c.getSource().sendSuccess(() -> Component.literal("Squelettes de donjon : vie ×"
                                    + DungeonMobs.skeletonHealth + ", dégâts ×" + DungeonMobs.skeletonDamage), false);
                            return 1;
                        })
                        .then(argument("vie", DoubleArgumentType.doubleArg(0.1, 20))
                                .then(argument("degats", DoubleArgumentType.doubleArg(0.1, 20)).executes(c -> {
                                    // These are static fields on DungeonMobs, shared by every
                                    // dungeon rather than stored per dungeon. Each value is
                                    // limited to 0.1–20, and the message says they apply at the
                                    // next reset.
                                    DungeonMobs.skeletonHealth = DoubleArgumentType.getDouble(c, "vie");
                                    DungeonMobs.skeletonDamage = DoubleArgumentType.getDouble(c, "degats");
                                    c.getSource().sendSuccess(() -> Component.literal("Squelettes de donjon : vie ×"
                                            + DungeonMobs.skeletonHealth + ", dégâts ×"
                                            + DungeonMobs.skeletonDamage + " (au prochain reset)"), true);
                                    return 1;
                                }))))
                .then(literal("habiller")
                        .then(literal("tous").executes(c -> {
                            CommandSourceStack src = c.getSource();
                            int k = 0;
                            // Dungeons whose boxes list is empty are skipped and not counted.
                            // Every other dungeon is queued through blendLater, and the callback
                            // reports its block count n when the background work finishes.
                            for (NaturalDungeons.Dungeon d : NaturalDungeons.all(src.getServer())) {
                                if (d.boxes.isEmpty()) {
                                    continue;
                                }
                                k++;
                                NaturalDungeons.blendLater(src.getLevel(), d, n ->
                                        src.sendSuccess(() -> Component.literal("Donjon #" + d.id
                                                + " : talus de " + n + " blocs"), false));
                            }
                            // A copy of k is needed because the lambda can only capture an
                            // effectively final local. This summary is sent immediately, usually
                            // before any blend callback reports.
                            int kk = k;
                            src.sendSuccess(() -> Component.literal(kk + " donjons à habiller (en arrière-plan)"), true);
                            return k;
                        }))
                        .then(argument("id", IntegerArgumentType.integer(1)).executes(c -> {
                            CommandSourceStack src = c.getSource();
                            NaturalDungeons.Dungeon d = NaturalDungeons.get(src.getServer(),
                                    IntegerArgumentType.getInteger(c, "id"));
                            if (d == null) {
                                src.sendFailure(Component.literal("Donjon inconnu"));
                                return 0;
                            }
                            NaturalDungeons.blendLater(src.getLevel(), d, n ->
                                    src.sendSuccess(() -> Component.literal("Donjon #" + d.id
                                            + " : talus de " + n + " blocs"), true));
                            return 1;
                        })))
                .then(literal("sync").executes(c -> {
                    // Resyncs through SurvieDungeons.syncNow and then confirms without
                    // broadcasting to other operators.
                    SurvieDungeons.syncNow(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Donjons : réglages et actions de l'admin relus"), false);
                    return 1;
                }))
                .then(literal("recharger").executes(c -> {
                    // Clears the cached themes so the next DungeonTheme.get loads them again.
                    DungeonTheme.clearCache();
                    c.getSource().sendSuccess(() -> Component.literal("Thèmes rechargés"), false);
                    return 1;
                }))
                .then(literal("generer")
                        .then(themeArg.then(argument("pos", BlockPosArgument.blockPos())
                                .then(faceArg.executes(c -> run(c, 14, 0L, Integer.MIN_VALUE, false))
                                .then(argument("salles", IntegerArgumentType.integer(3, 40)).executes(c ->
                                        run(c, IntegerArgumentType.getInteger(c, "salles"), 0L, Integer.MIN_VALUE, false))
                                        .then(argument("graine", LongArgumentType.longArg()).executes(c ->
                                                run(c, IntegerArgumentType.getInteger(c, "salles"),
                                                        LongArgumentType.getLong(c, "graine"), Integer.MIN_VALUE, false))
                                                .then(argument("sol", IntegerArgumentType.integer(-64, 320))
                                                        .executes(c -> run(c, IntegerArgumentType.getInteger(c, "salles"),
                                                                LongArgumentType.getLong(c, "graine"),
                                                                IntegerArgumentType.getInteger(c, "sol"), false))
                                                        .then(argument("etiquettes", BoolArgumentType.bool()).executes(c ->
                                                                run(c, IntegerArgumentType.getInteger(c, "salles"),
                                                                        LongArgumentType.getLong(c, "graine"),
                                                                        IntegerArgumentType.getInteger(c, "sol"),
                                                                        BoolArgumentType.getBool(c, "etiquettes"))))))))))));
    }

    /**
     * Shared body of ouvrir and fermer: the state string passed in is forwarded to setState
     * together with the level, and the message shows ouvert only for "OPEN".
     */
    private static int state(CommandContext<CommandSourceStack> c, String state) {
        NaturalDungeons.Dungeon d = NaturalDungeons.get(c.getSource().getServer(),
                IntegerArgumentType.getInteger(c, "id"));
        if (d == null) {
            c.getSource().sendFailure(Component.literal("Donjon inconnu"));
            return 0;
        }
        NaturalDungeons.setState(c.getSource().getLevel(), d, state);
        c.getSource().sendSuccess(() -> Component.literal("Donjon #" + d.id + " : "
                + (state.equals("OPEN") ? "ouvert" : "fermé")), true);
        return 1;
    }

    /**
     * Runs generer. When optional arguments are omitted, the callers pass 14 rooms, seed 0, ground
     * Integer.MIN_VALUE and no labels. Given arguments are limited to 3–40 rooms and a ground
     * level of -64–320. Nothing is placed unless every check below passes.
     */
    private static int run(CommandContext<CommandSourceStack> c, int rooms, long seed, int ground, boolean labels)
            throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        String key = StringArgumentType.getString(c, "theme");
        DungeonTheme theme = DungeonTheme.get(c.getSource().getServer(), key);
        if (theme == null) {
            c.getSource().sendFailure(Component.literal("Thème inconnu : " + key
                    + " (" + String.join(", ", DungeonTheme.KEYS) + ")"));
            return 0;
        }
        // getLoadedBlockPos throws a CommandSyntaxException when the position is not loaded, which
        // aborts the command before any option is built.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
        Direction face = switch (StringArgumentType.getString(c, "face")) {
            case "sud" -> Direction.SOUTH;
            case "est" -> Direction.EAST;
            case "ouest" -> Direction.WEST;
            default -> Direction.NORTH;
        };

        DungeonAssembler.Options opt = new DungeonAssembler.Options();
        opt.rooms = rooms;
        opt.seed = seed;
        opt.groundY = ground;
        opt.labels = labels;
        // bossHighest is turned on only for the theme key "arbre".
        opt.bossHighest = key.equals("arbre");
        // Terrain shaping is disabled only in the dimension whose id is foxdeathmod:intro.
        opt.shapeTerrain = !level.dimension().location().toString().equals("foxdeathmod:intro");
        opt.terrainOf(level);

        // Pas de donjon dans le rayon d'un autre ; les autres donjons de la dimension sont évités.
        for (NaturalDungeons.Dungeon o : NaturalDungeons.all(c.getSource().getServer())) {
            // Only dungeons with known bounds in the same dimension take part in the spacing
            // check.
            if (o.bounds == null || !o.dim.equals(level.dimension().location().toString())) {
                continue;
            }
            // A dungeon anchored exactly at pos is neither refused nor added to the avoid list, so
            // generating at an existing anchor is allowed.
            if (o.anchor.equals(pos)) {
                continue; // c'est le meme emplacement
            }
            // The margin for refusal is 4 blocks, and the margin for the avoid list is 6. For
            // bounds from x=0 to x=20, pos at x=23 is refused, while x=25 is accepted but layout
            // avoids the box from x=-6 to x=26.
            if (o.bounds.inflatedBy(4).isInside(pos)) {
                c.getSource().sendFailure(Component.literal(
                        "Trop près du donjon #" + o.id + " : choisis un autre endroit."));
                return 0;
            }
            opt.avoid.add(o.bounds.inflatedBy(6));
        }

        long t0 = System.currentTimeMillis();
        // The first layout uses the requested face, and t0 covers layout, terrain capture and
        // build.
        DungeonAssembler.Plan plan = DungeonAssembler.layout(theme, pos, face, opt);
        // Thème avec salle de boss mais plan sans boss : on essaie les autres faces et on
        // garde celle qui a le meilleur score.
        boolean wantBoss = theme.rooms().stream().anyMatch(r -> r.kind().equals("boss"));
        // Fallback layouts try only the three other horizontal faces. A plan replaces the current
        // one only with a strictly higher score, so on a tie the earlier face is kept.
        if (wantBoss && !DungeonAssembler.hasBoss(plan)) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (d == face) {
                    continue;
                }
                DungeonAssembler.Plan alt = DungeonAssembler.layout(theme, pos, d, opt);
                if (DungeonAssembler.score(alt) > DungeonAssembler.score(plan)) {
                    plan = alt;
                    face = d;
                }
            }
        }
        // Refus avant toute pose si l'emplacement ne laisse pas la place.
        boolean placeBoss = wantBoss ? DungeonAssembler.hasBoss(plan) : plan.rooms().size() >= 4;
        if (!placeBoss) {
            c.getSource().sendFailure(Component.literal("Emplacement trop juste : pas de place sous le terrain"
                    + " pour la salle du boss (" + plan.rooms().size()
                    + " salles). Choisis un sol plus plat ou une colline plus large ; rien n'est posé."));
            return 0;
        }
        // This final copy lets the success message lambda capture the plan.
        DungeonAssembler.Plan chosen = plan;
        // Capture du terrain AVANT construction.
        CompoundTag terrain = DungeonTerrain.capture(level, DungeonAssembler.touched(chosen, opt));
        DungeonAssembler.build(level, chosen, opt);
        long ms = System.currentTimeMillis() - t0;
        // Sans graine, on en dérive une de la position.
        NaturalDungeons.Dungeon dg = NaturalDungeons.register(level, chosen, opt,
                seed == 0L ? pos.asLong() ^ 0x5deece66dL : seed, terrain);

        c.getSource().sendSuccess(() -> DungeonAssembler.describe(chosen)
                .copy().append(" (" + ms + " ms) — donjon #" + dg.id), true);
        // The command result is the number of rooms in the built plan.
        return chosen.rooms().size();
    }
}
