/*
 * Drives the class-selection screen from the server. open records in the player's persistent data
 * whether the screen serves the intro or stands alone, then asks the client over StoryNet to show
 * it. The client's answer comes back through the "classe.choose" handler registered alongside the
 * commands. That handler clears the pending mark, stores the chosen class id, swaps the class book
 * and starts the intro when the mark said so. The pending mark also acts as the "screen open"
 * flag: a login with it still set queues a reopen 40 ticks later, and onChoose ignores answers
 * when it is absent.
 */
package com.dornetor.mod.gear;

import com.dornetor.mod.intro.IntroSequence;
import com.dornetor.mod.inventory.FoxInventoryMenu;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.succes.Succes;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Écran de choix de classe : ouvre l'écran côté joueur via le canal
 * StoryNet ("classe.open"), reçoit le choix ("classe.choose"), équipe le
 * livre, ferme, puis lance l'intro si l'écran a été ouvert en mode intro.
 * Utilisable aussi plus tard via /classe choisir.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class ClassChoice {

    /**
     * Holds "intro" or "seul" while a choice is awaited; an empty or absent value means no screen
     * is expected.
     */
    static final String PENDING = "dornetor_classe_attente";
    public static final String CHOSEN = "dornetor_classe";

    private ClassChoice() {
    }

    public static void open(ServerPlayer p, boolean thenIntro) {
        p.getPersistentData().putString(PENDING, thenIntro ? "intro" : "seul");
        send(p);
    }

    /** Ouvre l'écran de choix côté joueur (classe actuelle, fermeture possible ou non). */
    private static void send(ServerPlayer p) {
        JsonObject o = new JsonObject();
        // Any value other than "intro", including the "seul" written for a command-opened screen,
        // lets the player close the screen.
        boolean intro = "intro".equals(p.getPersistentData().getString(PENDING));
        // Pendant l'intro, le menu reste ouvert jusqu'au choix.
        o.addProperty("canClose", !intro);
        PlayerClass cur = PlayerClass.active(p);
        String saved = p.getPersistentData().getString(CHOSEN);
        // Falls back to the stored id when no class is active, so the client still receives the
        // last saved choice; both may be empty.
        o.addProperty("current", cur != null ? cur.id : saved);
        StoryNet.send(p, "classe.open", o.toString());
    }

    /**
     * Guards the one-time registration of the "classe.choose" handler in onCommands.
     */
    private static boolean handler;

    private static void onChoose(ServerPlayer p, String json) {
        // Read before the removal below, so the intro decision at the end still sees the mode.
        String mode = p.getPersistentData().getString(PENDING);
        if (mode.isEmpty()) return; // pas d'écran ouvert
        PlayerClass cls;
        // A malformed body, a non-object or a missing "id" all end in a RuntimeException; the
        // answer is dropped and the pending mark is kept, so the screen stays expected.
        try {
            cls = PlayerClass.byId(JsonParser.parseString(json).getAsJsonObject()
                    .get("id").getAsString());
        } catch (RuntimeException e) {
            return;
        }
        if (cls == null) return; // id inconnu
        // Clearing the mark first makes any repeated choose message for this screen fall into the
        // early return above.
        p.getPersistentData().remove(PENDING);
        p.getPersistentData().putString(CHOSEN, cls.id);
        Succes.flag(p, "classe");
        StoryNet.send(p, "classe.close", "{}");
        equip(p, cls);
        p.displayClientMessage(
                Component.literal("Classe choisie : " + cls.name)
                        .withStyle(s -> s.withColor(0xF5BF7A)), true);
        if ("intro".equals(mode)) IntroSequence.start(p);
    }

    /** Remplace le livre de classe porté par celui de la classe choisie. */
    private static void equip(ServerPlayer p, PlayerClass cls) {
        // Picking the class already worn leaves the inventory untouched, though the caller has
        // still saved the choice.
        if (cls == PlayerClass.active(p)) return; // déjà équipé
        ItemStack book = cls.makeBook();
        if (book.isEmpty()) return;
        ItemStack old = PlayerClass.book(p);
        if (!old.isEmpty()) {
            // L'ancien livre quitte le slot réservé et est rendu au joueur.
            if (p.inventoryMenu instanceof FoxInventoryMenu m && m.slots.size() > 116) {
                // Copied before the slot is emptied, so the stack handed back does not share the
                // slot's contents.
                ItemStack taken = old.copy();
                m.getSlot(116).set(ItemStack.EMPTY);
                GearRules.giveBack(p, taken);
            }
        }
        GearCommands.giveBook(p, book);
    }

    @SubscribeEvent
    public static void onCommands(net.neoforged.neoforge.event.RegisterCommandsEvent e) {
        // RegisterCommandsEvent can fire more than once per run, so the flag stops the handler
        // from being put again.
        if (!handler) {
            handler = true;
            StoryNet.HANDLERS.put("classe.choose",
                    (sp, json) -> onChoose(sp, json));
        }
        e.getDispatcher().register(Commands.literal("classe")
                .then(Commands.literal("choisir").requires(s -> s.hasPermission(2))
                .executes(c -> {
                    open(c.getSource().getPlayerOrException(), false);
                    return 1;
                }).then(Commands.argument("joueur", EntityArgument.player())
                .executes(c -> {
                    open(EntityArgument.getPlayer(c, "joueur"), false);
                    return 1;
                }))));
    }

    // Réouverture automatique : si le joueur s'est déconnecté avec l'écran
    // ouvert, on le rouvre à la connexion suivante (2 s après l'entrée).
    private static final java.util.Map<java.util.UUID, Integer> REOPEN = new java.util.HashMap<>();

    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p
                && !p.getPersistentData().getString(PENDING).isEmpty()) {
            // 40 server ticks gives the 2 s delay at the normal 20 ticks per second; logging in
            // again before it expires restarts the countdown.
            REOPEN.put(p.getUUID(), 40);
        }
    }

    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        if (REOPEN.isEmpty()) return;
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, Integer>> it =
                REOPEN.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<java.util.UUID, Integer> en = it.next();
            // Counts down once per server tick: an entry put at 40 becomes 39 on the first tick
            // and is removed on the 40th.
            int t = en.getValue() - 1;
            if (t > 0) { en.setValue(t); continue; }
            it.remove();
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(en.getKey());
            // The player may have left again or chosen in the meantime, so the screen is resent
            // only if they are online and still pending.
            if (p != null && !p.getPersistentData().getString(PENDING).isEmpty()) send(p);
        }
    }
}
