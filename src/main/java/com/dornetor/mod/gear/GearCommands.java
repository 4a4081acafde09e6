/*
 * Registers the /equipement, /classe and /maitrise command trees and implements their handlers,
 * which turn parsed arguments into gear, class books or mastery changes for a player. Most give
 * subcommands have two executes: without the joueur argument they target the executing player,
 * with it a selected player, and both call the same handler. Handlers share one rarity convention:
 * an index into GearTable.RARITY_KEYS, with -1 meaning raw quality wherever "brut" is accepted.
 * Items reach players through GearRules.giveBack or placeItemBackInInventory, and every refusal
 * goes through fail, which returns 0 as the command result.
 */
package com.dornetor.mod.gear;

import com.dornetor.mod.inventory.FoxInventoryMenu;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /equipement <gs|set|arme|armeclasse|piece|zrikon|coffre>}, {@code /classe [livre]},
 * {@code /maitrise <classe> <tier> [joueur]}.
 */
public final class GearCommands {
    /**
     * Private constructor; the class holds only static members.
     */
    private GearCommands() {
    }

    /** Classes de sets proposées par /equipement set et /equipement piece. */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> SET_CLASSES =
            (c, b) -> SharedSuggestionProvider.suggest(GearTable.classIds(), b);
    /** Classes de joueur reconnues, utilisées par /classe livre et /maitrise. */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> PLAYER_CLASSES =
            (c, b) -> SharedSuggestionProvider.suggest(java.util.Arrays.stream(PlayerClass.values())
                    .map(p -> p.id), b);
    /**
     * Suggests only the RARITY_KEYS words, without "brut", matching what rarity() accepts for set,
     * armeclasse and piece.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> RARITIES =
            (c, b) -> SharedSuggestionProvider.suggest(
                    GearTable.RARITY_KEYS, b);

    /** Qualité brute + les 5 raretés. */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> CRAFTED_RARITIES =
            (c, b) -> SharedSuggestionProvider.suggest(new String[] {
                    "brut", "commun", "peu_commun", "rare", "epique", "legendaire"}, b);

    /** Classes forgeables par Zrikon. */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> CRAFTED_CLASSES =
            (c, b) -> SharedSuggestionProvider.suggest(GearTable.craftedClassIds(), b);

    /** Identifiants de la table d'armes. */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> WEAPON_IDS =
            (c, b) -> SharedSuggestionProvider.suggest(WeaponTable.ids(), b);
    /** Qualités d'armes, y compris brute. */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> WEAPON_RARITIES =
            (c, b) -> SharedSuggestionProvider.suggest(new String[] {
                    "brut", "commun", "peu_commun", "rare", "epique", "legendaire"}, b);
    /** Emplacements d'armure pour /equipement piece. */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> SLOTS =
            (c, b) -> SharedSuggestionProvider.suggest(new String[] {"head", "chest", "legs", "feet"}, b);

    /**
     * Builds all three roots on the event's dispatcher. Every branch requires permission level 2
     * except /equipement gs and bare /classe, which any player can run for themselves.
     */
    public static void register(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        d.register(Commands.literal("equipement")
                .then(Commands.literal("gs").executes(c -> {
                    // getPlayerOrException throws a command error when the source is not a player,
                    // so running this from the console reports an error instead of a score.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    c.getSource().sendSuccess(() -> Component.literal("GS équipé : " + GearScore.equipped(p)), false);
                    return 1;
                }))
                .then(Commands.literal("set").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("classe", StringArgumentType.word()).suggests(SET_CLASSES)
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 5))
                        .then(Commands.argument("rarete", StringArgumentType.word()).suggests(RARITIES)
                                .executes(c -> giveSet(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> giveSet(c, EntityArgument.getPlayer(c, "joueur"))))))))
                .then(Commands.literal("arme").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(WEAPON_IDS)
                        .then(Commands.argument("rarete", StringArgumentType.word()).suggests(WEAPON_RARITIES)
                                .executes(c -> giveWeapon(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> giveWeapon(c, EntityArgument.getPlayer(c, "joueur")))))))
                .then(Commands.literal("armeclasse").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 5))
                        .then(Commands.argument("rarete", StringArgumentType.word()).suggests(RARITIES)
                                .executes(c -> {
                                    // armeclasse has no joueur branch, so it only ever gives to
                                    // the executor, picking a weapon for the class of the equipped
                                    // book.
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    PlayerClass cls = PlayerClass.active(p);
                                    if (cls == null) return fail(c, "Équipe un livre de classe d'abord.");
                                    // rarity() gives -1 for any word outside RARITY_KEYS, "brut"
                                    // included, so raw quality is refused here.
                                    int r = rarity(c);
                                    if (r < 0) return fail(c, "Rareté inconnue.");
                                    var options = WeaponTable.lootable(
                                            IntegerArgumentType.getInteger(c, "tier"), cls.id);
                                    if (options.isEmpty()) return fail(c, "Aucune arme lootable pour cette classe à ce tier.");
                                    // Uniform pick among the lootable weapons using the player's
                                    // RNG; the isEmpty check above guarantees nextInt gets a
                                    // positive bound.
                                    var w = options.get(p.getRandom().nextInt(options.size()));
                                    ItemStack stack = WeaponGear.make(w.id(), r);
                                    if (stack.isEmpty()) return fail(c, "Objet absent du jeu : " + w.id());
                                    // Adds the stack to the inventory; in vanilla, whatever does
                                    // not fit is dropped at the player.
                                    p.getInventory().placeItemBackInInventory(stack);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "Arme : " + w.name() + " (" + w.id() + "), " + GearTable.rarityName(r)), false);
                                    return 1;
                                }))))
                .then(Commands.literal("piece").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("classe", StringArgumentType.word()).suggests(SET_CLASSES)
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 5))
                        .then(Commands.argument("rarete", StringArgumentType.word()).suggests(RARITIES)
                        .then(Commands.argument("emplacement", StringArgumentType.word()).suggests(SLOTS)
                                .executes(c -> givePiece(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> givePiece(c, EntityArgument.getPlayer(c, "joueur")))))))))
                .then(Commands.literal("zrikon").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("classe", StringArgumentType.word()).suggests(CRAFTED_CLASSES)
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 5))
                        .then(Commands.argument("rarete", StringArgumentType.word()).suggests(CRAFTED_RARITIES)
                                .executes(c -> giveCrafted(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> giveCrafted(c, EntityArgument.getPlayer(c, "joueur"))))))))
                .then(Commands.literal("coffre").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        new String[] {"solo", "trio"}, b))
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 5))
                                .executes(c -> chest(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> chest(c, EntityArgument.getPlayer(c, "joueur"))))))));

        // Bare /classe shows the executor's own class status; only the livre branch needs
        // permission 2.
        d.register(Commands.literal("classe")
                .executes(c -> info(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("livre").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("classe", StringArgumentType.word()).suggests(PLAYER_CLASSES)
                                .executes(c -> book(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> book(c, EntityArgument.getPlayer(c, "joueur")))))));

        // The requirement sits on the root literal, so the whole /maitrise tree is hidden from
        // players below level 2.
        d.register(Commands.literal("maitrise").requires(s -> s.hasPermission(2))
                .then(Commands.argument("classe", StringArgumentType.word()).suggests(PLAYER_CLASSES)
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 5))
                                .executes(c -> mastery(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> mastery(c, EntityArgument.getPlayer(c, "joueur")))))));
    }

    /** Donne l'arme {@code id} de la table à {@code target}, à la qualité {@code rarete}. */
    private static int giveWeapon(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        // The parsed ResourceLocation prints as "namespace:path", and a bare id gets the default
        // namespace, so WeaponTable.get sees the full form.
        String id = net.minecraft.commands.arguments.ResourceLocationArgument.getId(c, "id").toString();
        String rk = StringArgumentType.getString(c, "rarete");
        // "brut" becomes -1 (raw). Any other word becomes its RARITY_KEYS index, or also -1 when
        // unknown, so the next check reads the text again to tell them apart: "xyz" gives -1, is
        // not "brut", and fails.
        int r = rk.equals("brut") ? -1 : java.util.Arrays.asList(GearTable.RARITY_KEYS).indexOf(rk);
        if (r < -1 || (r == -1 && !rk.equals("brut"))) {
            return fail(c, "Rareté inconnue.");
        }
        WeaponTable.Weapon w = WeaponTable.get(id);
        if (w == null) {
            return fail(c, "Arme inconnue de la table : " + id);
        }
        // A null variant means the weapon has no entry at that quality; the same call later
        // supplies the GS shown in the success message.
        if (w.variant(r) == null) {
            return fail(c, "Cette rareté n'existe pas pour " + w.name() + ".");
        }
        ItemStack stack = WeaponGear.make(id, r);
        if (stack.isEmpty()) {
            return fail(c, "Objet absent du jeu : " + id);
        }
        target.getInventory().placeItemBackInInventory(stack);
        c.getSource().sendSuccess(() -> Component.literal("Arme donnée : " + w.name() + " · "
                + GearTable.rarityName(r) + " · GS " + w.variant(r).gs()), false);
        return 1;
    }

    /** Rareté demandée par un argument « rarete ». */
    private static int rarity(CommandContext<CommandSourceStack> c) {
        // Returns -1 for an unknown word; every caller treats r < 0 as an error.
        return java.util.Arrays.asList(GearTable.RARITY_KEYS).indexOf(StringArgumentType.getString(c, "rarete"));
    }

    /** Envoie un message d'échec et renvoie 0. */
    private static int fail(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().sendFailure(Component.literal(msg));
        // Returning 0 makes Brigadier count the command as producing no result, while success
        // paths return 1 or a piece count.
        return 0;
    }

    /**
     * Tries one piece per slot in GearTable.SLOTS, skips slots where Gear.make returns an empty
     * stack, and returns how many pieces were given.
     */
    private static int giveSet(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        String cls = StringArgumentType.getString(c, "classe");
        int tier = IntegerArgumentType.getInteger(c, "tier");
        int r = rarity(c);
        if (r < 0) {
            return fail(c, "Rareté inconnue.");
        }
        int n = 0;
        for (net.minecraft.world.entity.EquipmentSlot slot : GearTable.SLOTS) {
            ItemStack s = Gear.make(cls, tier, r, slot);
            if (!s.isEmpty()) {
                GearRules.giveBack(target, s);
                n++;
            }
        }
        if (n == 0) {
            return fail(c, "Aucun set " + cls + " T" + tier + ".");
        }
        // n changes inside the loop, so an effectively final copy is needed for the message lambda
        // to capture it.
        int count = n;
        c.getSource().sendSuccess(() -> Component.literal(count + " pièce(s) " + cls + " T" + tier + " "
                + GearTable.RARITY_NAMES[r] + " → " + target.getGameProfile().getName()), false);
        return n;
    }

    /** Donne un set forgé Zrikon, qualité brute à légendaire. */
    private static int giveCrafted(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        // Same flow as giveSet, but it uses Gear.makeCrafted and also accepts "brut" as -1.
        String cls = StringArgumentType.getString(c, "classe");
        int tier = IntegerArgumentType.getInteger(c, "tier");
        String rk = StringArgumentType.getString(c, "rarete");
        int r = "brut".equals(rk) ? -1 : java.util.Arrays.asList(GearTable.RARITY_KEYS).indexOf(rk);
        if (r < -1 || (r == -1 && !"brut".equals(rk))) {
            return fail(c, "Qualité inconnue.");
        }
        int n = 0;
        for (net.minecraft.world.entity.EquipmentSlot slot : GearTable.SLOTS) {
            ItemStack s = Gear.makeCrafted(cls, tier, r, slot);
            if (!s.isEmpty()) {
                GearRules.giveBack(target, s);
                n++;
            }
        }
        if (n == 0) {
            return fail(c, "Aucune armure Zrikon " + cls + " T" + tier + ".");
        }
        int count = n;
        // r may be -1 here, which is why the name comes from rarityName rather than direct
        // RARITY_NAMES indexing.
        c.getSource().sendSuccess(() -> Component.literal(count + " pièce(s) Zrikon " + cls + " T" + tier + " "
                + GearTable.rarityName(r) + " → " + target.getGameProfile().getName()), false);
        return n;
    }

    /**
     * Gives one piece for the slot named by emplacement, whose suggestions are the EquipmentSlot
     * names head, chest, legs and feet; no success message is sent.
     */
    private static int givePiece(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        int r = rarity(c);
        net.minecraft.world.entity.EquipmentSlot slot;
        try {
            slot = net.minecraft.world.entity.EquipmentSlot.byName(StringArgumentType.getString(c, "emplacement"));
        } catch (IllegalArgumentException ex) {
            return fail(c, "Emplacement inconnu.");
        }
        if (r < 0) {
            return fail(c, "Rareté inconnue.");
        }
        ItemStack s = Gear.make(StringArgumentType.getString(c, "classe"),
                IntegerArgumentType.getInteger(c, "tier"), r, slot);
        if (s.isEmpty()) {
            return fail(c, "Pièce introuvable.");
        }
        GearRules.giveBack(target, s);
        return 1;
    }

    private static int chest(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        // Only the exact word "trio" selects trio weights; "solo" and any other word roll a solo
        // chest.
        boolean trio = "trio".equals(StringArgumentType.getString(c, "type"));
        ItemStack s = GearLoot.chest(target, trio, IntegerArgumentType.getInteger(c, "tier"));
        if (s.isEmpty()) {
            return fail(c, "Tirage vide.");
        }
        // The piece is read before the stack is handed to giveBack, so the message describes the
        // stack as it was rolled.
        Gear.Info i = Gear.read(s);
        GearRules.giveBack(target, s);
        c.getSource().sendSuccess(() -> Component.literal("Coffre " + (trio ? "trio" : "solo")
                + " : " + i.classId() + " T" + i.tier() + " " + i.rarityName()), false);
        return 1;
    }

    private static int book(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        PlayerClass cls = PlayerClass.byId(StringArgumentType.getString(c, "classe"));
        if (cls == null) {
            return fail(c, "Classe inconnue.");
        }
        // makeBook returns an empty stack when no book could be built, reported below as a
        // failure.
        ItemStack s = cls.makeBook();
        if (s.isEmpty()) {
            return fail(c, "Spell Engine n'a pas fourni le livre.");
        }
        // Le message n'est envoyé que si le livre a été placé dans la case dédiée.
        if (giveBook(target, s)) {
            c.getSource().sendSuccess(() -> Component.literal("Livre équipé : " + cls.name), false);
        }
        // Returns 1 even when the slot was taken and the book went through giveBack without a
        // message.
        return 1;
    }

    /** Place le livre dans la case Livre (slot 116) si elle est libre ; sinon il est rendu via GearRules.giveBack. */
    public static boolean giveBook(ServerPlayer target, ItemStack s) {
        // All three conditions must hold: no book currently equipped, the player's menu is the
        // custom FoxInventoryMenu, and it has more than 116 slots, so getSlot(116) exists.
        if (PlayerClass.book(target).isEmpty()
                && target.inventoryMenu instanceof FoxInventoryMenu menu
                && menu.slots.size() > 116) {
            menu.getSlot(116).set(s);
            // Pushes the slot change to the client; without it the book would not appear in the
            // open inventory.
            menu.broadcastChanges();
            return true;
        }
        GearRules.giveBack(target, s);
        return false;
    }

    /**
     * Sets the mastery tier (1 to 5, per the argument bounds) for the class named by id, which
     * must resolve through PlayerClass.byId.
     */
    private static int mastery(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        PlayerClass cls = PlayerClass.byId(StringArgumentType.getString(c, "classe"));
        if (cls == null) {
            return fail(c, "Classe inconnue.");
        }
        int t = IntegerArgumentType.getInteger(c, "tier");
        Mastery.setTier(target, cls, t);
        c.getSource().sendSuccess(() -> Component.literal(target.getGameProfile().getName()
                + " : maîtrise " + cls.name + " T" + t), true);
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        PlayerClass cls = PlayerClass.active(p);
        var src = c.getSource();
        if (cls == null) {
            // Without a book, the gray notice still goes out through sendSuccess, but the command
            // result is 0.
            src.sendSuccess(() -> Component.literal("Aucun livre de classe équipé (case Livre de l'inventaire).")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        int t = Mastery.tier(p, cls);
        src.sendSuccess(() -> Component.literal(cls.name + " · maîtrise T" + t + " · GS équipé " + GearScore.equipped(p))
                .withStyle(ChatFormatting.GOLD), false);
        // One line per mastery requirement: green "Fait" when done, gray "À faire" otherwise.
        for (Mastery.Requirement r : Mastery.requirements(p, cls)) {
            src.sendSuccess(() -> Component.literal((r.done() ? "  Fait : " : "  À faire : ") + r.label())
                    .withStyle(r.done() ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        }
        return 1;
    }
}
