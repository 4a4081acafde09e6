package com.dornetor.mod.dungeon.atelier;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.dungeon.DungeonAssembler;
import com.dornetor.mod.dungeon.DungeonTheme;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * L'atelier des donjons : le bâton pose les repères des pièces (coins, portes, places...),
 * l'atelier analyse la boîte entre deux coins liés et l'enregistre dans un projet
 * ({@link Projets}) sous forme de gabarit.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Atelier {
    private Atelier() {}

    /** Les modes du bâton, dans l'ordre où ils défilent. */
    public static final String[] MODES = {"coin", "porte", "trappe", "coffre", "tonneau", "minerai", "monstre", "elite", "boss", "arene", "interrupteur", "recompense", "piege", "mur", "e_entree", "e_salle", "e_boss", "e_couloir", "e_tresor", "e_porte", "e_prefab"};
    /**
     * Theme keys in a fixed order. guess tries room titles theme by theme in this order,
     * sendProjets lists one dungeon per key in this order, and the create and choose handlers
     * accept only these keys, plus the special value nouveau when creating.
     */
    public static final List<String> THEMES = List.of("manoir", "crypt", "mine", "catacombes", "fort", "temple", "crystal");

    /**
     * Custom-data key under which the wand keeps its current mode string. mode reads it and
     * setMode writes it.
     */
    private static final String KEY = "dornetor_atelier_mode";
    /**
     * Custom-data key for the chosen project id. The project's display name is stored next to it
     * under the same key with the _nom suffix, so setProjet always writes both together.
     */
    private static final String PROJ = "dornetor_atelier_projet";

    /** Les sortes d'événement d'une salle (4e valeur de {@link Room#events()}). */
    public static final int EV_ARENE = 10;
    /**
     * Event kinds start at 10, well apart from the mob kinds 0 to 3 in Room.mobs. analyse puts
     * them in the fourth slot of each events entry, and capture copies them unchanged into the
     * evenements array.
     */
    public static final int EV_INTER = 11;
    public static final int EV_RECOMP = 12;
    public static final int EV_PIEGE = 13;
    public static final int EV_MUR = 14;

    /**
     * Reads the mode from the stack's custom data. With no custom data or no key, the result is
     * the empty string, which matches no mode, so the wand falls back to coin. The stored value
     * salle is mapped to e_salle before the check, and any other unknown text also gives coin, so
     * callers always receive an entry of MODES.
     */
    public static String mode(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        String m = cd == null ? "" : cd.copyTag().getString(KEY);
        if (m.equals("salle")) m = "e_salle"; // ancien nom du mode
        for (String x : MODES) if (x.equals(m)) return m;
        return "coin";
    }

    /**
     * Writes through CustomData.update, which edits the existing tag, so the project keys stored
     * next to the mode stay in place. The value is not checked here: the wand handler and /donjon
     * baton only pass entries of MODES.
     */
    static void setMode(ItemStack st, String m) {
        CustomData.update(DataComponents.CUSTOM_DATA, st, tag -> tag.putString(KEY, m));
    }

    /** La catégorie d'un mode d'enregistrement (préfixe e_), ou null. */
    public static String catOf(String m) { return m.startsWith("e_") ? m.substring(2) : null; }

    /**
     * Recording modes (e_ prefix) get a label built from their category label. The remaining modes
     * map one by one, and the default branch covers boss, the only plain mode without its own
     * case.
     */
    public static String label(String m) {
        String c = catOf(m);
        if (c != null) return "Enregistrer : " + Projets.catLabel(c);
        return switch (m) {
            case "coin" -> "Coin de salle";
            case "porte" -> "Porte";
            case "trappe" -> "Trappe (plafond, sol)";
            case "coffre" -> "Coffre possible";
            case "tonneau" -> "Tonneau possible";
            case "minerai" -> "Minerai (filon)";
            case "monstre" -> "Monstre";
            case "elite" -> "Monstre élite";
            case "arene" -> "Arène possible";
            case "interrupteur" -> "Interrupteur possible";
            case "recompense" -> "Récompense (interrupteur)";
            case "piege" -> "Dalle piège possible";
            case "mur" -> "Mur fragile";
            default -> "Boss";
        };
    }

    /**
     * Built like label. Recording modes are handled first by category: porte and prefab get their
     * own text and every other category uses the room wording. The plain modes then map one by
     * one, with boss in the default branch.
     */
    public static String help(String m) {
        String c = catOf(m);
        if (c != null) return switch (c) {
            case "porte" -> "Clic droit sur le modèle de porte (2 de profondeur, passage rempli de blocs Porte)";
            case "prefab" -> "Clic droit sur le décor (coins autour) : il sera posé au hasard dans les salles";
            default -> "Clic droit sur le sol de la pièce : la ranger dans « " + Projets.catLabel(c) + " »";
        };
        return switch (m) {
            case "coin" -> "Clic droit sur deux angles opposés (murs, sol et plafond compris) : les 2 coins sont liés · accroupi : le coin se pose devant le bloc visé, dans le vide · un coin déjà posé : clic dessus pour le relier";
            case "porte" -> "Remplis l'ouverture de blocs Porte (un seul bloc = porte standard 3 × 4)";
            case "trappe" -> "Clic droit sur les blocs du plafond ou du sol : le trou (rectangle plein) qui raccorde une pièce au-dessus ou en dessous";
            case "coffre" -> "Clic droit au sol : une place de coffre possible (1 ou 2 tirées)";
            case "tonneau" -> "Clic droit au sol : une place de tonneau possible (0 à 3 tirées)";
            case "minerai" -> "Clic droit au sol ou sur une paroi : un filon tiré selon le tier du donjon (il repousse)";
            case "monstre" -> "Clic droit au sol : un monstre du donjon";
            case "elite" -> "Clic droit au sol : un monstre élite";
            case "arene" -> "Clic droit dans la salle : elle peut devenir une arène (portes fermées, vagues de monstres) si l'événement est tiré";
            case "interrupteur" -> "Clic droit sur un mur, le sol ou le plafond : un bouton ou un levier possible (un seul tiré par salle)";
            case "recompense" -> "Clic droit au sol : où sort ce que donne l'interrupteur de la salle (coffre bonus, élite…)";
            case "piege" -> "Clic droit au sol : une dalle piège possible (flèches, poison…), cassable par les joueurs";
            case "mur" -> "Clic droit sur les blocs du mur : ils deviennent fragiles si l'événement est tiré (salle cachée derrière)";
            default -> "Clic droit au sol : le boss (salle de boss)";
        };
    }

    /** Le bloc de repère posé par chaque mode. */
    public static Block markerFor(String m) {
        // use returns early for recording modes, so they never reach here from a click. Any string
        // that is not matched, boss included, gives the boss marker.
        return switch (m) {
            case "coin" -> FoxBlocks.DONJON_COIN.get();
            case "porte" -> FoxBlocks.DONJON_PORTE.get();
            case "trappe" -> FoxBlocks.DONJON_TRAPPE.get();
            case "coffre" -> FoxBlocks.DONJON_COFFRE.get();
            case "tonneau" -> FoxBlocks.DONJON_TONNEAU.get();
            case "minerai" -> FoxBlocks.DONJON_MINERAI.get();
            case "monstre" -> FoxBlocks.DONJON_MONSTRE.get();
            case "elite" -> FoxBlocks.DONJON_ELITE.get();
            case "arene" -> FoxBlocks.DONJON_ARENE.get();
            case "interrupteur" -> FoxBlocks.DONJON_INTERRUPTEUR.get();
            case "recompense" -> FoxBlocks.DONJON_RECOMPENSE.get();
            case "piege" -> FoxBlocks.DONJON_PIEGE.get();
            case "mur" -> FoxBlocks.DONJON_MUR.get();
            default -> FoxBlocks.DONJON_BOSS.get();
        };
    }

    /** Les blocs de repère de l'atelier. */
    public static boolean isMarker(BlockState s) {
        // Every block that markerFor can place counts, the corner included. analyse and capture
        // use this test to find what must be swapped out, and the click handlers use it to refuse
        // replacing one marker with another.
        return s.is(FoxBlocks.DONJON_COIN.get())
                || s.is(FoxBlocks.DONJON_PORTE.get())
                || s.is(FoxBlocks.DONJON_COFFRE.get())
                || s.is(FoxBlocks.DONJON_TONNEAU.get())
                || s.is(FoxBlocks.DONJON_MONSTRE.get())
                || s.is(FoxBlocks.DONJON_ELITE.get())
                || s.is(FoxBlocks.DONJON_BOSS.get())
                || s.is(FoxBlocks.DONJON_MINERAI.get())
                || s.is(FoxBlocks.DONJON_ARENE.get())
                || s.is(FoxBlocks.DONJON_INTERRUPTEUR.get())
                || s.is(FoxBlocks.DONJON_RECOMPENSE.get())
                || s.is(FoxBlocks.DONJON_PIEGE.get())
                || s.is(FoxBlocks.DONJON_MUR.get())
                || s.is(FoxBlocks.DONJON_TRAPPE.get());
    }

    /**
     * Empty stacks are rejected before the item check. Handlers use this on the main-hand item
     * before they read or write wand data.
     */
    static boolean isWand(ItemStack st) {
        return !st.isEmpty() && st.is(FoxItems.DUNGEON_WAND.get());
    }

    /** Le projet choisi sur le bâton, ou "" s'il n'y en a pas. */
    public static String projet(ItemStack st) {
        // Gives the empty string when the stack has no custom data or no project key. salleInfo
        // then finds no project and leaves the project section out of the sheet.
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd == null ? "" : cd.copyTag().getString(PROJ);
    }

    /** L'id du projet et son nom, gardés ensemble sur le bâton. */
    static void setProjet(ItemStack st, String id, String nom) {
        CustomData.update(DataComponents.CUSTOM_DATA, st, t -> {
            t.putString(PROJ, id);
            t.putString(PROJ + "_nom", nom);
        });
    }

    /**
     * Same lookup as projet, on the name key that setProjet writes alongside the id.
     */
    public static String projetNom(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd == null ? "" : cd.copyTag().getString(PROJ + "_nom");
    }

    /**
     * The true flag shows the text in the action bar rather than in chat, so each new hint
     * replaces the previous one.
     */
    private static void say(ServerPlayer sp, String s, ChatFormatting c) {
        sp.displayClientMessage(Component.literal(s).withStyle(c), true);
    }

    /** Un clic droit du bâton, selon son mode. */
    static void use(ServerPlayer sp, UseOnContext ctx) {
        // Operator level 2 is checked on every click, before any block is read or changed. The
        // same level gates every StoryNet handler and the /donjon command.
        if (!sp.hasPermissions(2)) { say(sp, "Réservé aux administrateurs.", ChatFormatting.RED); return; }
        ServerLevel lv = sp.serverLevel();
        ItemStack wand = ctx.getItemInHand();
        String m = mode(wand);
        BlockPos hit = ctx.getClickedPos();

        // Mode d'enregistrement : la fiche de la pièce part vers l'écran du joueur.
        String cat = catOf(m);
        // A recording mode only sends the room sheet to the client and changes nothing in the
        // world. The real save happens later in the donjon.salle.enregistrer handler, which finds
        // the room again from the clicked position that salleInfo puts in the sheet.
        if (cat != null) {
            // The room is chosen around the clicked block, not around the player, so clicking the
            // floor of a nested small room selects that room.
            Room r = find(lv, hit);
            if (r == null) {
                say(sp, "Aucune pièce ici : pose deux coins (mode Coin) aux angles opposés.", ChatFormatting.RED); return;
            }
            StoryNet.send(sp, "donjon.salle", salleInfo(sp, lv, r, hit, cat, projet(wand)).toString());
            sp.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.6f, 1.2f);
            return;
        }

        switch (m) {
            case "coin" -> { coin(sp, lv, hit, ctx.getClickedFace()); return; }
            case "porte" -> {
                // La boîte où se tient le joueur d'abord, sinon celle du bloc visé.
                List<BlockPos> cs = corners(lv, hit, SEARCH);
                BoundingBox box = boxAt(lv, cs, sp.blockPosition());
                if (box == null) box = boxAt(lv, cs, hit);
                BlockPos at = doorTarget(lv, hit, ctx.getClickedFace(), box);
                if (at == null) { say(sp, "Vise le seuil de l'ouverture, le mur, ou un bloc Porte déjà posé.", ChatFormatting.RED); return; }
                // The Porte marker overwrites whatever doorTarget chose, a wall block included,
                // without remembering it. capture later refills such cells from the door's frame
                // or from a neighbour instead.
                lv.setBlock(at, markerFor(m).defaultBlockState(), Block.UPDATE_ALL);
            }
            case "trappe" -> {
                // Sur le plafond ou le sol de la boîte : le bloc visé est remplacé, et retenu
                // pour être remis à la capture.
                List<BlockPos> cs = corners(lv, hit, SEARCH);
                BoundingBox box = boxAt(lv, cs, sp.blockPosition());
                if (box == null) box = boxAt(lv, cs, hit);
                // The state is read before the checks so it can be remembered. The box test must
                // come first because trapSide needs a box; trapSide also rejects cells on the
                // outer rim of the ceiling or floor.
                BlockState was = lv.getBlockState(hit);
                if (box == null || trapSide(box, hit) == null) { say(sp, "Vise un bloc du plafond ou du sol de la pièce (pas sur un bord).", ChatFormatting.RED); return; }
                if (was.isAir() || isMarker(was) || !was.getFluidState().isEmpty()) { say(sp, "Vise un bloc du plafond ou du sol.", ChatFormatting.RED); return; }
                // The replaced block goes to CoinMemory.remember before it is overwritten. capture
                // reads it back with CoinMemory.get so the real ceiling or floor block ends up in
                // the template.
                CoinMemory.remember(lv, hit, was);
                lv.setBlock(hit, markerFor(m).defaultBlockState(), Block.UPDATE_ALL);
            }
            case "mur" -> {
                // Le bloc du mur est remplacé, et retenu pour être remis à la capture.
                BlockState was = lv.getBlockState(hit);
                // Unlike trappe, no box is needed here: any solid, dry, non-marker block can
                // become a fragile-wall marker. analyse leaves out of the secret doors every such
                // marker that is not on a wall of the box.
                if (was.isAir() || isMarker(was) || !was.getFluidState().isEmpty()) { say(sp, "Vise un bloc du mur.", ChatFormatting.RED); return; }
                CoinMemory.remember(lv, hit, was);
                lv.setBlock(hit, markerFor(m).defaultBlockState(), Block.UPDATE_ALL);
            }
            default -> {
                // Les autres repères se posent devant la face cliquée.
                BlockPos at = hit.relative(ctx.getClickedFace());
                if (!lv.getBlockState(at).canBeReplaced()) { say(sp, "Pas de place ici.", ChatFormatting.RED); return; }
                BlockState mk = markerFor(m).defaultBlockState();
                // Only the switch marker has this FACING property. Storing the clicked face lets
                // analyse record it as the event's fifth value through get3DDataValue, which tells
                // where the button or lever goes.
                if (mk.hasProperty(DonjonInterrupteurBlock.FACING))
                    // L'interrupteur garde la face sur laquelle il a été posé.
                    mk = mk.setValue(DonjonInterrupteurBlock.FACING, ctx.getClickedFace());
                lv.setBlock(at, mk, Block.UPDATE_ALL);
            }
        }
        // Reached only by the porte, trappe, mur and default branches. The coin branch and every
        // error path return before this line.
        sp.playNotifySound(SoundEvents.STONE_PLACE, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /** Premier coin choisi par joueur, en attente du coin opposé. */
    private static final Map<UUID, BlockPos> FIRST = new HashMap<>();

    /** Premier clic sur un coin lié, par joueur (position, heure) : le second le délie. */
    private static final Map<UUID, long[]> UNLINK = new HashMap<>();
    /** Rayon (en blocs) dans lequel on cherche les coins d'une pièce. */
    public static final int SEARCH = 48;
    /**
     * Message for an Entrée with one marked door when no opening to the outside can be found.
     * capture throws it as an IllegalStateException, and salleInfo adds it to the sheet's problem
     * list.
     */
    public static final String AUTO_MISSING = "entrée : ouverture vers le dehors introuvable · marque de blocs Porte la porte de ta façade (même au milieu de la boîte), ou perce un trou dans un mur de la boîte";

    /** Le numéro de paire du coin (0 = sans paire). */
    public static int pair(Level lv, BlockPos p) {
        // Blocks without the PAIRE property, air and non-corners included, read as 0, so callers
        // may pass any position. 0 means unlinked, and freshPair never hands it out.
        BlockState s = lv.getBlockState(p);
        return s.hasProperty(DonjonCoinBlock.PAIRE) ? s.getValue(DonjonCoinBlock.PAIRE) : 0;
    }

    /** Les coins dont le numéro n'a qu'un seul exemplaire dans la liste. */
    public static List<BlockPos> orphans(Level lv, List<BlockPos> cs) {
        // Corners are grouped by number, and 0 is ignored. A number seen exactly once means its
        // partner is missing from the list. Example: numbers 3, 3 and 5 give only the corner
        // numbered 5. A number seen three times is not reported.
        Map<Integer, List<BlockPos>> by = new HashMap<>();
        for (BlockPos c : cs) {
            int k = pair(lv, c);
            if (k > 0) by.computeIfAbsent(k, x -> new ArrayList<>()).add(c);
        }
        List<BlockPos> out = new ArrayList<>();
        for (List<BlockPos> l : by.values()) if (l.size() == 1) out.add(l.get(0));
        return out;
    }

    /** Le coin lié à celui-là, ou null s'il est seul. Le plus proche s'il y en a plusieurs. */
    static BlockPos partner(Level lv, BlockPos p) {
        // The search radius is twice SEARCH, 96 blocks, so a partner at the far end of a largest
        // room is still seen from either corner. When several corners share the number, the
        // nearest by squared distance wins.
        int k = pair(lv, p);
        if (k == 0) return null;
        BlockPos best = null;
        for (BlockPos c : corners(lv, p, SEARCH * 2))
            if (!c.equals(p) && pair(lv, c) == k
                    && (best == null || c.distSqr(p) < best.distSqr(p))) best = c;
        return best;
    }

    /** Un numéro de paire libre aux alentours (1 à 63), ou 0 s'il n'y en a plus. */
    private static int freshPair(Level lv, BlockPos at) {
        // Every number already used within 96 blocks is collected, 0 included, and the smallest
        // free value from 1 to 63 is returned. Example: with 1, 2 and 4 in use nearby, the result
        // is 3. The result is 0 when all 63 are taken.
        Set<Integer> used = new HashSet<>();
        for (BlockPos c : corners(lv, at, SEARCH * 2)) used.add(pair(lv, c));
        for (int k = 1; k <= 63; k++) if (!used.contains(k)) return k;
        return 0;
    }

    /** Deux coins assez proches pour faire une pièce (64 × 48 × 64 au plus). */
    private static boolean nearEnough(BlockPos a, BlockPos b) {
        // The strict bounds match the inclusive span limits. An X difference of 63 gives a 64-wide
        // box, the largest allowed, while 64 would give 65. Y allows a difference of at most 47,
        // so 48 high. analyse reports the same limits as a problem.
        return Math.abs(a.getX() - b.getX()) < 64
                && Math.abs(a.getZ() - b.getZ()) < 64
                && Math.abs(a.getY() - b.getY()) < 48;
    }

    /** Les dimensions de la boîte entre deux coins, pour le chat. */
    private static String dims(BlockPos a, BlockPos b) {
        // fromCorners sorts the two positions, and spans count both ends. Corners (0,0,0) and
        // (9,4,6) read 10 × 5 × 7.
        BoundingBox g = BoundingBox.fromCorners(a, b);
        return g.getXSpan() + " × " + g.getYSpan() + " × " + g.getZSpan();
    }

    /** Un clic en mode Coin : pose un coin, ou lie, délie et relie des coins déjà posés. */
    static void coin(ServerPlayer sp, ServerLevel lv, BlockPos hit, Direction face) {
        // The method works in three stages. It first settles where the click lands, which may be
        // one block out when crouching. It then drops a stale pending first corner. Finally it
        // either relinks an existing corner or places a new one. The pending corner lives in
        // FIRST, keyed by player UUID, until it is paired, abandoned or found stale.
        UUID id = sp.getUUID();
        Block coin = FoxBlocks.DONJON_COIN.get();
        BlockState st = lv.getBlockState(hit);
        boolean onCoin = st.is(coin);

        // Accroupi, le coin se pose devant le bloc visé ; sinon il remplace le bloc visé.
        if (!onCoin && sp.isShiftKeyDown()) {
            BlockPos t = hit.relative(face);
            if (!lv.getBlockState(t).canBeReplaced()) { say(sp, "Pas de place devant ce bloc.", ChatFormatting.RED); return; }
            hit = t; st = lv.getBlockState(t);
        } else if (!onCoin && (st.isAir() || isMarker(st))) {
            say(sp, "Vise un angle de la pièce (accroupi : le coin se pose devant le bloc visé, dans le vide).", ChatFormatting.RED);
            return;
        }

        BlockPos first = FIRST.get(id);
        // Le premier coin retenu ne compte plus s'il a disparu, s'il a trouvé un partenaire
        // entre-temps ou s'il est trop loin.
        if (first != null) {
            // A stored first corner is kept only while it is still a corner block, still numbered
            // and without a partner, and close enough to this click to form a legal room.
            // Otherwise it is forgotten, and this click starts over as if nothing were pending.
            boolean alone = lv.getBlockState(first).is(coin) && pair(lv, first) > 0
                    && partner(lv, first) == null;
            if (!alone || !nearEnough(first, hit)) { FIRST.remove(id); first = null; }
        }

        if (onCoin) {
            // Re-cliquer le premier coin l'abandonne.
            if (first != null && first.equals(hit)) {
                FIRST.remove(id);
                say(sp, "Coin laissé seul : clique un autre coin (ou pose-en un) pour recommencer", ChatFormatting.YELLOW);
                return;
            }
            // Relink: the clicked corner takes the first corner's number. Its old partner, looked
            // up before the change, keeps the old number and is now alone. The message names its
            // position so the player can relink or remove it.
            if (first != null) {
                // Le coin cliqué prend le numéro du premier ; son ancien partenaire reste seul.
                BlockPos was = partner(lv, hit);
                lv.setBlock(hit, st.setValue(DonjonCoinBlock.PAIRE, pair(lv, first)), Block.UPDATE_ALL);
                FIRST.remove(id);
                say(sp, "Coins liés : pièce " + dims(first, hit)
                        + (was != null ? " · son ancien coin opposé (" + was.toShortString() + ") est resté seul" : ""),
                        ChatFormatting.GREEN);
                sp.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.4f);
            } else {
                // With no pending first corner, clicking a linked corner is a two-step unlink. The
                // first click only records the position and time in UNLINK and shows the current
                // link. A second click on the same block within 6000 ms goes on to renumber it.
                BlockPos was = partner(lv, hit);
                if (was != null) {
                    // Un coin lié ne se délie qu'au second clic, dans les 6 secondes.
                    long[] u = UNLINK.get(id);
                    long now = System.currentTimeMillis();
                    // Example: a click at t = 0 stores {pos, 0}. A click on the same block at t =
                    // 4000 passes (4000 ≤ 6000) and unlinks. A click at t = 7000, or one on
                    // another corner, only re-arms the warning with a new time.
                    if (u == null || u[0] != hit.asLong() || now - u[1] > 6000) {
                        UNLINK.put(id, new long[]{hit.asLong(), now});
                        say(sp, "Coin lié à " + was.toShortString() + " (pièce " + dims(hit, was)
                                + ") · reclique dessus pour le délier", ChatFormatting.AQUA);
                        return;
                    }
                    UNLINK.remove(id);
                }
                // Un numéro libre : le coin attend son coin opposé.
                int k = freshPair(lv, hit);
                if (k == 0) { say(sp, "Trop de coins par ici (63 pièces à moins de 96 blocs)", ChatFormatting.RED); return; }
                lv.setBlock(hit, st.setValue(DonjonCoinBlock.PAIRE, k), Block.UPDATE_ALL);
                FIRST.put(id, hit.immutable());
                say(sp, (was != null ? "Coin délié. " : "") + "Coin choisi : clique le coin opposé (ou pose-le) pour les lier",
                        ChatFormatting.AQUA);
                sp.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4f, 1.3f);
            }
            return;
        }

        // Un nouveau coin : le bloc remplacé est retenu, le numéro est celui du premier coin
        // s'il y en a un, sinon un numéro libre.
        CoinMemory.remember(lv, hit, st);
        // With a pending first corner, the new corner copies its number. This completes the pair
        // at once and clears FIRST.
        if (first != null) {
            lv.setBlock(hit, coin.defaultBlockState().setValue(DonjonCoinBlock.PAIRE, pair(lv, first)), Block.UPDATE_ALL);
            FIRST.remove(id);
            say(sp, "2e coin : pièce " + dims(first, hit) + " · les deux coins sont liés", ChatFormatting.GREEN);
        } else {
            // Otherwise a fresh number is chosen. If none is free, the corner is still placed with
            // 0 but is not made pending, since a corner numbered 0 can never be linked.
            int k = freshPair(lv, hit);
            lv.setBlock(hit, coin.defaultBlockState().setValue(DonjonCoinBlock.PAIRE, k), Block.UPDATE_ALL);
            // Sans numéro, rien ne peut se lier : inutile de le retenir.
            if (k > 0) FIRST.put(id, hit.immutable());
            say(sp, "1er coin : pose le coin opposé, ils seront liés (aucun autre coin ne s'y associera)", ChatFormatting.AQUA);
        }
        sp.playNotifySound(SoundEvents.STONE_PLACE, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /** Lie deux coins opposés de la boîte s'ils n'ont pas déjà le même numéro. Renvoie 1 si
     *  une paire a été liée, sinon 0. */
    static int linkBox(ServerLevel lv, BoundingBox b) {
        // The four passes walk the four space diagonals of the box. Bit 0 of i picks min or max X
        // and bit 1 picks min or max Z for the bottom corner; the top corner takes the opposite X
        // and Z. i = 0 pairs (minX,minY,minZ) with (maxX,maxY,maxZ), and i = 3 pairs
        // (maxX,minY,maxZ) with (minX,maxY,minZ).
        Block coin = FoxBlocks.DONJON_COIN.get();
        int[] xs = {b.minX(), b.maxX()}, ys = {b.minY(), b.maxY()}, zs = {b.minZ(), b.maxZ()};
        for (int i = 0; i < 4; i++) {
            BlockPos a = new BlockPos(xs[i & 1], ys[0], zs[(i >> 1) & 1]);
            BlockPos o = new BlockPos(xs[1 - (i & 1)], ys[1], zs[1 - ((i >> 1) & 1)]);
            // Only the first diagonal with corner blocks at both ends is considered. If both
            // already share a non-zero number, the call ends with 0, so saving the same room again
            // does not renumber it.
            if (!lv.getBlockState(a).is(coin) || !lv.getBlockState(o).is(coin)) continue;
            if (pair(lv, a) > 0 && pair(lv, a) == pair(lv, o)) return 0; // déjà liés
            // Both ends get one number that is free around the bottom corner. If they held other
            // numbers before, their former partners are left alone, as with a manual relink.
            int k = freshPair(lv, a);
            if (k == 0) return 0; // plus de numéro libre
            lv.setBlock(a, lv.getBlockState(a).setValue(DonjonCoinBlock.PAIRE, k), Block.UPDATE_ALL);
            lv.setBlock(o, lv.getBlockState(o).setValue(DonjonCoinBlock.PAIRE, k), Block.UPDATE_ALL);
            return 1;
        }
        return 0;
    }

    /** Relie les coins de toutes les pièces enregistrées, d'après leur place dans le monde.
     *  Appelé par {@code /donjon coins} ; renvoie le nombre de paires liées. */
    static int linkSaved(MinecraftServer server) {
        // Walks every piece of every project and sums the pairs that linkBox newly links; pairs
        // that are already linked add nothing.
        int n = 0;
        for (var pe : Projets.readAll(server).getAsJsonArray("projets")) {
            JsonObject pr = pe.getAsJsonObject();
            if (!pr.has("pieces")) continue;
            for (var e : pr.getAsJsonArray("pieces")) {
                JsonObject p = e.getAsJsonObject();
                // Pieces without source, size or dim are skipped, as are pieces whose dimension is
                // not loaded on this server.
                if (!p.has("source") || !p.has("size") || !p.has("dim")) continue;
                ServerLevel lv = server.getLevel(ResourceKey.create(
                        Registries.DIMENSION,
                        ResourceLocation.parse(p.get("dim").getAsString())));
                if (lv == null) continue;
                var s = p.getAsJsonArray("source");
                var z = p.getAsJsonArray("size");
                // source is the box minimum and size holds inclusive spans, so the maximum corner
                // is source + size − 1. Source (10,64,20) with size (5,4,6) gives (14,67,25).
                BlockPos min = new BlockPos(s.get(0).getAsInt(), s.get(1).getAsInt(), s.get(2).getAsInt());
                n += linkBox(lv, BoundingBox.fromCorners(min,
                        min.offset(z.get(0).getAsInt() - 1, z.get(1).getAsInt() - 1, z.get(2).getAsInt() - 1)));
            }
        }
        return n;
    }

    /**
     * Où poser un bloc Porte pour ce clic : devant un bloc Porte déjà posé, dans l'ouverture
     * d'un mur de la boîte, ou sur le bloc visé ; null s'il n'y a pas de place.
     */
    public static BlockPos doorTarget(Level lv, BlockPos hit, Direction face, BoundingBox box) {
        BlockState st = lv.getBlockState(hit);
        // Sur un bloc Porte : le suivant se pose devant.
        if (st.is(FoxBlocks.DONJON_PORTE.get())) {
            BlockPos n = hit.relative(face);
            return lv.getBlockState(n).canBeReplaced() ? n : null;
        }
        if (box != null) {
            // La case libre devant, si elle est sur un mur de la boîte ; le bloc visé, s'il est
            // sur un mur ; sinon, depuis l'intérieur, la case libre du mur la plus proche
            // (4 blocs au plus dans chaque direction).
            BlockPos front = hit.relative(face);
            // First choice: the free cell in front, when it lies on a wall plane of the box, as
            // when clicking the side of a hole in the wall. Second choice: the hit block itself,
            // when it is clicked from the side and lies on a wall, so solid wall blocks can be
            // replaced directly.
            if (lv.getBlockState(front).canBeReplaced() && sideOf(box, front) != null) return front;
            if (face.getAxis().isHorizontal() && !st.isAir() && !isMarker(st) && sideOf(box, hit) != null) return hit;
            // Third choice, for a click from inside the room: from the free cell in front, walk up
            // to 4 cells in each horizontal direction through replaceable cells. The first cell
            // found on the wall facing that direction is a candidate, and the nearest candidate
            // wins. Example: from a cell 2 blocks east of the west wall, walking west reaches that
            // wall after 2 steps.
            if (lv.getBlockState(front).canBeReplaced() && box.isInside(front) && sideOf(box, front) == null) {
                BlockPos best = null;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos c = front;
                    for (int i = 0; i < 4; i++) {
                        c = c.relative(d);
                        if (!box.isInside(c) || !lv.getBlockState(c).canBeReplaced()) break;
                        if (sideOf(box, c) == d) {
                            if (best == null || c.distSqr(front) < best.distSqr(front)) best = c;
                            break;
                        }
                    }
                }
                if (best != null) return best;
            }
        }
        // When the box rules give nothing, or there is no box: a click on the top of a block
        // places the marker above it, and a side click on a solid non-marker block replaces that
        // block. Other cases, such as clicking an underside, give null.
        if (face == Direction.UP && lv.getBlockState(hit.above()).canBeReplaced()) return hit.above();
        if (face.getAxis().isHorizontal() && !st.isAir() && !isMarker(st)) return hit;
        return null;
    }

    /** Une porte sur un mur de la boîte (ou une trappe au plafond, au sol) : sa case de
     *  référence, son côté, sa place le long du mur, sa hauteur et ses dimensions. */
    public record DoorSpot(BlockPos pos, Direction side, int along, int y, int w, int h) {}

    /** Un repère mal posé, et pourquoi. */
    public record Bad(BlockPos pos, String why) {}

    /** Une colonne / une rangée de la grille entièrement traversable ? (passage auto) */
    private static boolean column(boolean[][] t, int a, int y0, int y1) {
        // Tests one column a of the through-grid from row y0 to y1 inclusive. analyse uses it to
        // widen the automatic passage sideways.
        for (int y = y0; y <= y1; y++) if (!t[a][y]) return false;
        return true;
    }

    /**
     * The same test along row y from column a0 to a1 inclusive. Together with column, it keeps the
     * grown passage a rectangle made only of traversable cells.
     */
    private static boolean row(boolean[][] t, int y, int a0, int a1) {
        for (int a = a0; a <= a1; a++) if (!t[a][y]) return false;
        return true;
    }

    /** Le passage d'un modèle de porte (2 de profondeur) : son rectangle, s'il est plein, et
     *  s'il a été trouvé tout seul (sans blocs Porte). */
    public record Passage(char axis, int a0, int y0, int w, int h, boolean full, boolean auto) {}

    /** La pièce trouvée : sa boîte (coins compris) et tous les repères posés à l'intérieur. */
    public record Room(BoundingBox box, List<DoorSpot> doors, List<BlockPos> chests, List<BlockPos> barrels,
                       List<int[]> mobs, List<String> problems, List<Bad> bad, Passage passage,
                       List<int[]> events, List<DoorSpot> secrets, List<Seuil> seuils) {}

    /** Une ouverture de blocs Porte posée à l'intérieur de la boîte (la porte de façade). */
    public record Seuil(List<BlockPos> cells, Direction.Axis normal, int a0, int y0, int w, int h) {}

    /** Les coins posés à moins de {@code r} blocs d'{@code at}, section par section. */
    public static List<BlockPos> corners(Level lv, BlockPos at, int r) {
        // Whole chunks overlapping the square X/Z range are scanned, so corners a little beyond r
        // in X or Z are returned too; Y is filtered per 16-block section. With r = 48 and at.x =
        // 100, chunk X runs from 52 >> 4 = 3 to 148 >> 4 = 9, seven chunks.
        List<BlockPos> out = new ArrayList<>();
        Block coin = FoxBlocks.DONJON_COIN.get();
        for (int cx = (at.getX() - r) >> 4; cx <= (at.getX() + r) >> 4; cx++)
            for (int cz = (at.getZ() - r) >> 4; cz <= (at.getZ() + r) >> 4; cz++) {
                // Unloaded chunks are skipped rather than loaded, so corners in unloaded terrain
                // are invisible to every search built on this method.
                if (!lv.hasChunk(cx, cz)) continue;
                LevelChunk ch = lv.getChunk(cx, cz);
                LevelChunkSection[] secs = ch.getSections();
                for (int i = 0; i < secs.length; i++) {
                    LevelChunkSection s = secs[i];
                    // Empty sections, and sections whose palette cannot hold a corner according to
                    // maybeHas, are skipped before the 4096-cell scan.
                    if (s == null || s.hasOnlyAir() || !s.maybeHas(b -> b.is(coin))) continue;
                    // The section index becomes a world section Y, shifted to the block Y of its
                    // bottom layer. A section is kept when any of its 16 layers lies within r of
                    // at vertically.
                    int by = lv.getSectionYFromSectionIndex(i) << 4;
                    if (by + 15 < at.getY() - r || by > at.getY() + r) continue;
                    for (int y = 0; y < 16; y++)
                        for (int z = 0; z < 16; z++)
                            for (int x = 0; x < 16; x++)
                                if (s.getBlockState(x, y, z).is(coin))
                                    out.add(new BlockPos((cx << 4) + x, by + y, (cz << 4) + z));
                }
            }
        return out;
    }

    /** Les boîtes de la liste : une par couple de coins de même numéro. */
    public static List<BoundingBox> boxes(Level lv, List<BlockPos> cs) {
        // Pair numbers are read once into k. Every two list entries with equal non-zero numbers then form a
        // box, so n corners take n(n−1)/2 comparisons, and three corners sharing a number yield
        // three boxes.
        int[] k = new int[cs.size()];
        for (int i = 0; i < cs.size(); i++) k[i] = pair(lv, cs.get(i));
        List<BoundingBox> out = new ArrayList<>();
        for (int i = 0; i < cs.size(); i++)
            for (int j = i + 1; j < cs.size(); j++)
                if (k[i] > 0 && k[i] == k[j]) out.add(BoundingBox.fromCorners(cs.get(i), cs.get(j)));
        return out;
    }

    /** La plus petite boîte qui contient {@code at}, sinon la plus petite à un bloc près. */
    public static BoundingBox boxAt(Level lv, List<BlockPos> cs, BlockPos at) {
        // The smallest box by volume wins, so a small room nested in a large one is chosen when
        // the position is inside both. If no box holds the position, the smallest box that holds
        // it once grown by one block is used, which covers a player standing just outside a wall.
        // Null when neither exists.
        BoundingBox best = null, near = null;
        long vol = Long.MAX_VALUE, volNear = Long.MAX_VALUE;
        for (BoundingBox b : boxes(lv, cs)) {
            long v = (long) b.getXSpan() * b.getYSpan() * b.getZSpan();
            if (b.isInside(at)) { if (v < vol) { vol = v; best = b; } }
            else if (b.inflatedBy(1).isInside(at) && v < volNear) { volNear = v; near = b; }
        }
        return best != null ? best : near;
    }

    /** La pièce la plus petite autour d'{@code at}, ou null. */
    public static Room find(Level lv, BlockPos at) {
        // Corners are gathered around the same position the box must hold, and the chosen box is
        // analysed fresh on every call. Nothing is cached, so the result always reflects the
        // current blocks.
        BoundingBox b = boxAt(lv, corners(lv, at, SEARCH), at);
        return b == null ? null : analyse(lv, b);
    }

    /**
     * Scans every cell of the box once to sort markers by kind, then derives in order: the through
     * passage for two-deep door models, wall doors from Porte markers on the walls, façade
     * thresholds from Porte markers inside, secret doors from fragile-wall markers, and hatches
     * from trappe markers. Malformed groups go to bad with a reason instead of failing; only the
     * oversize check goes to problems.
     */
    public static Room analyse(Level lv, BoundingBox b) {
        List<DoorSpot> doors = new ArrayList<>();
        List<BlockPos> chests = new ArrayList<>();
        List<BlockPos> barrels = new ArrayList<>();
        List<BlockPos> porte = new ArrayList<>(), trappe = new ArrayList<>();
        List<int[]> mobs = new ArrayList<>(); // {x,y,z,sorte} : 0 monstre, 1 élite, 2 boss, 3 minerai
        List<int[]> events = new ArrayList<>(); // {x,y,z,sorte,face}
        List<String> problems = new ArrayList<>();
        List<Bad> bad = new ArrayList<>();
        // Spans count blocks inclusively, so local coordinates run from 0 to span − 1. Every rule
        // below treats 0 and span − 1 as the box's own wall, floor and ceiling layers.
        int sx = b.getXSpan(), sy = b.getYSpan(), sz = b.getZSpan();

        // Les repères de la boîte, par sorte.
        for (BlockPos p : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(),
                b.maxX(), b.maxY(), b.maxZ())) {
            BlockState st = lv.getBlockState(p);
            if (!isMarker(st)) continue;
            if (st.is(FoxBlocks.DONJON_PORTE.get())) porte.add(p.immutable());
            else if (st.is(FoxBlocks.DONJON_TRAPPE.get())) trappe.add(p.immutable());
            else if (st.is(FoxBlocks.DONJON_COFFRE.get())) chests.add(p.immutable());
            else if (st.is(FoxBlocks.DONJON_TONNEAU.get())) barrels.add(p.immutable());
            else if (st.is(FoxBlocks.DONJON_MONSTRE.get())) mobs.add(new int[]{p.getX(), p.getY(), p.getZ(), 0});
            else if (st.is(FoxBlocks.DONJON_ELITE.get())) mobs.add(new int[]{p.getX(), p.getY(), p.getZ(), 1});
            else if (st.is(FoxBlocks.DONJON_BOSS.get())) mobs.add(new int[]{p.getX(), p.getY(), p.getZ(), 2});
            else if (st.is(FoxBlocks.DONJON_MINERAI.get())) mobs.add(new int[]{p.getX(), p.getY(), p.getZ(), 3});
            else if (st.is(FoxBlocks.DONJON_ARENE.get())) events.add(new int[]{p.getX(), p.getY(), p.getZ(), EV_ARENE, 0});
            else if (st.is(FoxBlocks.DONJON_INTERRUPTEUR.get()))
                // La face de l'interrupteur dit où se pose le bouton ou le levier.
                events.add(new int[]{p.getX(), p.getY(), p.getZ(), EV_INTER,
                        st.getValue(DonjonInterrupteurBlock.FACING).get3DDataValue()});
            else if (st.is(FoxBlocks.DONJON_RECOMPENSE.get())) events.add(new int[]{p.getX(), p.getY(), p.getZ(), EV_RECOMP, 0});
            else if (st.is(FoxBlocks.DONJON_PIEGE.get())) events.add(new int[]{p.getX(), p.getY(), p.getZ(), EV_PIEGE, 0});
            else if (st.is(FoxBlocks.DONJON_MUR.get())) events.add(new int[]{p.getX(), p.getY(), p.getZ(), EV_MUR, 0});
        }

        // Le PASSAGE : seulement pour une boîte de 2 de profondeur (un modèle de porte).
        Passage passage = null;
        // Z is tested first, so a box that is 2 deep in both X and Z is read as crossed along Z.
        // Any other box gets no passage at all.
        char axis = sz == 2 ? 'z' : sx == 2 ? 'x' : 0; // l'axe qui traverse
        if (axis != 0 && !porte.isEmpty()) {
            // Dessiné en blocs Porte : leur rectangle, et s'il est plein.
            Set<Long> cells = new HashSet<>();
            int a0 = Integer.MAX_VALUE, a1 = Integer.MIN_VALUE;
            int y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
            for (BlockPos p : porte) {
                // a is the position across the opening, measured from the box minimum along the
                // axis that is not crossed. y is the local height.
                int a = axis == 'z' ? p.getX() - b.minX() : p.getZ() - b.minZ();
                int y = p.getY() - b.minY();
                // Each (a, y) cell is packed into one long, with a in the high 32 bits and y in
                // the low 32 bits, so Porte blocks on both layers of the model count once.
                // Example: a = 2, y = 1 gives 0x0000000200000001.
                cells.add(((long) a << 32) | (y & 0xFFFFFFFFL));
                a0 = Math.min(a0, a); a1 = Math.max(a1, a);
                y0 = Math.min(y0, y); y1 = Math.max(y1, y);
            }
            // full holds when every cell of the bounding rectangle has a marker. Porte blocks at a
            // = 1..3, y = 0..3 give 12 cells for a 3 × 4 rectangle; with one removed, 11 ≠ 12.
            int w = a1 - a0 + 1, h = y1 - y0 + 1;
            passage = new Passage(axis, a0, y0, w, h, cells.size() == w * h, false);
        } else if (axis != 0) {
            // Sans blocs Porte : les cases d'air de part en part, élargies tant que les
            // colonnes et rangées voisines se laissent traverser.
            int len = axis == 'z' ? sx : sz;
            int n = 0, a0 = Integer.MAX_VALUE, a1 = Integer.MIN_VALUE, y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
            // thru[a][y] covers both layers of the two-deep box at once: f0 lies on the minimum
            // layer and f1 one step along the crossing axis.
            boolean[][] thru = new boolean[len][sy];
            for (int a = 0; a < len; a++)
                for (int y = 0; y < sy; y++) {
                    BlockPos f0 = axis == 'z' ? new BlockPos(b.minX() + a, b.minY() + y, b.minZ())
                                              : new BlockPos(b.minX(), b.minY() + y, b.minZ() + a);
                    BlockPos f1 = axis == 'z' ? f0.south() : f0.east();
                    BlockState s0 = lv.getBlockState(f0), s1 = lv.getBlockState(f1);
                    // Traversable : aucun des deux blocs n'est plein, ni un coin.
                    thru[a][y] = !s0.isCollisionShapeFullBlock(lv, f0) && !s1.isCollisionShapeFullBlock(lv, f1)
                            && !s0.is(FoxBlocks.DONJON_COIN.get()) && !s1.is(FoxBlocks.DONJON_COIN.get());
                    // Only cells that are air on both layers set the first rectangle, as their
                    // bounding box. Cells that are merely passable, without a full collision
                    // shape, count only when widening.
                    if (s0.isAir() && s1.isAir()) { n++; a0 = Math.min(a0, a); a1 = Math.max(a1, a); y0 = Math.min(y0, y); y1 = Math.max(y1, y); }
                }
            if (n > 0) {
                // Each pass tries to push all four sides out by one, and passes repeat until no
                // side can move. A side moves only when the whole new column or row is
                // traversable.
                boolean grew = true;
                while (grew) { grew = false;
                    if (a0 > 0 && column(thru, a0 - 1, y0, y1)) { a0--; grew = true; }
                    if (a1 < len - 1 && column(thru, a1 + 1, y0, y1)) { a1++; grew = true; }
                    if (y0 > 0 && row(thru, y0 - 1, a0, a1)) { y0--; grew = true; }
                    if (y1 < sy - 1 && row(thru, y1 + 1, a0, a1)) { y1++; grew = true; }
                }
                // The rectangle may still hold blocked cells from the first air bounding box, for
                // example two air holes split by a solid block. Fullness is therefore checked
                // again over every column.
                boolean full = true;
                for (int a = a0; a <= a1 && full; a++) full = column(thru, a, y0, y1);
                passage = new Passage(axis, a0, y0, a1 - a0 + 1, y1 - y0 + 1, full, true);
            }
        }

        Map<Direction, List<BlockPos>> byFace = new EnumMap<>(Direction.class);
        List<BlockPos> inner = new ArrayList<>(); // blocs Porte posés dans la boîte : seuils
        // Porte markers on exactly one wall plane are grouped per wall. A marker on no wall sits
        // either in a vertical edge of the box, which is rejected, or inside the box, where it
        // becomes part of a threshold.
        for (BlockPos p : porte) {
            Direction side = sideOf(b, p);
            if (side == null) {
                int lx = p.getX() - b.minX(), lz = p.getZ() - b.minZ();
                boolean edge = (lx == 0 || lx == sx - 1) && (lz == 0 || lz == sz - 1);
                if (edge) bad.add(new Bad(p, "dans un angle de la boîte"));
                else inner.add(p);
                continue;
            }
            byFace.computeIfAbsent(side, k -> new ArrayList<>()).add(p);
        }
        // Chaque mur : ses blocs Porte voisins forment une porte ; un bloc seul vaut une
        // porte standard 3 × 4.
        for (var en : byFace.entrySet()) {
            Direction side = en.getKey();
            boolean zWall = side.getAxis() == Direction.Axis.Z;
            int len = zWall ? sx : sz;
            Set<BlockPos> left = new HashSet<>(en.getValue());
            // Each wall is split into groups connected along the wall and up or down, by a
            // breadth-first flood that removes cells from left as it goes. Each group becomes
            // exactly one door or one bad entry.
            while (!left.isEmpty()) {
                BlockPos s0 = left.iterator().next();
                List<BlockPos> comp = new ArrayList<>();
                ArrayDeque<BlockPos> q = new ArrayDeque<>(List.of(s0));
                left.remove(s0);
                while (!q.isEmpty()) {
                    BlockPos c = q.poll();
                    comp.add(c);
                    for (BlockPos n : zWall ? new BlockPos[]{c.east(), c.west(), c.above(), c.below()}
                            : new BlockPos[]{c.north(), c.south(), c.above(), c.below()})
                        if (left.remove(n)) q.add(n);
                }
                int a0 = Integer.MAX_VALUE, a1 = Integer.MIN_VALUE, y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
                for (BlockPos c : comp) {
                    int a = zWall ? c.getX() - b.minX() : c.getZ() - b.minZ();
                    int y = c.getY() - b.minY();
                    a0 = Math.min(a0, a); a1 = Math.max(a1, a); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                }
                int w, h, along, y = y0;
                BlockPos anchor = comp.get(0);
                // A single marker stands for a standard 3 × 4 door whose centre column and bottom
                // row are that block. Otherwise along is the centre column, rounded up: a0 = 4
                // with w = 3 gives along 5, and with w = 4 gives along 6.
                if (comp.size() == 1) { w = 3; h = 4; along = a0; }
                else { w = a1 - a0 + 1; h = y1 - y0 + 1; along = a0 + w / 2;
                    if (comp.size() != w * h) { bad.add(new Bad(anchor, "ouverture pas pleine : remplis tout le rectangle " + w + " × " + h)); continue; }
                }
                // start is the first column of the opening. The checks keep one wall column at
                // each end, plus a floor row and a ceiling row. With len = 10, openings must lie
                // within columns 1 to 8, so a single marker at column 1 fails because its 3-wide
                // door starts at 0. With sy = 6, y = 1 and h = 4 end on row 4, which passes.
                int start = along - w / 2;
                if (start < 1 || start + w - 1 > len - 2) { bad.add(new Bad(anchor, "trop près d'un angle (" + w + " de large)")); continue; }
                if (y < 1 || y + h > sy - 1) { bad.add(new Bad(anchor, "l'ouverture (" + h + " de haut) sort du mur")); continue; }
                if (h < 2) { bad.add(new Bad(anchor, "ouverture trop basse (2 de haut au moins)")); continue; }
                // The reference cell is the centre column at the bottom row, on the wall's own
                // layer. wallCell computes the same cell for the other door kinds.
                BlockPos pos = zWall
                        ? new BlockPos(b.minX() + along, b.minY() + y, side == Direction.NORTH ? b.minZ() : b.maxZ())
                        : new BlockPos(side == Direction.WEST ? b.minX() : b.maxX(), b.minY() + y, b.minZ() + along);
                doors.add(new DoorSpot(pos, side, along, y, w, h));
            }
        }

        // Les SEUILS : les blocs Porte posés à l'intérieur de la boîte, groupés en ouvertures
        // verticales pleines.
        List<Seuil> seuils = new ArrayList<>();
        {
            // Inner Porte blocks are grouped with all six neighbours, since a threshold can stand
            // anywhere in the box. Each group must then turn out to be a flat vertical rectangle.
            Set<BlockPos> leftIn = new HashSet<>(inner);
            while (!leftIn.isEmpty()) {
                BlockPos s0 = leftIn.iterator().next();
                List<BlockPos> comp = new ArrayList<>();
                ArrayDeque<BlockPos> q = new ArrayDeque<>(List.of(s0));
                leftIn.remove(s0);
                while (!q.isEmpty()) {
                    BlockPos c = q.poll();
                    comp.add(c);
                    for (Direction d : Direction.values()) { BlockPos n = c.relative(d); if (leftIn.remove(n)) q.add(n); }
                }
                int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
                for (BlockPos c : comp) { x0 = Math.min(x0, c.getX()); x1 = Math.max(x1, c.getX()); y0 = Math.min(y0, c.getY()); y1 = Math.max(y1, c.getY()); z0 = Math.min(z0, c.getZ()); z1 = Math.max(z1, c.getZ()); }
                Direction.Axis normal;
                // A group spread in X at one Z faces along Z, and one spread in Z at one X faces
                // along X. A group spread in both is not vertical and is rejected in the last
                // branch.
                if (z0 == z1 && x0 != x1) normal = Direction.Axis.Z;
                else if (x0 == x1 && z0 != z1) normal = Direction.Axis.X;
                else if (x0 == x1) {
                    // Une seule colonne : le mur est du côté où il y a le plus de blocs autour.
                    normal = Direction.Axis.X;
                    // For a single column, the wall direction comes from its non-air neighbours:
                    // east and west count for alongX, north and south for alongZ. Example: a
                    // column 3 high with stone on both X sides and air on both Z sides gives
                    // alongX 6 and alongZ 0, so the wall runs along X and the opening faces Z.
                    int alongX = 0, alongZ = 0;
                    for (int y = y0; y <= y1; y++) { if (!lv.getBlockState(new BlockPos(x0 - 1, y, z0)).isAir()) alongX++; if (!lv.getBlockState(new BlockPos(x0 + 1, y, z0)).isAir()) alongX++; if (!lv.getBlockState(new BlockPos(x0, y, z0 - 1)).isAir()) alongZ++; if (!lv.getBlockState(new BlockPos(x0, y, z0 + 1)).isAir()) alongZ++; }
                    if (alongX >= alongZ) normal = Direction.Axis.Z;
                } else { bad.add(new Bad(comp.get(0), "ouverture pas verticale : les blocs Porte d'une ouverture vont dans un seul mur")); continue; }
                int w = normal == Direction.Axis.Z ? x1 - x0 + 1 : z1 - z0 + 1;
                int h = y1 - y0 + 1;
                Set<BlockPos> inComp = new HashSet<>(comp);
                boolean holes = false;
                // A rectangle cell without a marker is a hole only when it is air. A solid block
                // inside the rectangle, such as part of an arch, is accepted.
                for (int a = 0; a < w && !holes; a++) for (int y = y0; y <= y1 && !holes; y++) {
                    BlockPos c = normal == Direction.Axis.Z ? new BlockPos(x0 + a, y, z0) : new BlockPos(x0, y, z0 + a);
                    if (!inComp.contains(c) && lv.getBlockState(c).isAir()) holes = true;
                }
                if (holes) { bad.add(new Bad(comp.get(0), "ouverture pas pleine : un bloc Porte dans chaque case vide du rectangle " + w + " × " + h)); continue; }
                if (h < 2) { bad.add(new Bad(comp.get(0), "remplis toute l'ouverture de blocs Porte (2 de haut au moins)")); continue; }
                // a0 and y0 are stored as world X or Z and world Y, not as local values. projected
                // and seuilSurface subtract the box minimum themselves.
                seuils.add(new Seuil(comp, normal, normal == Direction.Axis.Z ? x0 : z0, y0, w, h));
            }
        }

        // Les PORTES SECRÈTES : les murs fragiles, un rectangle plein sur un seul mur.
        List<DoorSpot> secrets = new ArrayList<>();
        {
            // Only fragile-wall events that lie on a wall plane are grouped. The others stay in
            // events and reach the template's event list, but give no secret door.
            Map<Direction, List<BlockPos>> murBy = new EnumMap<>(Direction.class);
            for (int[] ev : events) if (ev[3] == EV_MUR) {
                BlockPos p = new BlockPos(ev[0], ev[1], ev[2]);
                Direction side = sideOf(b, p);
                if (side != null) murBy.computeIfAbsent(side, k -> new ArrayList<>()).add(p);
            }
            for (var en : murBy.entrySet()) {
                Direction side = en.getKey();
                boolean zWall = side.getAxis() == Direction.Axis.Z;
                int len = zWall ? sx : sz;
                Set<BlockPos> left = new HashSet<>(en.getValue());
                while (!left.isEmpty()) {
                    BlockPos s0 = left.iterator().next();
                    List<BlockPos> comp = new ArrayList<>();
                    ArrayDeque<BlockPos> q = new ArrayDeque<>(List.of(s0));
                    left.remove(s0);
                    while (!q.isEmpty()) {
                        BlockPos c = q.poll();
                        comp.add(c);
                        for (BlockPos n : zWall ? new BlockPos[]{c.east(), c.west(), c.above(), c.below()}
                                : new BlockPos[]{c.north(), c.south(), c.above(), c.below()})
                            if (left.remove(n)) q.add(n);
                    }
                    int a0 = Integer.MAX_VALUE, a1 = Integer.MIN_VALUE, y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
                    for (BlockPos c : comp) {
                        int a = zWall ? c.getX() - b.minX() : c.getZ() - b.minZ();
                        int y = c.getY() - b.minY();
                        a0 = Math.min(a0, a); a1 = Math.max(a1, a); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                    }
                    // Unlike normal doors, a fragile wall must be a full rectangle at least 2
                    // high, with no single-block shortcut. It must also keep clear of the vertical
                    // edges and of the floor and ceiling layers. Its reference cell is the centre
                    // column, rounded up, on the bottom row.
                    int w = a1 - a0 + 1, h = y1 - y0 + 1;
                    BlockPos anchor = comp.get(0);
                    if (comp.size() != w * h) { bad.add(new Bad(anchor, "mur fragile pas plein : remplis tout le rectangle " + w + " × " + h)); continue; }
                    if (h < 2) { bad.add(new Bad(anchor, "mur fragile trop bas (2 de haut au moins, on passe par là)")); continue; }
                    if (a0 < 1 || a1 > len - 2 || y0 < 1 || y1 > sy - 2) { bad.add(new Bad(anchor, "mur fragile trop près d'un angle, du sol ou du plafond de la boîte")); continue; }
                    int along = a0 + w / 2;
                    secrets.add(new DoorSpot(wallCell(b, side, along, y0), side, along, y0, w, h));
                }
            }
        }

        // Les TRAPPES : sur le plafond ou le sol de la boîte, un rectangle plein.
        Map<Direction, List<BlockPos>> byLayer = new EnumMap<>(Direction.class);
        // Hatches must lie strictly inside the ceiling or floor layer. Each layer is then flooded
        // in the four horizontal directions only.
        for (BlockPos p : trappe) {
            Direction side = trapSide(b, p);
            if (side == null) { bad.add(new Bad(p, "trappe : dans le plafond ou le sol de la boîte, pas sur un bord")); continue; }
            byLayer.computeIfAbsent(side, k -> new ArrayList<>()).add(p);
        }
        for (var en : byLayer.entrySet()) {
            Direction side = en.getKey();
            Set<BlockPos> left = new HashSet<>(en.getValue());
            while (!left.isEmpty()) {
                BlockPos s0 = left.iterator().next();
                List<BlockPos> comp = new ArrayList<>();
                ArrayDeque<BlockPos> q = new ArrayDeque<>(List.of(s0));
                left.remove(s0);
                while (!q.isEmpty()) {
                    BlockPos c = q.poll();
                    comp.add(c);
                    for (BlockPos n : new BlockPos[]{c.east(), c.west(), c.north(), c.south()})
                        if (left.remove(n)) q.add(n);
                }
                int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
                for (BlockPos c : comp) {
                    x0 = Math.min(x0, c.getX() - b.minX()); x1 = Math.max(x1, c.getX() - b.minX());
                    z0 = Math.min(z0, c.getZ() - b.minZ()); z1 = Math.max(z1, c.getZ() - b.minZ());
                }
                // For a hatch the DoorSpot fields are reused: along holds the local X centre, y
                // holds the local Z centre rather than a height, w is the X extent and h the Z
                // extent. Example: cells at local x 3..5 and z 2..3 give w 3, h 2, along 4 and y
                // 3.
                int w = x1 - x0 + 1, h = z1 - z0 + 1;
                if (comp.size() != w * h) { bad.add(new Bad(comp.get(0), "trappe pas pleine : remplis tout le rectangle " + w + " × " + h)); continue; }
                int ax = x0 + w / 2, az = z0 + h / 2;
                // The reference cell lies on the ceiling layer for UP and on the floor layer for
                // DOWN. These spots join the door list, so callers tell them apart by a side on
                // the Y axis.
                doors.add(new DoorSpot(new BlockPos(b.minX() + ax, side == Direction.UP ? b.maxY() : b.minY(), b.minZ() + az), side, ax, az, w, h));
            }
        }

        // Only an oversize box is a problem at this stage. Marker mistakes were put in bad, and
        // problemsFor turns them into messages.
        if (sx > 64 || sz > 64 || sy > 48)
            problems.add("pièce trop grande (64 × 48 × 64 au plus)");
        return new Room(b, doors, chests, barrels, mobs, problems, bad, passage, events, secrets, seuils);
    }

    /** Ce qui manque à la pièce pour prendre la catégorie {@code cat}. Sans catégorie,
     *  elle est vue comme une salle, sans le contrôle des seuils. */
    public static List<String> problemsFor(Room r, String cat) {
        // Starts from the room's own problems, then adds the category rules. porte and prefab
        // ignore the bad list. An empty result means the piece can be saved; savePiece refuses on
        // the first entry.
        List<String> out = new ArrayList<>(r.problems());
        boolean anyCat = cat == null;
        // A null category is checked as a room, but anyCat skips the threshold rule, so a
        // category-free check does not object to a façade door.
        if (cat == null) cat = "salle";
        switch (cat) {
            case "porte" -> {
                Passage p = r.passage();
                // Un modèle de porte : 2 de profondeur et un passage rectangulaire plein.
                if (Math.min(r.box().getXSpan(), r.box().getZSpan()) != 2) {
                    out.add("un modèle de porte fait 2 de profondeur (les deux murs)"); break;
                }
                if (p == null) {
                    out.add("aucun passage : laisse l'ouverture vide de part en part, "
                            + "ou remplis-la de blocs Porte"); break;
                }
                // The wording depends on how the passage was found. For an automatic passage, a
                // solid block cuts the opening. For a marked one, the Porte rectangle has gaps.
                if (!p.full()) out.add(p.auto()
                    ? "passage pas rectangulaire : un bloc plein coupe l'ouverture ("
                        + p.w() + " × " + p.h() + ")"
                    : "passage pas plein : remplis tout le rectangle " + p.w() + " × " + p.h()
                        + " de blocs Porte (ou retire-les tous)");
            }
            case "prefab" -> { }
            default -> {
                // Every bad marker from analyse becomes one message with its position. A room with
                // any malformed door, threshold, fragile wall or hatch therefore cannot be saved.
                for (Bad bd : r.bad())
                    out.add("porte en " + bd.pos().toShortString() + " : " + bd.why());
                // Une Entrée : une seule porte de façade dans la boîte, et avec elle une seule
                // porte sur le mur. Ailleurs, pas de porte dans la boîte.
                if (cat.equals("entree")) {
                    if (r.seuils().size() > 1) out.add("une seule porte de façade (vers le dehors) dans la boîte : "
                        + r.seuils().size() + " marquées");
                    else if (r.seuils().size() == 1 && r.doors().size() != 1)
                        out.add("avec la porte de la façade marquée, une seule porte sur le mur de la boîte : "
                            + "celle qui continue le donjon");
                } else if (!anyCat) for (Seuil s : r.seuils())
                    out.add("porte en " + s.cells().get(0).toShortString()
                        + " : dans la boîte, une porte n'est permise qu'à une Entrée (la porte de sa façade)"
                        + " · pour une salle, pose-la sur le mur de la boîte");
                // An empty door list fails every room category. For an Entrée the text says the
                // outside opening is found automatically, so only the inner door needs marking.
                if (r.doors().isEmpty()) out.add(cat.equals("entree")
                    ? "aucune porte : marque la porte qui continue le donjon (mode Porte)"
                    + " · l'ouverture vers le dehors est trouvée toute seule"
                    : "aucune porte : remplis une ouverture de blocs Porte (mode Porte)");
                // Boss et trésor : des portes aux tailles de la grille, et pas de trappe.
                if (cat.equals("boss") || cat.equals("tresor"))
                    for (DoorSpot d : r.doors())
                        if (!((d.w() == 1 && d.h() == 2) || (d.w() == 3 && d.h() == 4) || (d.w() == 5 && d.h() == 6)))
                            out.add("porte " + d.w() + " × " + d.h() + " : la grille de la salle fait 1 × 2, 3 × 4 ou 5 × 6");
                // One message is enough for hatches, hence the break after the first one found.
                if (cat.equals("boss") || cat.equals("tresor"))
                    for (DoorSpot d : r.doors()) if (d.side().getAxis() == Direction.Axis.Y) {
                        out.add("pas de trappe dans la salle " + (cat.equals("boss") ? "du boss" : "du trésor") + " (sa grille va dans un mur)");
                        break;
                    }
                if (cat.equals("tresor") && r.chests().isEmpty())
                    out.add("aucune place Coffre : marque-en au moins une (la plus au milieu devient le coffre épique)");
            }
        }
        return out;
    }

    /** La face (plafond ou sol) de la boîte qui porte ce repère, ou null s'il n'y est pas
     *  ou s'il est sur un bord. */
    public static Direction trapSide(BoundingBox b, BlockPos p) {
        // Positions on an X or Z wall, including the rims of the ceiling and floor, give null, so
        // a hatch always has wall on all four sides. Y must be exactly the top or bottom layer.
        if (p.getX() <= b.minX() || p.getX() >= b.maxX()
                || p.getZ() <= b.minZ() || p.getZ() >= b.maxZ()) return null;
        return p.getY() == b.maxY() ? Direction.UP : p.getY() == b.minY() ? Direction.DOWN : null;
    }

    /** Pourquoi une porte n'est pas sur le mur de la boîte : hors de la boîte en hauteur, ou
     *  à combien de blocs du mur le plus proche. */
    static String offWall(BoundingBox b, BlockPos p) {
        // A position above or below the box is described by height alone. Otherwise the message
        // names the nearest wall and the distance to it.
        if (p.getY() < b.minY() || p.getY() > b.maxY())
            return "hors de la boîte (trop " + (p.getY() < b.minY() ? "bas" : "haut") + ")";
        int lx = p.getX() - b.minX(), lz = p.getZ() - b.minZ();
        int sx = b.getXSpan(), sz = b.getZSpan();
        // Distance à chaque mur : nord, sud, est, ouest.
        int[] d = {lz, sz - 1 - lz, sx - 1 - lx, lx};
        String[] nom = {"nord", "sud", "est", "ouest"};
        int best = 0;
        for (int i = 1; i < 4; i++) if (d[i] < d[best]) best = i;
        int n = d[best];
        return "pas sur le mur de la boîte : " + n + " bloc" + (n > 1 ? "s" : "")
            + " en dedans du mur " + nom[best]
            + " · déplace un coin pour que ce mur passe par la porte,"
            + " ou pose-la sur le mur";
    }

    /** Ce bloc fait-il partie d'un seuil de la pièce ? */
    static boolean seuilAt(Room r, BlockPos p) {
        // Scans every threshold's cells in turn. capture calls this for each Porte marker so that
        // threshold markers become air instead of a door fill.
        for (Seuil s : r.seuils()) if (s.cells().contains(p)) return true;
        return false;
    }

    /** Le mur de la boîte qui porte ce bloc, ou null s'il n'est sur aucun mur (ou dans un angle). */
    public static Direction sideOf(BoundingBox b, BlockPos p) {
        // Exactly one wall flag must be set: cells on two walls, in the vertical edges, give null,
        // as do cells on no wall. Y only has to lie within the box, so the ceiling and floor rims
        // of a wall still count as that wall.
        int lx = p.getX() - b.minX(), lz = p.getZ() - b.minZ();
        boolean w = lx == 0, e = lx == b.getXSpan() - 1, n = lz == 0, s = lz == b.getZSpan() - 1;
        if ((w ? 1 : 0) + (e ? 1 : 0) + (n ? 1 : 0) + (s ? 1 : 0) != 1) return null;
        if (p.getY() < b.minY() || p.getY() > b.maxY()) return null;
        return w ? Direction.WEST : e ? Direction.EAST : n ? Direction.NORTH : Direction.SOUTH;
    }

    /** Les cases (locales) du cadre d'une porte : deux montants et le linteau. */
    static List<int[]> ring(BoundingBox b, DoorSpot d) {
        // Coordinates are local to the box. The jambs are the columns just left and right of the
        // opening, on every row of its height, and the lintel is the row just above. Example: w 3
        // gives a0 −1, jambs at offsets −2 and 2, and a lintel over −1..1 on row y + h.
        List<int[]> out = new ArrayList<>();
        if (d.side().getAxis() == Direction.Axis.Y) return out; // pas de cadre pour une trappe
        int lx = d.pos().getX() - b.minX(), lz = d.pos().getZ() - b.minZ();
        int a0 = -(d.w() / 2);
        boolean z = d.side().getAxis() == Direction.Axis.Z;
        for (int dy = 0; dy < d.h(); dy++)
            for (int k : new int[]{a0 - 1, a0 + d.w()})
                out.add(z ? new int[]{lx + k, d.y() + dy, lz} : new int[]{lx, d.y() + dy, lz + k});
        for (int k = a0; k < a0 + d.w(); k++)
            out.add(z ? new int[]{lx + k, d.y() + d.h(), lz} : new int[]{lx, d.y() + d.h(), lz + k});
        return out;
    }

    /** Les cases (locales) d'une ouverture. */
    static List<int[]> opening(BoundingBox b, DoorSpot d) {
        // Offsets start at −(w / 2) from the reference cell, matching how analyse centres along: w
        // 3 covers −1..1, and w 4 covers −2..1. A hatch spreads in X and Z on its layer; a wall
        // door spreads along the wall and upward from its bottom row.
        List<int[]> out = new ArrayList<>();
        int lx = d.pos().getX() - b.minX(), lz = d.pos().getZ() - b.minZ();
        int a0 = -(d.w() / 2);
        if (d.side().getAxis() == Direction.Axis.Y) {
            int ly = d.pos().getY() - b.minY();
            int b0 = -(d.h() / 2); // pour une trappe, h est l'étendue en z
            for (int k = a0; k < a0 + d.w(); k++)
                for (int m = b0; m < b0 + d.h(); m++) out.add(new int[]{lx + k, ly, lz + m});
        } else for (int k = a0; k < a0 + d.w(); k++)
            for (int dy = 0; dy < d.h(); dy++)
                out.add(d.side().getAxis() == Direction.Axis.Z
                        ? new int[]{lx + k, d.y() + dy, lz}   // mur nord/sud : a = x
                        : new int[]{lx, d.y() + dy, lz + k}); // mur est/ouest : a = z
        return out;
    }

    /**
     * La forme de la salle dans sa boîte : {@code out} marque les cases d'air reliées au bord
     * de la boîte (le dehors), {@code count} leur nombre, et {@code hole} la case du bord d'où
     * vient le dehors quand il atteint l'intérieur de la salle (devant une porte ou un repère),
     * sinon null.
     */
    public record Shape(boolean[] out, int count, BlockPos hole) {}

    /**
     * Builds a solid/air grid of the box, seals door openings so the outside cannot leak in
     * through them, floods the outside from every air cell on the box faces, then probes cells
     * that must be inside the room. The grid is flat, indexed (x * sy + y) * sz + z: in a 10 × 5 ×
     * 7 box, local (1, 2, 3) is (1*5+2)*7+3 = 52.
     */
    public static Shape shape(Level lv, Room r) {
        BoundingBox b = r.box();
        int sx = b.getXSpan(), sy = b.getYSpan(), sz = b.getZSpan();
        int n = sx * sy * sz;
        boolean[] wall = new boolean[n], out = new boolean[n];
        // For each outside cell, from holds the index of the face cell where its flood began, so a
        // leak can be traced back to where it enters the box.
        int[] from = new int[n]; // la case du bord d'où le dehors est arrivé
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Any non-air block counts as wall here, markers included, so a marker on a face does not
        // let the outside in.
        for (int x = 0; x < sx; x++)
            for (int y = 0; y < sy; y++)
                for (int z = 0; z < sz; z++)
                    wall[(x * sy + y) * sz + z] = !lv.getBlockState(
                            m.set(b.minX() + x, b.minY() + y, b.minZ() + z)).isAir();

        // Les portes qui reprennent un seuil ne bouchent rien.
        List<DoorSpot> sdoors = r.doors().stream()
                .filter(d -> !projected(r, d)).toList();
        // Les autres ouvertures sont bouchées.
        for (DoorSpot d : sdoors)
            for (int[] c : opening(b, d))
                if (in(c, sx, sy, sz)) wall[(c[0] * sy + c[1]) * sz + c[2]] = true;
        // Une porte en retrait (son cadre n'est pas plein) : on bouche aussi vers l'intérieur,
        // rangée par rangée (8 au plus), jusqu'à ce que le cadre soit fermé.
        for (DoorSpot d : sdoors) {
            // A door is recessed when some in-box cell of its frame is air. The opening then sits
            // in a niche, and sealing the opening alone would let the outside flow around it.
            List<int[]> rect = opening(b, d), ring = ring(b, d);
            boolean recessed = false;
            for (int[] c : ring)
                if (in(c, sx, sy, sz) && !wall[(c[0] * sy + c[1]) * sz + c[2]]) { recessed = true; break; }
            if (!recessed) continue;
            Direction inw = d.side().getOpposite();
            // The seal is copied one row further inward per step, at most 8 rows, and stops once
            // the shifted frame is all wall or a step seals nothing new. Example: with the real
            // wall 2 blocks behind the box face, radius 1 finds the frame still open, and radius 2
            // meets solid frame and stops.
            for (int radius = 1; radius <= 8; radius++) {
                int dx = inw.getStepX() * radius, dz = inw.getStepZ() * radius;
                boolean any = false;
                for (int[] c : rect) {
                    int[] p = new int[]{c[0] + dx, c[1], c[2] + dz};
                    if (!in(p, sx, sy, sz)) continue;
                    int i = (p[0] * sy + p[1]) * sz + p[2];
                    if (wall[i]) continue;
                    wall[i] = true; any = true;
                }
                boolean shut = true;
                for (int[] c : ring) {
                    int[] p = new int[]{c[0] + dx, c[1], c[2] + dz};
                    if (!in(p, sx, sy, sz)) continue;
                    if (!wall[(p[0] * sy + p[1]) * sz + p[2]]) { shut = false; break; }
                }
                if (shut) break;
                if (!any) break;
            }
        }

        // Le dehors : l'air du bord de la boîte, propagé.
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // The seeds are all non-wall cells on the six faces of the box, each its own origin. The
        // breadth-first flood then marks everything reachable through the six neighbours.
        for (int x = 0; x < sx; x++)
            for (int y = 0; y < sy; y++)
                for (int z = 0; z < sz; z++) {
                    if (x != 0 && x != sx - 1 && y != 0 && y != sy - 1 && z != 0 && z != sz - 1) continue;
                    int i = (x * sy + y) * sz + z;
                    if (!wall[i]) { out[i] = true; from[i] = i; q.add(i); }
                }

        int count = 0;
        int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!q.isEmpty()) {
            int i = q.poll();
            // count grows as each cell leaves the queue, so it ends equal to the number of outside
            // cells.
            count++;
            int x = i / (sy * sz), y = (i / sz) % sy, z = i % sz;
            for (int[] d : dirs) {
                int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) continue;
                int j = (nx * sy + ny) * sz + nz;
                if (wall[j] || out[j]) continue;
                out[j] = true;
                // A reached cell takes its parent's origin, so from always names a face cell.
                from[j] = from[i];
                q.add(j);
            }
        }

        // Les cases qui sont forcément dans la salle : devant chaque porte, et autour de
        // chaque repère. Si le dehors en atteint une, la salle a un trou.
        List<int[]> inside = new ArrayList<>();
        // Probe cells: one step inward from each door's reference cell, two rows high for wall
        // doors and one cell for hatches, plus the six neighbours of every chest, barrel, mob and
        // ore marker. Event markers are not probed.
        for (DoorSpot d : sdoors) {
            Direction inward = d.side().getOpposite();
            if (inward.getAxis() == Direction.Axis.Y) {
                inside.add(new int[]{d.pos().getX() - b.minX(), d.pos().getY() - b.minY() + inward.getStepY(), d.pos().getZ() - b.minZ()});
            } else {
                int lx = d.pos().getX() - b.minX() + inward.getStepX(),
                    lz = d.pos().getZ() - b.minZ() + inward.getStepZ();
                inside.add(new int[]{lx, d.y(), lz}); inside.add(new int[]{lx, d.y() + 1, lz});
            }
        }
        List<BlockPos> marks = new ArrayList<>(r.chests());
        marks.addAll(r.barrels());
        for (int[] mo : r.mobs()) marks.add(new BlockPos(mo[0], mo[1], mo[2]));
        for (BlockPos p : marks)
            for (int[] d : dirs)
                inside.add(new int[]{p.getX() - b.minX() + d[0], p.getY() - b.minY() + d[1], p.getZ() - b.minZ() + d[2]});
        BlockPos hole = null;
        // The first probe reached by the outside sets hole to the face cell where that leak began,
        // in world coordinates, and later probes are ignored. A null hole with count > 0 means a
        // closed room with outside air around it.
        for (int[] c : inside) {
            if (!in(c, sx, sy, sz)) continue;
            int i = (c[0] * sy + c[1]) * sz + c[2];
            if (!out[i]) continue;
            int root = from[i];
            hole = new BlockPos(b.minX() + root / (sy * sz), b.minY() + (root / sz) % sy, b.minZ() + root % sz);
            break;
        }
        return new Shape(out, count, hole);
    }

    /** Une Entrée à une seule porte marquée : la pièce avec, en plus, l'ouverture vers le
     *  dehors si elle est trouvée. */
    public static Room withAuto(Level lv, Room r, String cat) {
        // Only an Entrée with exactly one door gains an automatic one. The new spot is appended,
        // so it is always index 1, which capture and salleInfo rely on. Any other room, and a
        // failed search, returns the same instance, and salleInfo tests that identity.
        if (!"entree".equals(cat) || r.doors().size() != 1) return r;
        DoorSpot au = surfaceFor(lv, r);
        if (au == null) return r;
        List<DoorSpot> ds = new ArrayList<>(r.doors());
        ds.add(au);
        return new Room(r.box(), ds, r.chests(), r.barrels(), r.mobs(), r.problems(), r.bad(), r.passage(),
                r.events(), r.secrets(), r.seuils());
    }

    /** L'ouverture vers le dehors : d'après le seuil marqué, sinon d'après le trou de la forme. */
    public static DoorSpot surfaceFor(Level lv, Room r) {
        // With exactly one threshold, the threshold decides the opening. With none or several, the
        // leak found by the flood is used instead.
        return r.seuils().size() == 1 ? seuilSurface(lv, r) : autoSurface(lv, r);
    }

    /** Cette porte reprend-elle exactement un seuil de la pièce ? */
    static boolean projected(Room r, DoorSpot d) {
        // A door matches only when it faces the threshold's normal and its centre column, bottom
        // row and size equal the threshold's, once the threshold's world values are made local.
        // Example: a threshold at world X 105, box minX 100, w 3, gives a0 5 and along 6, matching
        // a door with along 6.
        for (Seuil s : r.seuils()) if (d.side().getAxis() == s.normal()) {
            int a0 = s.normal() == Direction.Axis.Z ? s.a0() - r.box().minX() : s.a0() - r.box().minZ();
            if (d.along() == a0 + s.w() / 2 && d.y() == s.y0() - r.box().minY()
                    && d.w() == s.w() && d.h() == s.h()) return true;
        }
        return false;
    }

    /** La porte de façade d'après le seuil marqué : elle donne du côté où est le dehors,
     *  reportée sur le mur de la boîte. Null si le dehors est des deux côtés ou d'aucun. */
    static DoorSpot seuilSurface(Level lv, Room r) {
        Seuil s = r.seuils().get(0);
        BoundingBox b = r.box();
        // Each threshold cell looks one step to each side along the normal. A step out of the box,
        // or into a cell the flood marked outside, counts for that side.
        Shape sh = shape(lv, r);
        int sx = b.getXSpan(), sy = b.getYSpan(), sz = b.getZSpan();
        Direction neg = s.normal() == Direction.Axis.Z ? Direction.NORTH : Direction.WEST;
        Direction pos = neg.getOpposite();
        int outNeg = 0, outPos = 0;
        for (BlockPos c : s.cells())
            for (Direction d : new Direction[]{neg, pos}) {
                BlockPos q = c.relative(d);
                int lx = q.getX() - b.minX(), ly = q.getY() - b.minY(), lz = q.getZ() - b.minZ();
                boolean out = lx < 0 || ly < 0 || lz < 0 || lx >= sx || ly >= sy || lz >= sz
                        || sh.out()[(lx * sy + ly) * sz + lz];
                if (out) { if (d == neg) outNeg++; else outPos++; }
            }
        // Exactly one side may see the outside; both or neither gives null. The door on that
        // side's wall keeps the threshold's columns and height and must respect the same end,
        // floor and ceiling margins as marked doors.
        if ((outNeg > 0) == (outPos > 0)) return null;
        Direction side = outNeg > 0 ? neg : pos;
        boolean zWall = side.getAxis() == Direction.Axis.Z;
        int len = zWall ? sx : sz;
        int a0 = zWall ? s.a0() - b.minX() : s.a0() - b.minZ();
        int along = a0 + s.w() / 2;
        int y = s.y0() - b.minY();
        if (a0 < 1 || a0 + s.w() - 1 > len - 2 || y < 1 || y + s.h() > sy - 1) return null;
        // The spot moves onto the box wall but keeps the threshold's place along it. projected
        // recognises that match later, so shape leaves this door open.
        return new DoorSpot(wallCell(b, side, along, y), side, along, y, s.w(), s.h());
    }

    /** L'ouverture vers le dehors trouvée toute seule, autour du trou de la forme. */
    public static DoorSpot autoSurface(Level lv, Room r) {
        BoundingBox b = r.box();
        // The leak must start on a wall plane. A leak on the ceiling or floor, or in a vertical
        // edge, gives null.
        BlockPos h = shape(lv, r).hole();
        if (h == null) return null;
        Direction side = sideOf(b, h);
        if (side == null) return null;
        Direction in = side.getOpposite();
        boolean zWall = side.getAxis() == Direction.Axis.Z;
        int len = zWall ? b.getXSpan() : b.getZSpan();
        int sy = b.getYSpan();
        int deep = zWall ? b.getZSpan() : b.getXSpan();
        // La profondeur d'air derrière chaque case du mur, vers l'intérieur.
        int[][] depth = new int[len][sy];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int a = 0; a < len; a++)
            for (int y = 0; y < sy; y++) {
                BlockPos p = wallCell(b, side, a, y);
                int d = 0;
                while (d < deep && lv.getBlockState(m.setWithOffset(p, in.getStepX() * d, 0, in.getStepZ() * d)).isAir()) d++;
                depth[a][y] = d;
            }
        int ha = zWall ? h.getX() - b.minX() : h.getZ() - b.minZ();
        int hy = h.getY() - b.minY();
        // Les départs possibles, en anneaux autour du trou (3 cases au plus).
        List<int[]> seeds = new ArrayList<>();
        for (int r2 = 0; r2 <= 3; r2++)
            for (int da = -r2; da <= r2; da++)
                for (int dy = -r2; dy <= r2; dy++) {
                    if (Math.max(Math.abs(da), Math.abs(dy)) != r2) continue;
                    int a = ha + da, y = hy + dy;
                    if (a >= 0 && y >= 0 && a < len && y < sy && depth[a][y] > 0) seeds.add(new int[]{a, y});
                }
        // The first seed that yields a bounded opening wins.
        for (int[] seed : seeds) {
            DoorSpot ds = openingFrom(b, side, depth, len, sy, seed);
            if (ds != null) return ds;
        }
        return null;
    }

    /** L'ouverture qui part de {@code seed} : la zone d'air d'au moins {@code k} de profondeur,
     *  pour k croissant, tant qu'elle touche un bord ; puis réduite à un rectangle plein
     *  (9 × 9 au plus). */
    private static DoorSpot openingFrom(BoundingBox b, Direction side, int[][] depth, int len, int sy, int[] seed) {
        // For each minimum depth k from 1 up to the seed's own depth, the region of wall cells
        // with depth ≥ k around the seed is flooded. A region that reaches either end column or
        // the top row, or grows wider or higher than 9, is not taken as a doorway, and a larger k
        // is tried; a larger k never enlarges the region.
        int[][] nb = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        ArrayDeque<int[]> q = new ArrayDeque<>();
        for (int k = 1; k <= depth[seed[0]][seed[1]]; k++) {
            boolean[][] got = new boolean[len][sy];
            q.clear();
            q.add(seed);
            got[seed[0]][seed[1]] = true;
            int a0 = seed[0], a1 = seed[0], y0 = seed[1], y1 = seed[1];
            boolean edge = false;
            while (!q.isEmpty()) {
                int[] c = q.poll();
                a0 = Math.min(a0, c[0]); a1 = Math.max(a1, c[0]); y0 = Math.min(y0, c[1]); y1 = Math.max(y1, c[1]);
                if (c[0] == 0 || c[0] == len - 1 || c[1] == sy - 1) edge = true;
                for (int[] o : nb) {
                    int na = c[0] + o[0], ny = c[1] + o[1];
                    if (na >= 0 && ny >= 0 && na < len && ny < sy && !got[na][ny] && depth[na][ny] >= k) {
                        got[na][ny] = true;
                        q.add(new int[]{na, ny});
                    }
                }
            }
            int w = a1 - a0 + 1, hh = y1 - y0 + 1;
            // Once a region is bounded, its bounding box is trimmed to cells that are all air. The
            // height drops from the top while it is above 2 rows. Example: a 5 × 4 region with one
            // solid cell in its top row loses that row and becomes 5 × 3 when the rest is air.
            if (edge || w > 9 || hh > 9) continue;
            while (hh > 2 && !wallAir(depth, a0, a0 + w - 1, y0, y0 + hh - 1)) hh--;
            // The width loses one column at each end per step, keeping the centre. If it drops
            // below 1, this k gives nothing.
            while (w >= 1 && !wallAir(depth, a0, a0 + w - 1, y0, y0 + hh - 1)) { a0++; w -= 2; }
            if (w >= 1) {
                // along follows the same rounded-up centre rule as the doors in analyse.
                int along = a0 + w / 2;
                return new DoorSpot(wallCell(b, side, along, y0), side, along, y0, w, hh);
            }
        }
        return null;
    }

    /**
     * True when every wall cell of the inclusive rectangle is itself air, that is, has a depth
     * above 0.
     */
    private static boolean wallAir(int[][] depth, int a0, int a1, int y0, int y1) {
        for (int a = a0; a <= a1; a++)
            for (int y = y0; y <= y1; y++)
                if (depth[a][y] == 0) return false;
        return true;
    }

    /** La case du mur {@code side} à la place {@code a} le long du mur, à la hauteur {@code y}. */
    static BlockPos wallCell(BoundingBox b, Direction side, int a, int y) {
        // Reverses the along/y convention. For a north or south wall, a is the local X; for east
        // or west, the local Z. The wall layer is minZ for north, maxZ for south, minX for west
        // and maxX for east.
        return side.getAxis() == Direction.Axis.Z
                ? new BlockPos(b.minX() + a, b.minY() + y, side == Direction.NORTH ? b.minZ() : b.maxZ())
                : new BlockPos(side == Direction.WEST ? b.minX() : b.maxX(), b.minY() + y, b.minZ() + a);
    }

    /**
     * Bounds check of local coordinates against the box spans before indexing the flat grid;
     * neighbours and shifted seals can fall outside it.
     */
    private static boolean in(int[] c, int sx, int sy, int sz) {
        return c[0] >= 0 && c[1] >= 0 && c[2] >= 0 && c[0] < sx && c[1] < sy && c[2] < sz;
    }

    /** Le titre d'une salle d'un thème écrit sur un texte flottant près de la boîte (le plus
     *  proche du centre d'abord), ou null. */
    static String guess(ServerLevel lv, BoundingBox b) {
        // Text displays within 8 blocks of the box are sorted by distance to its centre, and the
        // first one whose text holds a known room title wins. Within one theme the longest
        // matching title is chosen, and rooms flagged by hand() are never proposed.
        AABB area = AABB.of(b).inflate(8.0);
        List<Display.TextDisplay> ds = new ArrayList<>(lv.getEntitiesOfClass(Display.TextDisplay.class, area));
        Vec3 c = Vec3.atCenterOf(b.getCenter());
        ds.sort(Comparator.comparingDouble(d -> d.position().distanceToSqr(c)));
        for (Display.TextDisplay d : ds) {
            String txt;
            try {
                // The text is read back from the entity's saved data and parsed as a JSON
                // component. An entity whose text cannot be read is skipped instead of stopping
                // the search.
                CompoundTag tag = new CompoundTag();
                d.saveWithoutId(tag);
                Component comp = Component.Serializer.fromJson(tag.getString("text"), lv.registryAccess());
                txt = comp == null ? "" : comp.getString();
            } catch (Exception ex) {
                continue;
            }
            if (txt.isBlank()) continue;
            // Themes are tried in THEMES order, and a theme that does not load is skipped. The
            // first theme with a match ends the search, even if a later theme has a longer title.
            for (String th : THEMES) {
                DungeonTheme theme = DungeonTheme.get(lv.getServer(), th);
                if (theme == null) continue;
                String best = null;
                for (DungeonTheme.RoomDef room : theme.rooms())
                    if (!room.hand() && txt.contains(room.title())
                            && (best == null || room.title().length() > best.length())) best = room.title();
                if (best != null) return best;
            }
        }
        return null;
    }

    /** Un identifiant tiré d'un nom : minuscules sans accents, '_' entre les mots, 40 au plus. */
    static String slug(String s) {
        // Lower-cases with the root locale, splits accented letters into base letters and
        // combining marks with NFD, and drops the marks. Every run of other characters becomes one
        // underscore, and underscores are trimmed at both ends. Example: « Salle du Trône ! »
        // gives salle_du_trone. An empty result gives salle, and longer results are cut to 40
        // characters.
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        n = n.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return n.isEmpty() ? "salle" : n.length() > 40 ? n.substring(0, 40) : n;
    }

    /** Le bloc le plus fréquent autour d'un repère, dans la boîte ; null si l'un des voisins
     *  est de l'air, un repère ou un liquide. */
    private static BlockState edgeFill(ServerLevel lv, BlockPos p, BoundingBox b) {
        // Only neighbours inside the box vote; a corner at a box corner has three. One air, marker
        // or liquid neighbour aborts with null, and so does having no neighbour in the box.
        // capture then falls back to structure void for corners, or to wallFill for fragile walls
        // and hatches.
        Map<BlockState, Integer> n = new HashMap<>();
        for (Direction d : Direction.values()) {
            BlockPos q = p.relative(d);
            if (!b.isInside(q)) continue;
            BlockState s = lv.getBlockState(q);
            if (s.isAir() || isMarker(s) || !s.getFluidState().isEmpty()) return null;
            n.merge(s, 1, Integer::sum);
        }
        return n.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }

    /** Le premier bloc plein voisin, ou null. */
    private static BlockState wallFill(ServerLevel lv, BlockPos p) {
        // Neighbours are tried in a fixed order, above first, then below, north, south, east and
        // west, and the first solid, dry, non-marker one is returned. Unlike edgeFill, this may
        // look outside the box.
        for (Direction d : new Direction[]{Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST}) {
            BlockState s = lv.getBlockState(p.relative(d));
            if (!s.isAir() && !isMarker(s) && s.getFluidState().isEmpty()) return s;
        }
        return null;
    }

    /** Le bloc qui bouche une porte : le plus fréquent de son cadre, sinon un voisin, sinon
     *  des briques de pierre. */
    private static BlockState doorFill(ServerLevel lv, DoorSpot d) {
        // Counts the states of the frame cells in world coordinates, with the same jambs and
        // lintel as ring, and returns the most frequent solid one. A frame made only of air,
        // markers or liquid falls back to the first solid neighbour of the reference cell, and
        // then to stone bricks.
        Map<BlockState, Integer> n = new HashMap<>();
        boolean z = d.side().getAxis() == Direction.Axis.Z;
        int a0 = -(d.w() / 2);
        List<BlockPos> around = new ArrayList<>();
        for (int dy = 0; dy < d.h(); dy++)
            for (int k : new int[]{a0 - 1, a0 + d.w()})
                around.add(z ? d.pos().offset(k, dy, 0) : d.pos().offset(0, dy, k));
        for (int k = a0; k < a0 + d.w(); k++)
            around.add(z ? d.pos().offset(k, d.h(), 0) : d.pos().offset(0, d.h(), k));
        for (BlockPos p : around) {
            BlockState s = lv.getBlockState(p);
            if (!s.isAir() && !isMarker(s) && s.getFluidState().isEmpty()) n.merge(s, 1, Integer::sum);
        }
        return n.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                .orElseGet(() -> {
                    BlockState w = wallFill(lv, d.pos());
                    return w != null ? w : Blocks.STONE_BRICKS.defaultBlockState();
                });
    }

    /**
     * Copie la boîte en gabarit {@code rl} : les repères sont remplacés le temps de la copie
     * (par le bloc retenu ou voisin, de l'air ou du vide de structure), les portes bouchées,
     * le dehors mis en vide de structure ; tout est remis ensuite. Renvoie la description de
     * la pièce (taille, portes, places...).
     */
    static JsonObject capture(ServerLevel lv, Room r, String cat, ResourceLocation rl, String author) throws Exception {
        // Door models and decors are not rooms: they get no door sealing and no outside flood, and
        // their JSON carries only the size plus a passage or a floor flag.
        BoundingBox b = r.box();
        boolean room = !cat.equals("porte") && !cat.equals("prefab");
        boolean autoDehors = cat.equals("entree") && r.doors().size() == 1;
        // An Entrée with one marked door must gain its automatic outside opening. Without it, the
        // capture stops here, before any block is touched.
        if (autoDehors) {
            r = withAuto(lv, r, cat);
            if (r.doors().size() != 2) throw new IllegalStateException(AUTO_MISSING);
        }
        // shape runs on the possibly extended room, so the automatic opening counts among the
        // doors. For rooms, sh is not null for the rest of the method.
        Shape sh = room ? shape(lv, r) : null;
        // La porte vers le dehors d'une Entrée : trouvée toute seule, sinon la plus haute.
        DoorSpot surface = null;
        // The surface door is the appended automatic one. For an Entrée without it, the highest
        // wall door, the one with the largest bottom row, is taken, hatches excluded. Other
        // categories keep null, and all their doors are written as under.
        if (autoDehors) surface = r.doors().get(1);
        else if (cat.equals("entree"))
            for (DoorSpot d : r.doors())
                if (d.side().getAxis() != Direction.Axis.Y && (surface == null || d.y() > surface.y())) surface = d;

        // A LinkedHashMap keeps scan order for the restore. Every marker in the box is saved with
        // its full state, including corner numbers and switch facing.
        Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
            BlockState st = lv.getBlockState(p);
            if (isMarker(st)) saved.put(p.immutable(), st);
        }
        // Les ouvertures des portes sont bouchées dans le gabarit.
        Map<BlockPos, BlockState> doorOf = new HashMap<>();
        Map<BlockPos, BlockState> temp = new HashMap<>();
        // Each wall door's opening is filled with its frame's block. doorOf covers every opening
        // cell, so Porte markers there take that block, while temp takes only the air cells.
        // Hatches and the automatic outside door stay open.
        if (room)
            for (DoorSpot d : r.doors()) {
                if ((autoDehors && d == surface) || d.side().getAxis() == Direction.Axis.Y) continue;
                BlockState f = doorFill(lv, d);
                for (int[] c : opening(b, d)) {
                    BlockPos p = new BlockPos(b.minX() + c[0], b.minY() + c[1], b.minZ() + c[2]);
                    doorOf.put(p, f);
                    if (lv.getBlockState(p).isAir()) temp.put(p, f);
                }
            }
        BlockState voidSt = Blocks.STRUCTURE_VOID.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Ce qui remplace chaque repère pendant la copie.
        Map<BlockPos, BlockState> fill = new HashMap<>();
        for (var e : saved.entrySet()) {
            BlockState st = e.getValue();
            BlockPos p = e.getKey();
            BlockState to;
            // A corner prefers the block remembered when it was placed. Without a memory, rooms
            // and door models use the majority of its in-box neighbours, and everything left over
            // becomes structure void.
            if (st.is(FoxBlocks.DONJON_COIN.get())) {
                BlockState mem = CoinMemory.get(lv, p);
                BlockState w = mem != null ? mem : cat.equals("prefab") ? null : edgeFill(lv, p, b);
                to = w != null ? w : voidSt;
            } else if (st.is(FoxBlocks.DONJON_MUR.get()) || st.is(FoxBlocks.DONJON_TRAPPE.get())) {
                BlockState mem = CoinMemory.get(lv, p);
                BlockState w = mem != null ? mem : edgeFill(lv, p, b);
                if (w == null) w = wallFill(lv, p);
                to = w != null ? w : air;
            } else if (st.is(FoxBlocks.DONJON_PORTE.get()) && seuilAt(r, p)) {
                to = air;
            } else if (st.is(FoxBlocks.DONJON_PORTE.get())) {
                BlockState wf = wallFill(lv, p);
                to = cat.equals("porte") ? air
                        : cat.equals("prefab") ? voidSt
                        : doorOf.containsKey(p) ? doorOf.get(p) : wf != null ? wf : voidSt;
            } else {
                // Every other marker (chest, barrel, mob, ore, event) turns to air, or to void in
                // a decor; its position goes into the JSON instead.
                to = cat.equals("prefab") ? voidSt : air;
            }
            fill.put(p, to);
        }
        // Une salle fermée : son dehors est laissé au terrain (vide de structure).
        int outside = 0;
        // Only a closed room, one with no leak and some outside air, has that air turned into
        // structure void, so its template fits around terrain of any shape. A leaking room is
        // copied as a full box, as the save message says.
        if (room && sh.hole() == null && sh.count() > 0) {
            int sy = b.getYSpan(), sz = b.getZSpan();
            for (int i = 0; i < sh.out().length; i++)
                if (sh.out()[i]) {
                    temp.put(new BlockPos(b.minX() + i / (sy * sz), b.minY() + (i / sz) % sy, b.minZ() + i % sz), voidSt);
                    outside++;
                }
        }
        // Un décor : tout l'air est du vide, et son sol aussi s'il est plein.
        boolean floor = false;
        // A decor keeps only its solid blocks. Its bottom layer also becomes void when the box is
        // taller than one block and that layer has no air at all, so that layer is not copied.
        if (cat.equals("prefab")) {
            for (BlockPos p : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()))
                if (lv.getBlockState(p).isAir()) temp.put(p.immutable(), voidSt);
            floor = b.getYSpan() > 1;
            for (int x = b.minX(); x <= b.maxX() && floor; x++)
                for (int z = b.minZ(); z <= b.maxZ() && floor; z++)
                    if (lv.getBlockState(new BlockPos(x, b.minY(), z)).isAir()) floor = false;
            if (floor)
                for (int x = b.minX(); x <= b.maxX(); x++)
                    for (int z = b.minZ(); z <= b.maxZ(); z++)
                        temp.put(new BlockPos(x, b.minY(), z), voidSt);
        }
        // The prior states of all temporarily changed cells are read before any write, while the
        // world still holds them.
        Map<BlockPos, BlockState> before = new HashMap<>();
        for (BlockPos p : temp.keySet()) before.put(p, lv.getBlockState(p));
        // fill is written before temp, so for a cell in both, the temp value wins. The finally
        // block restores the temp cells first and the markers last, so markers come back even when
        // the template cannot be built or saved.
        try {
            for (var e : fill.entrySet()) lv.setBlock(e.getKey(), e.getValue(), 18);
            for (var e : temp.entrySet()) lv.setBlock(e.getKey(), e.getValue(), 48);
            // fillFromWorld leaves out cells holding the block given as its last argument,
            // structure void here, so those cells overwrite nothing when the template is placed.
            // No entities are copied.
            StructureTemplate t = lv.getStructureManager().getOrCreate(rl);
            t.fillFromWorld(lv, new BlockPos(b.minX(), b.minY(), b.minZ()),
                    new Vec3i(b.getXSpan(), b.getYSpan(), b.getZSpan()), false, Blocks.STRUCTURE_VOID);
            t.setAuthor(author);
            // A failed save throws. The finally still restores the world, and savePiece stops
            // before the project JSON is written.
            if (!lv.getStructureManager().save(rl)) throw new IllegalStateException("gabarit non écrit");
        } finally {
            for (var e : before.entrySet()) lv.setBlock(e.getKey(), e.getValue(), 48);
            for (var e : saved.entrySet()) lv.setBlock(e.getKey(), e.getValue(), 18);
        }

        // All JSON positions are local to the box minimum. size holds the inclusive spans, from
        // which linkSaved rebuilds the box.
        JsonObject o = new JsonObject();
        JsonArray size = new JsonArray();
        size.add(b.getXSpan());
        size.add(b.getYSpan());
        size.add(b.getZSpan());
        o.add("size", size);
        if (room) {
            JsonArray doors = new JsonArray();
            for (DoorSpot d : r.doors()) {
                JsonObject j = new JsonObject();
                j.addProperty("side", Projets.sideKey(d.side()));
                j.addProperty("pos", d.along());
                j.addProperty("y", d.y());
                j.addProperty("w", d.w());
                j.addProperty("h", d.h());
                // Only the surface door is tagged surface; every other door, hatches included, is
                // under.
                j.addProperty("level", d == surface ? "surface" : "under");
                doors.add(j);
            }
            // Secret doors go into the same doors array, all under and flagged secret.
            for (DoorSpot d : r.secrets()) {
                JsonObject j = new JsonObject();
                j.addProperty("side", Projets.sideKey(d.side()));
                j.addProperty("pos", d.along());
                j.addProperty("y", d.y());
                j.addProperty("w", d.w());
                j.addProperty("h", d.h());
                j.addProperty("level", "under");
                j.addProperty("secret", true);
                doors.add(j);
            }
            o.add("doors", doors);
            // dehorsAuto keeps the size of the automatic opening for the save message.
            if (autoDehors) o.addProperty("dehorsAuto", surface.w() + " × " + surface.h());
            o.add("chests", local(r.chests(), b));
            o.add("barrels", local(r.barrels(), b));
            JsonArray mobs = new JsonArray();
            for (int[] m : r.mobs()) {
                JsonArray a = new JsonArray();
                a.add(m[0] - b.minX());
                a.add(m[1] - b.minY());
                a.add(m[2] - b.minZ());
                a.add(m[3]);
                mobs.add(a);
            }
            o.add("mobs", mobs);
            JsonArray evs = new JsonArray();
            for (int[] ev : r.events()) {
                JsonArray a = new JsonArray();
                a.add(ev[0] - b.minX());
                a.add(ev[1] - b.minY());
                a.add(ev[2] - b.minZ());
                a.add(ev[3]);
                a.add(ev[4]);
                evs.add(a);
            }
            o.add("evenements", evs);
            // dehors is the number of cells turned to void, and 0 for a leaking room. trou records
            // the face cell where the leak begins.
            o.addProperty("dehors", outside);
            if (sh.hole() != null) o.addProperty("trou", sh.hole().toShortString());
        }
        if (cat.equals("prefab") && floor) o.addProperty("sol", true);
        // A door model's passage is written with its axis, first column, bottom row and size.
        // problemsFor has already required a passage, so p is not null here.
        if (cat.equals("porte")) {
            Passage p = r.passage();
            JsonObject j = new JsonObject();
            j.addProperty("axe", String.valueOf(p.axis()));
            j.addProperty("a0", p.a0());
            j.addProperty("y0", p.y0());
            j.addProperty("w", p.w());
            j.addProperty("h", p.h());
            o.add("passage", j);
        }
        return o;
    }

    /** Les positions, relatives au coin bas de la boîte. */
    private static JsonArray local(List<BlockPos> ps, BoundingBox b) {
        // Converts each world position to an [x, y, z] array relative to the box minimum.
        JsonArray out = new JsonArray();
        for (BlockPos c : ps) {
            JsonArray a = new JsonArray();
            a.add(c.getX() - b.minX());
            a.add(c.getY() - b.minY());
            a.add(c.getZ() - b.minZ());
            out.add(a);
        }
        return out;
    }

    /**
     * Shortcut used by /donjon projet enregistrer: not mandatory, no family, family weight 6.
     */
    static String savePiece(ServerLevel lv, Room r, String pid, String cat, String nom, int poids, JsonObject reglages,
                            String author) throws Exception {
        return savePiece(lv, r, pid, cat, nom, poids, reglages, author, false);
    }

    /**
     * Adds an empty family, so none is recorded, and a family weight of 6.
     */
    static String savePiece(ServerLevel lv, Room r, String pid, String cat, String nom, int poids, JsonObject reglages,
                            String author, boolean must) throws Exception {
        return savePiece(lv, r, pid, cat, nom, poids, reglages, author, must, "", 6);
    }

    /** Enregistre la pièce dans le projet {@code pid} (la remplace si elle y est déjà, à la
     *  même place) et renvoie le message pour le joueur. */
    static String savePiece(ServerLevel lv, Room r, String pid, String cat, String nom, int poids, JsonObject reglages,
                            String author, boolean must, String famille, int famPoids) throws Exception {
        // Validation comes first and reports only the first problem. The category must be a known
        // one and the project must exist before anything is captured.
        List<String> pb = problemsFor(r, cat);
        if (!pb.isEmpty()) throw new IllegalStateException("à corriger d'abord : " + pb.get(0));
        if (!Projets.CATS.contains(cat)) throw new IllegalArgumentException("catégorie inconnue : " + cat);
        MinecraftServer server = lv.getServer();
        JsonObject root = Projets.readAll(server);
        JsonObject p = Projets.find(root, pid);
        if (p == null) throw new IllegalStateException("choisis d'abord un donjon (Maj + clic gauche, carte « Donjon »)");
        BoundingBox b = r.box();
        String dim = lv.dimension().location().toString();
        int[] min = {b.minX(), b.minY(), b.minZ()};
        int[] size = {b.getXSpan(), b.getYSpan(), b.getZSpan()};
        // A piece with the same dimension, minimum corner and size is treated as the same piece.
        // Its id, and so its template location, is reused, which turns the save into an update.
        JsonObject old = Projets.pieceAt(p, dim, min, size);
        String id = old != null ? old.get("id").getAsString() : Projets.newPieceId(p, cat, nom);
        // The template is written before the project JSON, so if capture throws, the project file
        // is left unchanged.
        JsonObject o = capture(lv, r, cat, Projets.template(pid, id), author);
        o.addProperty("id", id);
        o.addProperty("nom", nom);
        o.addProperty("cat", cat);
        // The weight is clamped to 1..20: 0 gives 1, and 25 gives 20.
        o.addProperty("poids", Math.max(1, Math.min(20, poids)));
        // Only rooms and corridors carry the mandatory flag and a family.
        if (cat.equals("salle") || cat.equals("couloir")) o.addProperty("obligatoire", must);
        if ((cat.equals("salle") || cat.equals("couloir")) && famille != null && !famille.isBlank()) {
            // La famille garde l'écriture d'une famille déjà connue du projet.
            String f = famille.length() > 24 ? famille.substring(0, 24) : famille;
            JsonObject fo = p.has("familles") && p.get("familles").isJsonObject() ? p.getAsJsonObject("familles")
                    : new JsonObject();
            // A family key that is equal ignoring case replaces the typed name, so Crypte and
            // crypte share one entry. That entry's weight is then overwritten with the clamped
            // famPoids.
            for (String key : fo.keySet()) if (key.equalsIgnoreCase(f)) f = key;
            fo.addProperty(f, Math.max(1, Math.min(20, famPoids)));
            p.add("familles", fo);
            o.addProperty("famille", f);
        }
        JsonArray src = new JsonArray();
        src.add(min[0]);
        src.add(min[1]);
        src.add(min[2]);
        o.add("source", src);
        o.addProperty("dim", dim);
        o.addProperty("auteur", author);
        o.addProperty("date", LocalDateTime.now().withNano(0).toString());
        // An update keeps the old active flag. A new piece, or an old one with no flag, is active.
        o.addProperty("actif", old == null || !old.has("actif") || old.get("actif").getAsBoolean());
        if (reglages != null) o.add("reglages", reglages);
        JsonArray all = p.getAsJsonArray("pieces");
        JsonArray keep = new JsonArray();
        // The old entry is removed by id and the new one appended, so an updated piece moves to
        // the end of the list.
        for (JsonElement e : all)
            if (!e.getAsJsonObject().get("id").getAsString().equals(id)) keep.add(e);
        keep.add(o);
        p.add("pieces", keep);
        Projets.writeAll(server, root);
        // After the save, the box's diagonal corners are linked if they were not, so later
        // searches see this room as a linked pair.
        linkBox(lv, b);
        LogUtils.getLogger().info("[Atelier] {} « {} » ({}) enregistrée dans {} par {}",
                Projets.catLabel(cat), nom, id, pid, author);
        // The message tail is built in steps. First comes the leak, or the outside count. For
        // rooms, the door count is put in front. For a door model, the passage size replaces all
        // of it.
        String extra = "";
        if (o.has("trou"))
            extra = " · pas fermée (trou vers " + o.get("trou").getAsString() + ") : copiée en boîte pleine";
        else if (o.has("dehors") && o.get("dehors").getAsInt() > 0)
            extra = " · forme libre : " + o.get("dehors").getAsInt() + " cases du dehors laissées au terrain";
        if (o.has("doors"))
            extra = " · " + r.doors().size() + " porte" + (r.doors().size() > 1 ? "s" : "")
                    + (o.has("dehorsAuto") ? " + l'ouverture vers le dehors (" + o.get("dehorsAuto").getAsString()
                    + ", trouvée toute seule)" : "") + extra;
        if (o.has("passage")) extra = " · passage " + r.passage().w() + " × " + r.passage().h();
        return "« " + nom + " » " + (old != null ? "mise à jour" : "rangée") + " dans "
                + p.get("nom").getAsString() + " · " + Projets.catLabel(cat) + extra;
    }

    /** La fiche de la pièce envoyée à l'écran d'enregistrement. */
    static JsonObject salleInfo(ServerPlayer sp, ServerLevel lv, Room r, BlockPos hit, String cat, String pid) {
        // The clicked position goes back to the client, so the save request can find the same room
        // again.
        JsonObject o = new JsonObject();
        o.addProperty("x", hit.getX());
        o.addProperty("y", hit.getY());
        o.addProperty("z", hit.getZ());
        o.addProperty("cat", cat);
        BoundingBox b = r.box();
        o.addProperty("size", b.getXSpan() + " × " + b.getYSpan() + " × " + b.getZSpan());
        o.addProperty("doors", r.doors().size());
        JsonArray ds = new JsonArray();
        for (DoorSpot d : r.doors()) ds.add(d.w() + " × " + d.h());
        o.add("doorSizes", ds);
        o.addProperty("chests", r.chests().size());
        o.addProperty("barrels", r.barrels().size());
        int[] n = new int[4];
        // Mob kinds are clamped to 0..3 before counting, so an unexpected kind is counted at the
        // nearest end.
        for (int[] m : r.mobs()) n[Math.max(0, Math.min(3, m[3]))]++;
        o.addProperty("mobs", n[0]);
        o.addProperty("elites", n[1]);
        o.addProperty("boss", n[2]);
        o.addProperty("minerais", n[3]);
        JsonArray pb = new JsonArray();
        for (String s : problemsFor(r, cat)) pb.add(s);
        // The auto-extended room is used for the outside preview. When withAuto returns the same
        // instance for a one-door Entrée, no opening was found, and AUTO_MISSING is added.
        Room rs = withAuto(lv, r, cat);
        if (cat.equals("entree") && r.doors().size() == 1) {
            if (rs == r) pb.add(AUTO_MISSING);
            else o.addProperty("dehorsAuto", rs.doors().get(1).w() + " × " + rs.doors().get(1).h());
        }
        o.add("problems", pb);
        // Pour chaque trappe du plafond : le puits peut-il se prolonger au-dessus ?
        JsonArray montees = new JsonArray();
        // For each ceiling hatch, the cells of its opening on the ceiling layer are built in world
        // coordinates (w 3 gives offsets −1..1, w 4 gives −2..1, and h works the same way in Z).
        // true is recorded when DungeonAssembler.prolongShaft, called with false, returns a
        // positive value.
        for (DoorSpot d : r.doors()) {
            if (d.side() != Direction.UP) continue;
            List<BlockPos> cells = new ArrayList<>();
            for (int a = -(d.w() / 2); a < d.w() - d.w() / 2; a++)
                for (int c = -(d.h() / 2); c < d.h() - d.h() / 2; c++)
                    cells.add(new BlockPos(d.pos().getX() + a, b.maxY(), d.pos().getZ() + c));
            montees.add(DungeonAssembler.prolongShaft(lv, cells, false) > 0);
        }
        if (!montees.isEmpty()) o.add("montees", montees);
        // dehors previews the cell count only for a closed room; a leaking room shows 0 plus the
        // leak position.
        if (!cat.equals("porte") && !cat.equals("prefab")) {
            Shape sh = shape(lv, rs);
            o.addProperty("dehors", sh.hole() == null ? sh.count() : 0);
            if (sh.hole() != null) o.addProperty("trou", sh.hole().toShortString());
        }
        if (r.passage() != null) o.addProperty("passage", r.passage().w() + " × " + r.passage().h());
        JsonObject root = Projets.readAll(lv.getServer());
        JsonObject p = Projets.find(root, pid);
        // Project data, any existing piece at this place and the families are added only when the
        // wand's project is found.
        if (p != null) {
            JsonObject pj = new JsonObject();
            pj.addProperty("id", pid);
            pj.addProperty("nom", p.get("nom").getAsString());
            pj.addProperty("theme", p.get("theme").getAsString());
            o.add("projet", pj);
            o.add("reglagesProjet", p.getAsJsonObject("reglages"));
            JsonObject old = Projets.pieceAt(p, lv.dimension().location().toString(),
                    new int[]{b.minX(), b.minY(), b.minZ()}, new int[]{b.getXSpan(), b.getYSpan(), b.getZSpan()});
            if (old != null) o.add("existant", old);
            o.add("familles", Projets.familles(p));
        }
        o.add("tables", lootTables(lv.getServer()));
        String g = guess(lv, b);
        if (g != null) o.addProperty("devine", g);
        return o;
    }

    /** Les tables de butin de coffres, celles du mod d'abord. */
    static JsonArray lootTables(MinecraftServer s) {
        // Only chest tables are offered: ids whose path starts with chests/ or butin/. Entries in
        // the mod's own namespace sort first, then plain string order. A failure while reading the
        // keys leaves the array empty.
        JsonArray a = new JsonArray();
        try {
            List<String> ids = new ArrayList<>();
            for (ResourceLocation rl : s.reloadableRegistries().getKeys(Registries.LOOT_TABLE)) {
                if (!rl.getPath().startsWith("chests/") && !rl.getPath().startsWith("butin/")) continue;
                ids.add(rl.toString());
            }
            ids.sort((x, y) -> {
                boolean fx = x.startsWith("foxdeathmod:"), fy = y.startsWith("foxdeathmod:");
                return fx != fy ? (fx ? -1 : 1) : x.compareTo(y);
            });
            for (String id : ids) a.add(id);
        } catch (Exception e) {
            // la liste reste telle quelle
        }
        return a;
    }

    /** {@code /donjon projet essai} : un essai du projet généré à la position donnée. */
    private static int essaiConsole(CommandContext<CommandSourceStack> c, String force) throws CommandSyntaxException {
        // An unknown direction word falls back to north. force is an optional piece id passed on
        // to Essai.generateAt, null when the command has no piece argument. Each output line is
        // relayed to the command source and also broadcast to operators.
        Direction d = switch (StringArgumentType.getString(c, "dir")) {
            case "sud" -> Direction.SOUTH;
            case "est" -> Direction.EAST;
            case "ouest" -> Direction.WEST;
            default -> Direction.NORTH;
        };
        Essai.generateAt(c.getSource().getLevel(), BlockPosArgument.getBlockPos(c, "pos"), d,
                StringArgumentType.getString(c, "projet"), "console",
                s -> c.getSource().sendSuccess(() -> Component.literal(s), true), force);
        return 1;
    }

    /**
     * Any malformed or non-object payload becomes an empty object, so handlers never need their
     * own parse guard. Missing fields then read as empty through s.
     */
    private static JsonObject json(String s) {
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /**
     * Missing or JSON-null keys give the empty string, which the lookups that follow treat as no
     * match.
     */
    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** La liste des donjons (un par thème, puis les donjons faits main) pour l'écran du joueur. */
    static void sendProjets(ServerPlayer sp) {
        // One entry per theme in THEMES order, filled from that theme's project when there is one.
        // Otherwise a default entry is sent with an empty id, unpublished, origin on and empty
        // counts. Every home-made dungeon follows. courant is the main-hand wand's project, or
        // empty without a wand.
        JsonObject out = new JsonObject();
        JsonArray list = new JsonArray();
        JsonObject root = Projets.readAll(sp.server);
        for (String key : THEMES) {
            JsonObject p = Projets.ofDungeon(root, key);
            JsonObject j = p != null ? Projets.summary(p) : new JsonObject();
            j.addProperty("donjon", key);
            j.addProperty("label", Projets.themeLabel(key));
            if (p == null) {
                j.addProperty("id", "");
                j.addProperty("publie", false);
                j.addProperty("origine", true);
                j.add("n", new JsonObject());
                j.add("manque", new JsonArray());
            }
            list.add(j);
        }
        for (JsonObject p : Projets.maisons(root)) {
            JsonObject j = Projets.summary(p);
            j.addProperty("donjon", p.get("theme").getAsString());
            j.addProperty("label", p.get("nom").getAsString());
            j.addProperty("maison", true);
            list.add(j);
        }
        out.add("donjons", list);
        out.addProperty("courant", isWand(sp.getMainHandItem()) ? projet(sp.getMainHandItem()) : "");
        StoryNet.send(sp, "donjon.projets", out.toString());
    }

    /** Les pièces d'un projet pour l'écran du joueur. */
    static void sendPieces(ServerPlayer sp, String pid) {
        // An unknown project id sends nothing. A missing weight reads 6, a missing active flag
        // means active, and doors without w or h show the standard 3 × 4.
        JsonObject p = Projets.find(Projets.readAll(sp.server), pid);
        if (p == null) return;
        JsonObject out = new JsonObject();
        out.addProperty("id", pid);
        out.addProperty("nom", p.get("nom").getAsString());
        JsonArray list = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("pieces")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject j = new JsonObject();
            j.addProperty("id", r.get("id").getAsString());
            j.addProperty("nom", r.get("nom").getAsString());
            j.addProperty("cat", r.get("cat").getAsString());
            JsonArray z = r.getAsJsonArray("size");
            j.addProperty("size", z.get(0).getAsInt() + " × " + z.get(1).getAsInt() + " × " + z.get(2).getAsInt());
            j.addProperty("poids", r.has("poids") ? r.get("poids").getAsInt() : 6);
            j.addProperty("actif", !r.has("actif") || r.get("actif").getAsBoolean());
            j.addProperty("perso", r.has("reglages"));
            if (r.has("famille")) j.addProperty("famille", r.get("famille").getAsString());
            if (r.has("doors")) {
                JsonArray ds = new JsonArray();
                for (JsonElement d : r.getAsJsonArray("doors")) {
                    JsonObject dd = d.getAsJsonObject();
                    ds.add((dd.has("w") ? dd.get("w").getAsInt() : 3) + "×" + (dd.has("h") ? dd.get("h").getAsInt() : 4));
                }
                j.add("portes", ds);
            }
            if (r.has("passage"))
                j.addProperty("passage", r.getAsJsonObject("passage").get("w").getAsInt() + "×"
                        + r.getAsJsonObject("passage").get("h").getAsInt());
            list.add(j);
        }
        out.add("pieces", list);
        out.add("familles", Projets.familles(p));
        StoryNet.send(sp, "donjon.pieces", out.toString());
    }

    /** Les réglages d'un projet et ce qui lui manque, pour l'écran du joueur. */
    static void sendReglages(ServerPlayer sp, String pid) {
        // Sends the project's settings and flags with three lists from Projets.missing: the plain
        // call, the call with the inverse of maison, and the call with false, under manque,
        // manque_garde and manque_remplace.
        JsonObject p = Projets.find(Projets.readAll(sp.server), pid);
        if (p == null) return;
        JsonObject out = new JsonObject();
        out.addProperty("id", pid);
        out.addProperty("nom", p.get("nom").getAsString());
        out.addProperty("theme", p.get("theme").getAsString());
        out.addProperty("publie", p.has("publie") && p.get("publie").getAsBoolean());
        out.addProperty("origine", Projets.origine(p));
        out.add("reglages", p.getAsJsonObject("reglages"));
        out.add("tables", lootTables(sp.server));
        JsonArray miss = new JsonArray(), missG = new JsonArray(), missR = new JsonArray();
        for (String m : Projets.missing(p)) miss.add(m);
        boolean maison = Projets.maison(p);
        out.addProperty("maison", maison);
        for (String m : Projets.missing(p, !maison)) missG.add(m);
        for (String m : Projets.missing(p, false)) missR.add(m);
        out.add("manque", miss);
        out.add("manque_garde", missG);
        out.add("manque_remplace", missR);
        StoryNet.send(sp, "donjon.reglages", out.toString());
    }

    /** Les messages de l'écran du bâton, traités sur le fil du serveur. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent e) {
        // Le mode du bâton : celui demandé, sinon le suivant.
        StoryNet.HANDLERS.put("donjon.wand", (sp, json) -> sp.server.execute(() -> {
            // Every handler passes its work to the server thread with execute, so world and wand
            // changes run there and not on the network thread; permission is checked again inside.
            // Changing the mode also needs the wand in the main hand.
            if (!sp.hasPermissions(2) || !isWand(sp.getMainHandItem())) return;
            ItemStack st = sp.getMainHandItem();
            String cur = mode(st);
            String m = cur;
            JsonObject o = json(json);
            // An explicit mode must be an entry of MODES, otherwise the current mode stays.
            // Without one, the next mode is taken, wrapping from e_prefab back to coin: (20 + 1) %
            // 21 = 0.
            if (o.has("mode")) {
                for (String x : MODES) if (x.equals(o.get("mode").getAsString())) m = x;
            } else {
                int i = 0;
                for (int k = 0; k < MODES.length; k++) if (MODES[k].equals(cur)) i = k;
                m = MODES[(i + 1) % MODES.length];
            }
            setMode(st, m);
            sp.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f, 1.4f);
        }));
        StoryNet.HANDLERS.put("donjon.salle.enregistrer", (sp, json) -> sp.server.execute(() -> {
            if (!sp.hasPermissions(2)) return;
            try {
                JsonObject o = json(json);
                // A missing x, y, z or poids makes get return null, and the call throws. The catch
                // below turns that, and every validation error from savePiece, into a red chat
                // message.
                BlockPos at = new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
                // The room is looked up again from the sent position rather than read from the
                // sheet, so a room changed or removed since the click is seen as such.
                Room r = find(sp.serverLevel(), at);
                if (r == null) { say(sp, "La pièce n'est plus là (coins retirés ?)", ChatFormatting.RED); return; }
                JsonObject reg = o.has("reglages") && o.get("reglages").isJsonObject() ? o.getAsJsonObject("reglages") : null;
                String msg = savePiece(sp.serverLevel(), r, s(o, "projet"), s(o, "cat"), s(o, "nom").trim(),
                        o.get("poids").getAsInt(), reg, sp.getGameProfile().getName(),
                        o.has("obligatoire") && o.get("obligatoire").getAsBoolean(),
                        o.has("famille") ? s(o, "famille").trim() : "",
                        o.has("famillePoids") ? o.get("famillePoids").getAsInt() : 6);
                sp.sendSystemMessage(Component.literal(msg).withStyle(ChatFormatting.GREEN));
                sp.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.2f);
            } catch (Exception ex) {
                sp.sendSystemMessage(Component.literal("Pièce non enregistrée : " + ex.getMessage()).withStyle(ChatFormatting.RED));
            }
        }));
        StoryNet.HANDLERS.put("donjon.projets", (sp, json) -> sp.server.execute(() -> {
            if (sp.hasPermissions(2)) sendProjets(sp);
        }));
        StoryNet.HANDLERS.put("donjon.projet.creer", (sp, json) -> sp.server.execute(() -> {
            if (!sp.hasPermissions(2)) return;
            JsonObject o = json(json);
            String nom = s(o, "nom").trim();
            String theme = s(o, "theme");
            // Names are trimmed and cut to 32 characters. An empty name, or a theme that is
            // neither nouveau nor in THEMES, is ignored without a reply.
            if (nom.length() > 32) nom = nom.substring(0, 32);
            boolean neuf = theme.equals("nouveau");
            if (nom.isEmpty() || (!neuf && !THEMES.contains(theme))) return;
            String id = neuf ? Projets.createMaison(sp.server, nom, sp.getGameProfile().getName())
                    : Projets.create(sp.server, nom, theme, sp.getGameProfile().getName());
            // A wand in the main hand switches to the new project at once.
            if (isWand(sp.getMainHandItem())) setProjet(sp.getMainHandItem(), id, nom);
            say(sp, neuf
                    ? "Nouveau donjon « " + nom + " » : enregistre son entrée, ses salles, sa salle de boss et sa salle du trésor"
                    : "Donjon « " + nom + " » créé : tout ce que tu enregistres va dedans", ChatFormatting.GOLD);
            sendProjets(sp);
        }));
        StoryNet.HANDLERS.put("donjon.projet.choisir", (sp, json) -> sp.server.execute(() -> {
            if (!sp.hasPermissions(2) || !isWand(sp.getMainHandItem())) return;
            JsonObject o = json(json);
            String key = s(o, "donjon");
            JsonObject p;
            // There are three ways to pick. A theme key is resolved through Projets.forDungeon
            // with the player's name, a home-dungeon key is looked up directly, and anything else
            // is taken as a project id.
            if (THEMES.contains(key)) {
                // Le projet du thème est créé au besoin AVANT de relire le fichier.
                String id = Projets.forDungeon(sp.server, key, sp.getGameProfile().getName());
                p = Projets.find(Projets.readAll(sp.server), id);
            }
            else if (Projets.isMaisonKey(key))
                p = Projets.ofDungeon(Projets.readAll(sp.server), key);
            else
                p = Projets.find(Projets.readAll(sp.server), s(o, "id"));
            if (p == null) return;
            setProjet(sp.getMainHandItem(), p.get("id").getAsString(), p.get("nom").getAsString());
            say(sp, "Bâton des donjons : " + p.get("nom").getAsString(), ChatFormatting.GOLD);
            sp.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f, 1.4f);
        }));
        StoryNet.HANDLERS.put("donjon.reglages", (sp, json) -> sp.server.execute(() -> {
            if (sp.hasPermissions(2)) sendReglages(sp, s(json(json), "id"));
        }));
        StoryNet.HANDLERS.put("donjon.reglages.sauver", (sp, json) -> sp.server.execute(() -> {
            if (!sp.hasPermissions(2)) return;
            JsonObject o = json(json);
            JsonObject root = Projets.readAll(sp.server);
            JsonObject p = Projets.find(root, s(o, "id"));
            if (p == null) return;
            // Settings and the origin flag are replaced as sent. Publishing is handled separately
            // below.
            if (o.has("reglages") && o.get("reglages").isJsonObject()) p.add("reglages", o.getAsJsonObject("reglages"));
            if (o.has("origine")) p.addProperty("origine", o.get("origine").getAsBoolean());
            String msg = "Réglages de « " + p.get("nom").getAsString() + " » enregistrés";
            if (o.has("publie")) {
                boolean want = o.get("publie").getAsBoolean();
                List<String> miss = Projets.missing(p);
                // Publishing is refused while Projets.missing lists anything, but the other
                // changes are still written.
                if (want && !miss.isEmpty()) {
                    msg += " · pas publié : il manque " + String.join(", ", miss);
                } else {
                    // Un seul donjon publié par thème.
                    if (want)
                        for (JsonElement el : root.getAsJsonArray("projets")) {
                            JsonObject q = el.getAsJsonObject();
                            if (q != p && q.get("theme").getAsString().equals(p.get("theme").getAsString())
                                    && q.has("publie") && q.get("publie").getAsBoolean()) {
                                q.addProperty("publie", false);
                                msg += " · « " + q.get("nom").getAsString() + " » retiré du monde";
                            }
                        }
                    // The restore message is shown only when the project was published before this
                    // save.
                    boolean was = p.has("publie") && p.get("publie").getAsBoolean();
                    p.addProperty("publie", want);
                    String lab = Projets.themeLabel(p.get("theme").getAsString());
                    if (want)
                        msg += " · PUBLIÉ : les prochains donjons « " + lab + " » "
                                + (Projets.origine(p) ? "auront aussi tes pièces" : "seront faits de tes pièces seulement");
                    else if (was)
                        msg += " · retiré du monde : « " + lab + " » redevient celui d'origine";
                }
            }
            Projets.writeAll(sp.server, root);
            sp.sendSystemMessage(Component.literal(msg).withStyle(ChatFormatting.GOLD));
        }));
        StoryNet.HANDLERS.put("donjon.pieces", (sp, json) -> sp.server.execute(() -> {
            if (sp.hasPermissions(2)) sendPieces(sp, s(json(json), "id"));
        }));
        StoryNet.HANDLERS.put("donjon.piece", (sp, json) -> sp.server.execute(() -> {
            if (!sp.hasPermissions(2)) return;
            JsonObject o = json(json);
            String pid = s(o, "id");
            String id = s(o, "piece");
            String action = s(o, "action");
            JsonObject root = Projets.readAll(sp.server);
            JsonObject p = Projets.find(root, pid);
            JsonObject r = p == null ? null : Projets.piece(p, id);
            if (r == null) return;
            switch (action) {
                // Sans "actif", la pièce est active : la bascule la désactive.
                case "actif" -> r.addProperty("actif", r.has("actif") && !r.get("actif").getAsBoolean());
                // The weight moves by one within 1..20; a piece without a weight starts from 6.
                case "plus", "moins" -> r.addProperty("poids", Math.max(1, Math.min(20,
                        (r.has("poids") ? r.get("poids").getAsInt() : 6) + (action.equals("plus") ? 1 : -1))));
                // The family weight is stored on the project under the piece's family name and
                // starts from 6 when absent. A piece with no family returns at once, so nothing is
                // written.
                case "famplus", "fammoins" -> {
                    if (!r.has("famille")) return;
                    String f = r.get("famille").getAsString();
                    JsonObject fo = p.has("familles") && p.get("familles").isJsonObject()
                            ? p.getAsJsonObject("familles") : new JsonObject();
                    int v = fo.has(f) ? fo.get(f).getAsInt() : 6;
                    fo.addProperty(f, Math.max(1, Math.min(20, v + (action.equals("famplus") ? 1 : -1))));
                    p.add("familles", fo);
                }
                case "supprimer" -> {
                    JsonArray keep = new JsonArray();
                    // The entry is removed by object identity, then the file for this piece under
                    // the world's generated folder is deleted. A failed delete is ignored, and the
                    // built room stays in the world.
                    for (JsonElement el : p.getAsJsonArray("pieces")) if (el != r) keep.add(el);
                    p.add("pieces", keep);
                    try {
                        Files.deleteIfExists(sp.server.getWorldPath(LevelResource.GENERATED_DIR)
                                .resolve("foxdeathmod/structures/projet/" + pid + "/" + id + ".nbt"));
                    } catch (Exception e1) {
                        // le gabarit reste sur le disque
                    }
                    sp.sendSystemMessage(Component.literal("« " + r.get("nom").getAsString() + " » supprimée de "
                            + p.get("nom").getAsString() + " (la construction reste dans le monde)").withStyle(ChatFormatting.GOLD));
                }
                // Returns before writing, so a test generation does not change the project file.
                case "essai" -> {
                    Essai.generate(sp, pid, r.get("id").getAsString());
                    return;
                }
                case "aller" -> {
                    // Au centre de la pièce enregistrée, un bloc au-dessus de son sol.
                    JsonArray src = r.getAsJsonArray("source");
                    JsonArray z = r.getAsJsonArray("size");
                    ServerLevel lv = sp.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(r.has("dim") ? r.get("dim").getAsString() : "minecraft:overworld")));
                    if (lv == null) return;
                    // The player lands at the horizontal centre of the saved box, one block above
                    // its bottom layer: source (10, 64, 20) with size (5, 4, 6) gives (12.5, 65,
                    // 23).
                    double x = src.get(0).getAsInt() + z.get(0).getAsInt() / 2.0;
                    double y = src.get(1).getAsInt() + 1;
                    double zz = src.get(2).getAsInt() + z.get(2).getAsInt() / 2.0;
                    sp.teleportTo(lv, x, y, zz, sp.getYRot(), sp.getXRot());
                    return;
                }
                default -> { return; }
            }
            // Reached only by actif, plus, moins, the family steps and supprimer. The file is
            // rewritten and the list sent again.
            Projets.writeAll(sp.server, root);
            sendPieces(sp, pid);
        }));
        StoryNet.HANDLERS.put("donjon.essai", (sp, json) -> sp.server.execute(() -> {
            if (!sp.hasPermissions(2)) return;
            String action = s(json(json), "action");
            // The action picks erase, report or go-to; anything else starts a new test of the
            // wand's current project, with an empty id when no wand is held.
            if (action.equals("effacer")) Essai.erase(sp, true);
            else if (action.equals("rapport")) Essai.sendReport(sp);
            else if (action.equals("aller")) Essai.goTo(sp, json(json));
            else Essai.generate(sp, isWand(sp.getMainHandItem()) ? projet(sp.getMainHandItem()) : "");
        }));
    }

    /** La commande {@code /donjon}. */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Every subcommand inherits the level 2 requirement.
        e.getDispatcher().register(Commands.literal("donjon")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("coins").executes(c -> {
                    // The command result is the number of pairs newly linked, so 0 means every
                    // saved room was already linked or skipped.
                    int n = linkSaved(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal("[Atelier] " + n
                            + " paire(s) de coins liée(s) d'après les pièces enregistrées"), true);
                    return n;
                }))
                .then(Commands.literal("baton").executes(c -> {
                    ServerPlayer sp = c.getSource().getPlayerOrException();
                    // A new wand starts in coin mode, and a full inventory drops it at the
                    // player's feet.
                    ItemStack st = new ItemStack(FoxItems.DUNGEON_WAND.get());
                    setMode(st, "coin");
                    if (!sp.getInventory().add(st)) sp.drop(st, false);
                    say(sp, "Bâton des donjons · Maj + clic gauche : le menu (choisir ou créer un donjon)", ChatFormatting.GOLD);
                    return 1;
                }))
                .then(Commands.literal("projet")
                        .then(Commands.literal("liste").executes(c -> {
                            // The return value is the project count, 0 included.
                            JsonArray all = Projets.readAll(c.getSource().getServer()).getAsJsonArray("projets");
                            if (all.isEmpty()) c.getSource().sendSuccess(() -> Component.literal("Aucun donjon fait main"), false);
                            for (JsonElement el : all) {
                                JsonObject o = el.getAsJsonObject();
                                String line = o.get("id").getAsString() + " · " + o.get("nom").getAsString() + " · "
                                        + Projets.themeLabel(o.get("theme").getAsString()) + " · "
                                        + o.getAsJsonArray("pieces").size() + " pièces"
                                        + (o.has("publie") && o.get("publie").getAsBoolean() ? " · PUBLIÉ" : "");
                                c.getSource().sendSuccess(() -> Component.literal(line), false);
                            }
                            return all.size();
                        }))
                        .then(Commands.literal("enregistrer")
                                .then(Commands.argument("projet", StringArgumentType.word())
                                .then(Commands.argument("cat", StringArgumentType.word())
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("nom", StringArgumentType.greedyString()).executes(c -> {
                                    ServerLevel lv = c.getSource().getLevel();
                                    // getLoadedBlockPos fails for positions in unloaded chunks
                                    // before any search is made. Saving uses weight 6, no
                                    // settings, and the source's text name as author.
                                    BlockPos at = BlockPosArgument.getLoadedBlockPos(c, "pos");
                                    Room r = find(lv, at);
                                    if (r == null) {
                                        c.getSource().sendFailure(Component.literal("Aucune pièce (deux coins) autour de " + at.toShortString()));
                                        return 0;
                                    }
                                    try {
                                        String msg = savePiece(lv, r, StringArgumentType.getString(c, "projet"),
                                                StringArgumentType.getString(c, "cat"), StringArgumentType.getString(c, "nom"), 6, null,
                                                c.getSource().getTextName());
                                        c.getSource().sendSuccess(() -> Component.literal(msg), true);
                                        return 1;
                                    } catch (Exception ex) {
                                        c.getSource().sendFailure(Component.literal("Pièce non enregistrée : " + ex.getMessage()));
                                        return 0;
                                    }
                                }))))))
                        .then(Commands.literal("essai")
                                .then(Commands.argument("projet", StringArgumentType.word())
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("dir", StringArgumentType.word())
                                        .executes(c -> essaiConsole(c, null))
                                        .then(Commands.argument("piece", StringArgumentType.word())
                                                .executes(c -> essaiConsole(c, StringArgumentType.getString(c, "piece"))))))))
                        .then(Commands.literal("effacer").executes(c -> {
                            Essai.eraseKey(c.getSource().getServer(), "console",
                                    s -> c.getSource().sendSuccess(() -> Component.literal(s), true));
                            return 1;
                        }))
                        .then(Commands.literal("publier")
                                .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("oui", BoolArgumentType.bool()).executes(c -> {
                                    // Uses the same rule as the screen: publishing needs an empty
                                    // missing list and turns off the other projects of the theme.
                                    // Unpublishing needs no check.
                                    JsonObject root = Projets.readAll(c.getSource().getServer());
                                    JsonObject p = Projets.find(root, StringArgumentType.getString(c, "id"));
                                    if (p == null) { c.getSource().sendFailure(Component.literal("Donjon inconnu")); return 0; }
                                    boolean on = BoolArgumentType.getBool(c, "oui");
                                    if (on && !Projets.missing(p).isEmpty()) {
                                        c.getSource().sendFailure(Component.literal("Il manque : " + String.join(", ", Projets.missing(p))));
                                        return 0;
                                    }
                                    // Un seul donjon publié par thème.
                                    if (on)
                                        for (JsonElement el : root.getAsJsonArray("projets")) {
                                            JsonObject q = el.getAsJsonObject();
                                            // Unlike the screen handler, other projects of the
                                            // theme are set unpublished without reading their
                                            // flag, and they are not named in the reply.
                                            if (q != p && q.get("theme").getAsString().equals(p.get("theme").getAsString()))
                                                q.addProperty("publie", false);
                                        }
                                    p.addProperty("publie", on);
                                    Projets.writeAll(c.getSource().getServer(), root);
                                    c.getSource().sendSuccess(() -> Component.literal(p.get("nom").getAsString()
                                            + (on ? " publié" : " retiré du monde")), true);
                                    return 1;
                                }))))));
    }
}
