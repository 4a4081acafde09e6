/*
 * Sells and tracks harbour docks in the quartier2 dimension through an operator-only /ponton
 * command tree, and registers the docks a player already owns each time they log in. Logins
 * schedule adopt, which reads dock keys stored on the player plus their arrival post and writes
 * confirmed ownership into DockRegistry. buy calls adopt, and list does when it names an online
 * player, so registry lookups see those docks. buy rejects a player who already has a big enough
 * dock, asks findFree for a free dock near the player's docks or the harbour, and only then takes
 * coins and writes ownership onto the block entity. recall and the retours subcommands hand ship
 * movement to ShipRecall.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.entity.npc.NpcRegistry;
import com.dornetor.mod.intro.IntroArrival;
import com.dornetor.mod.server.Later;
import com.dornetor.mod.server.survie.SurviePocket;
import com.dornetor.mod.story.server.StoryServer;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Les pontons du port. Commandes d'admin {@code /ponton} (acheter, retours,
 * revenir, liste) et, à chaque connexion, reprise des postes que le joueur
 * possède déjà (mémorisés sur le joueur ou à son arrivée), notés dans le
 * DockRegistry.
 *
 * Tout se joue dans le quartier2. On ne vend rien si le joueur a déjà un
 * ponton au moins aussi grand, ni s'il ne reste aucun ponton libre de la
 * bonne taille à portée.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Pontons {
   private Pontons() {
   }

   /** Portée (en blocs) autour du port et des postes du joueur où l'on cherche un ponton libre. */
   private static final double RADIUS = 300.0;
   /** Position du port quand celle du capitaine est inconnue. */
   private static final double PIER_X = -128.5, PIER_Y = 64, PIER_Z = 296.5;

   /** Au login : reprend les postes du joueur dans le registre. */
   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
      // Only server-side players are handled; any other entity ends the handler at once.
      if (!(e.getEntity() instanceof ServerPlayer p)) {
         return;
      }
      // Deux secondes plus tard, si le joueur est toujours là.
      Later.run(40, () -> {
         // The lambda holds the player object, so a player who left during the 40-tick delay is
         // skipped and adopt never runs on a disconnected player.
         if (!p.hasDisconnected()) {
            adopt(p);
         }
      });
   }

   /** Reprend les postes mémorisés sur le joueur (et son poste d'arrivée)
     *  dont il est bien le propriétaire, et les note dans le registre.
     *  Un poste déjà connu n'est pas relu. Renvoie combien de postes ont été repris. */
   static int adopt(ServerPlayer p) {
      // Keys have the form dimension|x|y|z; stored entries and the arrival post are gathered into
      // one list so both go through the same parsing and checks below.
      List<String> keys = new ArrayList<>();
      ListTag list = p.getPersistentData().getList("dornetor_postes", Tag.TAG_STRING);
      for (int i = 0; i < list.size(); i++) {
         keys.add(list.getString(i));
      }
      BlockPos arrival = IntroArrival.postOf(p);
      if (arrival != null) {
         // The arrival post is always treated as lying in quartier2; for example a post at (10,
         // 64, -5) becomes "foxdeathmod:quartier2|10|64|-5".
         keys.add("foxdeathmod:quartier2" + "|" + arrival.getX() + "|" + arrival.getY() + "|" + arrival.getZ());
      }
      int n = 0;
      for (String k : keys) {
         // A bad key is skipped rather than stopping the whole pass; anything that does not split
         // into exactly four parts, such as a key with an extra separator, is ignored.
         String[] s = k.split("\\|");
         if (s.length != 4) {
            continue;
         }
         // A dimension name that does not resolve to a level skips the key.
         ServerLevel lv = ShipDockBlock.levelOf(p.server, s[0]);
         if (lv == null) {
            continue;
         }
         BlockPos pos;
         try {
            // Coordinates that are not integers skip the key instead of throwing out of adopt.
            pos = new BlockPos(Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
         } catch (NumberFormatException ex) {
            continue;
         }
         // Déjà noté pour ce joueur : rien à faire.
         if (DockRegistry.knownOwner(lv, pos, p.getUUID())) {
            continue;
         }
         // Loading the chunk first lets getBlockEntity find the dock even when no player is near
         // it; without this an unloaded post would be missed.
         lv.getChunk(pos);
         if (lv.getBlockEntity(pos) instanceof ShipDockBlockEntity be) {
            // Ownership is confirmed on the block entity itself, so a key the player remembers but
            // no longer owns is not registered; n counts only docks noted in this call.
            if (p.getUUID().equals(be.owner)) {
               DockRegistry.noteOwner(lv, be);
               n++;
            }
         }
      }
      return n;
   }

   /**
    * Returns 1 after a sale and 0 on every refusal, telling the player in chat and the command
    * source in a result line. The order is fixed: find the level, adopt, refuse if any owned dock
    * is big enough, find a free dock, then take payment. Because coins are taken last, a refusal
    * never costs anything.
    */
   private static int buy(CommandSourceStack src, ServerPlayer p, int size, long price) {
      var server = p.server;
      String who = p.getGameProfile().getName();

      var lv = ShipDockBlock.levelOf(server, "foxdeathmod:quartier2");
      if (lv == null) {
         src.sendFailure(Component.literal("[ponton] quartier introuvable (foxdeathmod:quartier2)"));
         return 0;
      }

      // Reprise avant de compter : un ponton du joueur pas encore noté dans
      // le registre ne serait pas vu parmi les siens.
      adopt(p);

      UUID id = p.getUUID();
      // mine may contain docks outside quartier2; findFree keeps only the quartier2 ones as search
      // centres.
      List<DockRegistry.Owned> mine = DockRegistry.docksOf(server, id);

      // Déjà un ponton au moins aussi grand : rien n'est vendu.
      for (DockRegistry.Owned d : mine) {
         // For example, a player who owns a size-3 dock and asks for size 2 is refused, while one
         // who owns size 2 and asks for size 3 goes on to the search.
         if (d.size() < size) {
            continue;
         }
         tell(p, "Tu as déjà un ponton " + DockRegistry.sizeLabel(d.size())
               + " (" + d.pos().getX() + ", " + d.pos().getZ() + ") : regarde ta carte", ChatFormatting.GOLD);
         // Passing false to sendSuccess keeps the result line from being relayed to other
         // operators.
         src.sendSuccess(() -> Component.literal("[ponton] " + who + " a déjà un ponton "
               + DockRegistry.sizeLabel(d.size()) + " en " + d.pos().getX() + " " + d.pos().getY()
               + " " + d.pos().getZ() + " : rien n'est vendu"), false);
         return 0;
      }

      // Un ponton libre et assez grand, à portée des postes du joueur ou du
      // port ? Sinon on refuse avant de prendre les pièces.
      ShipDockBlockEntity be = findFree(p, lv, size, mine);
      if (be == null) {
         tell(p, "Plus de ponton libre de cette taille, reviens plus tard", ChatFormatting.GOLD);
         System.out.println("[DorneTorMod/Pontons] plus de ponton libre " + DockRegistry.sizeLabel(size)
               + " pour " + who);
         src.sendSuccess(() -> Component.literal("[ponton] plus de ponton libre "
               + DockRegistry.sizeLabel(size) + " pour " + who), false);
         return 0;
      }

      // The balance is read before take so that the refusal message can show how many coins the
      // player had.
      long purse = SurviePocket.get(id);
      // A price of 0 skips payment entirely; when take reports failure the sale stops before any
      // ownership is written.
      if (price > 0 && !SurviePocket.take(id, price)) {
         tell(p, "Il te faut " + price + " pièces pour ce ponton (tu en as " + purse + ")", ChatFormatting.RED);
         src.sendSuccess(() -> Component.literal("[ponton] " + who + " n'a pas assez de pièces ("
               + purse + "/" + price + ")"), false);
         return 0;
      }

      // The dock is claimed on its block entity only after payment has succeeded.
      be.owner = id;
      be.ownerName = who;
      be.bought = true;
      be.changed();
      // Le poste est mémorisé pour le joueur : il le voit sur sa carte.
      ShipDockBlock.remember(p, lv, be.getBlockPos());
      if (price > 0) {
         SurviePocket.sound(p);
      }

      BlockPos b = be.getBlockPos();
      // The label uses the dock's maxSize, which can be larger than the requested size because
      // findFree accepts any bigger free dock; the story event below still uses the requested
      // size.
      String label = DockRegistry.sizeLabel(be.maxSize());
      p.displayClientMessage(Component.literal("Ponton " + label + " acheté"
            + (price > 0 ? " (-" + price + " pièces)" : "") + " : regarde ta carte").withStyle(ChatFormatting.GOLD), true);
      tell(p, "Ton nouveau ponton (" + label + ") t'attend au port, en "
            + b.getX() + " " + b.getY() + " " + b.getZ()
            + " : regarde ta carte (« Ton ponton »). Pose-y le plan de ton bateau : clic droit sur le poste, le plan en main.", ChatFormatting.GOLD);

      // Size 2 sends the sloop event and any other size sends the brigantine one.
      StoryServer.event(p, size == 2 ? "ponton_sloop" : "ponton_brigantine");
      System.out.println("[DorneTorMod/Pontons] " + who + " achète le ponton "
            + DockSizes.describe(be) + " pour " + price + " pièces");
      src.sendSuccess(() -> Component.literal("[ponton] " + who + " : ponton " + label + " en "
            + b.getX() + " " + b.getY() + " " + b.getZ() + " (" + price + " pièces)"), false);
      return 1;
   }

   /** Le poste libre à donner à cet acheteur : le plus petit assez grand,
    *  ceux qui ont des ancres d'abord, puis le plus proche. Un poste où le
    *  premier plan de cette taille ne se pose pas est sauté. */
   private static ShipDockBlockEntity findFree(ServerPlayer p, ServerLevel lv, int size,
                                                 List<DockRegistry.Owned> mine) {
      // Centres de recherche : les postes du joueur dans le quartier2, plus le port.
      List<Vec3> centers = new ArrayList<>();
      // from is the player's first quartier2 dock, or the harbour if they have none; it anchors
      // the distance tiebreak in the sort.
      Vec3 from = null;
      for (DockRegistry.Owned d : mine) {
         if (!d.dim().equals("foxdeathmod:quartier2")) {
            continue;
         }
         Vec3 c = Vec3.atCenterOf(d.pos());
         centers.add(c);
         if (from == null) {
            from = c;
         }
      }
      // The harbour follows the captain NPC's recorded position; the PIER constants are used only
      // when no position is known.
      double[] cap = NpcRegistry.position("npc_capitaine");
      Vec3 harbour = cap != null ? new Vec3(cap[0], cap[1], cap[2]) : new Vec3(PIER_X, PIER_Y, PIER_Z);
      centers.add(harbour);
      if (from == null) {
         from = harbour;
      }

      // 1. Les candidats : postes du registre autour de chaque centre, plus
      // les postes chargés de ce monde.
      Set<ShipDockBlockEntity> all = new LinkedHashSet<>();
      // The LinkedHashSet drops docks found by several centres or also present in the loaded list,
      // while keeping the order in which they were found.
      for (Vec3 c : centers) {
         all.addAll(DockRegistry.around(lv, c.x, c.z, RADIUS));
      }
      // Loaded docks in this level are added too, which catches docks the registry does not list;
      // the range test below still applies to them, and List.copyOf iterates over a snapshot.
      for (ShipDockBlockEntity be : List.copyOf(ShipDockBlockEntity.LOADED)) {
         if (be.getLevel() == lv) {
            all.add(be);
         }
      }
      // 2. Libres, assez grands et à portée d'un centre ; tri par taille,
      // puis avec ancres, puis par proximité.
      List<ShipDockBlockEntity> free = new ArrayList<>();
      for (ShipDockBlockEntity be : all) {
         // Removed, occupied and too-small docks are dropped before any distance work.
         if (be.isRemoved() || be.occupied() || be.maxSize() < size) {
            continue;
         }
         for (Vec3 c : centers) {
            // Squared distances avoid a square root: a dock qualifies when it lies within 300
            // blocks of any centre, that is, at a squared distance under 90000.
            if (be.getBlockPos().distToCenterSqr(c) < RADIUS * RADIUS) {
               free.add(be);
               break;
            }
         }
      }
      Vec3 f = from;
      // Smallest sufficient maxSize comes first, so a size-2 request takes a size-2 dock before a
      // size-3 one; among equal sizes, docks with anchors (key 0) come before those without (key
      // 1); remaining ties go to the dock nearest from.
      free.sort(Comparator.<ShipDockBlockEntity>comparingInt(b -> b.maxSize())
            .thenComparingInt(b -> b.anchors().isEmpty() ? 1 : 0)
            .thenComparingDouble(b -> b.getBlockPos().distToCenterSqr(f)));

      // 3. Le premier où le plan de départ se pose.
      ShipPlans.Plan first = ShipPlans.get(size == 2 ? "sloop_1" : "brigantine_1");
      // The first dock in sorted order where the starter plan can be placed is returned; a
      // non-null text from placeProblem means the plan does not fit there.
      for (ShipDockBlockEntity be : free) {
         // When the starter plan cannot be found, why stays null and the best-sorted dock is
         // returned without a placement check.
         String why = first == null ? null : ShipDockBlock.placeProblem(lv, be, first);
         if (why != null) {
            // The regex strips each § formatting code together with the character after it before
            // logging.
            System.out.println("[DorneTorMod/Pontons] ponton sauté : " + DockSizes.describe(be) + " — " + why.replaceAll("§.", ""));
            // Only players with permission level 2 see the skip notice in chat.
            if (p.hasPermissions(2)) {
               p.sendSystemMessage(Component.literal("§7[admin] ponton sauté : " + DockSizes.describe(be)));
            }
            continue;
         }
         return be;
      }
      // null makes buy report that no free dock of this size is left.
      return null;
   }

   /** {@code /ponton liste [joueur]} — admin. Les postes d'un joueur (nom ou
    *   UUID), ou tous les postes qui ont un capitaine. */
   private static int list(CommandSourceStack src, String who) {
      // Un joueur en ligne est aussi reconnu par son UUID, après reprise de ses postes.
      var online = who == null ? null : src.getServer().getPlayerList().getPlayerByName(who);
      // Adopting first makes sure an online player's docks appear in allOwned before the filter
      // runs.
      if (online != null) {
         adopt(online);
      }
      List<DockRegistry.Owned> l = new ArrayList<>();
      for (DockRegistry.Owned d : DockRegistry.allOwned(src.getServer())) {
         // A dock matches when who is null (list everything), when its owner is the online
         // player's UUID, or when its stored name or owner UUID text equals who ignoring case; the
         // last two tests also find offline players.
         if (who == null || (online != null && d.owner().equals(online.getUUID()))
               || d.name().equalsIgnoreCase(who) || d.owner().toString().equalsIgnoreCase(who)) {
            l.add(d);
         }
      }
      if (l.isEmpty()) {
         src.sendSuccess(() -> Component.literal(who == null ? "Aucun ponton n'a de capitaine" : "Aucun ponton pour " + who), false);
         return 0;
      }
      src.sendSuccess(() -> Component.literal(
            l.size() + " ponton(s)" + (who == null ? " avec un capitaine :" : " de " + who + " :")), false);
      for (DockRegistry.Owned d : l) {
         // Each lambda holds its own d, so every line reports its own dock; the player name is
         // only shown when listing all docks.
         src.sendSuccess(() -> Component.literal(" · " + (who == null ? d.name() + " · " : "")
               + d.pos().getX() + " " + d.pos().getY() + " " + d.pos().getZ()
               + " (" + d.dim() + ") · " + d.sub() + (d.bought() ? " · acheté" : "")), false);
      }
      // The count becomes the command result, and it is 0 when nothing matched.
      return l.size();
   }

   /** {@code /ponton revenir <joueur>} — admin. Demande le retour au port des
    *   navires de chaque poste du joueur (nom ou UUID). */
   private static int recall(CommandSourceStack src, String who) {
      int n = 0;
      // Matching uses only the stored name or UUID text, and no adopt runs here, so only docks
      // already in the registry are recalled.
      for (DockRegistry.Owned d : DockRegistry.allOwned(src.getServer())) {
         if (!d.name().equalsIgnoreCase(who) && !d.owner().toString().equalsIgnoreCase(who)) {
            continue;
         }
         var lv = ShipDockBlock.levelOf(src.getServer(), d.dim());
         if (lv == null) {
            continue;
         }
         // The chunk is loaded so that the dock block entity can be found even far from players.
         lv.getChunk(d.pos());
         if (lv.getBlockEntity(d.pos()) instanceof ShipDockBlockEntity be) {
            // ShipRecall returns a status text that is shown as-is; true relays the line to other
            // operators.
            String r = ShipRecall.adminRequest(src.getServer(), be);
            src.sendSuccess(() -> Component.literal("[ponton] " + d.name() + " · poste " + d.pos().getX() + " " + d.pos().getZ() + " : " + r), true);
            // n counts docks reached, not ships actually set moving.
            n++;
         }
      }
      if (n == 0) {
         src.sendFailure(Component.literal("[ponton] aucun poste pour " + who));
      }
      return n;
   }

   private static void tell(ServerPlayer p, String s, ChatFormatting c) {
      p.sendSystemMessage(Component.literal(s).withStyle(c));
   }

   /**
    * The requires check covers the whole tree, so every subcommand, including buy with a chosen
    * price, needs permission level 2; taille accepts only 2 or 3 and prix must be at least 0.
    */
   @SubscribeEvent
   public static void onCommands(RegisterCommandsEvent e) {
      e.getDispatcher().register(Commands.literal("ponton")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("acheter")
                  .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("taille", IntegerArgumentType.integer(2, 3))
                              .then(Commands.argument("prix", LongArgumentType.longArg(0))
                                    .executes(c -> buy(c.getSource(), EntityArgument.getPlayer(c, "joueur"),
                                          IntegerArgumentType.getInteger(c, "taille"),
                                          LongArgumentType.getLong(c, "prix")))))))
            // Les navires en route vers le port, et les y faire arriver tout de suite.
            .then(Commands.literal("retours")
                  .executes(c -> {
                     // The number of ships listed becomes the command result.
                     var l = ShipRecall.lines(c.getSource().getServer());
                     c.getSource().sendSuccess(() -> Component.literal(l.isEmpty() ? "Aucun navire en route vers le port" : l.size() + " navire(s) en route :"), false);
                     for (String s : l) {
                        c.getSource().sendSuccess(() -> Component.literal(" · " + s), false);
                     }
                     return l.size();
                  })
                  .then(Commands.literal("maintenant")
                        .executes(c -> {
                           // The number of ships that arrive is both reported and returned.
                           int n = ShipRecall.arriveNow(c.getSource().getServer());
                           c.getSource().sendSuccess(() -> Component.literal(n + " navire(s) arrivent au port maintenant"), true);
                           return n;
                        })))
            .then(Commands.literal("revenir")
                  .then(Commands.argument("joueur", StringArgumentType.word())
                        .executes(c -> recall(c.getSource(), StringArgumentType.getString(c, "joueur")))))
            .then(Commands.literal("liste")
                  .executes(c -> list(c.getSource(), null))
                  .then(Commands.argument("joueur", StringArgumentType.word())
                        .executes(c -> list(c.getSource(), StringArgumentType.getString(c, "joueur"))))));
   }
}
