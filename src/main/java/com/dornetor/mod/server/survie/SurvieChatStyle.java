/*
 * Formats the survival server's chat and tab list. Login and logout events broadcast styled
 * arrival and departure lines and set the shared `refresh` flag. Chat events replace the vanilla
 * message with a system message that can hold badges, item glyphs and a quoted reply. The server
 * tick reads `refresh`, or waits for every 100th tick, to resend tab names whose badge key changed
 * and to send each player a header and footer.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.chat.ChatGlyphs;
import com.dornetor.mod.gear.PlayerClass;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Apparence du chat et de la liste joueurs : messages d'arrivée/départ,
 * messages avec badges, objets et réponses, en-tête et pied de la tablist.
 */
public final class SurvieChatStyle {

    private SurvieChatStyle() {}

    // --- Join / leave ---------------------------------------------

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        sp.server.getPlayerList().broadcastSystemMessage(
                Component.literal("+ ").withStyle(ChatFormatting.GREEN)
                        .append(Component.literal(sp.getGameProfile().getName()).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(" a rejoint le serveur").withStyle(ChatFormatting.GRAY)),
                false);
        // Only the flag is set here, so the tab-list rebuild happens inside `onServerTick` rather
        // than during the login event.
        refresh = true; // la tablist s'actualise au tick suivant
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        sp.server.getPlayerList().broadcastSystemMessage(
                Component.literal("- ").withStyle(ChatFormatting.RED)
                        .append(Component.literal(sp.getGameProfile().getName()).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(" a quitté le serveur").withStyle(ChatFormatting.GRAY)),
                false);
        // The departing player may still be in the player list when this fires, so the refresh
        // runs on the next tick, when the count is up to date.
        refresh = true;
    }

    // --- Messages -------------------------------------------------

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** Réponse : « ↩<id> texte », où id désigne un message récent. */
    private static final Pattern REPLY = Pattern.compile("^↩(\\d+) (.+)$", Pattern.DOTALL);

    /** Derniers messages (id → [auteur, texte brut]), au plus 200. */
    private static final Map<Integer, String[]> RECENT = Collections.synchronizedMap(
            new LinkedHashMap<Integer, String[]>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, String[]> eldest) {
                    return size() > 200;
                }
            });

    /**
     * Builds the message in this order: optional quote line, badges, author name, separator, then
     * the body from `withItems`. Every line goes out through `broadcastSystemMessage`, because the
     * original event is cancelled.
     */
    public static void onChat(ServerChatEvent e) {
        ServerPlayer sp = e.getPlayer();
        // Le message vanilla est remplacé par un message système mis en forme.
        e.setCanceled(true);
        String name = sp.getGameProfile().getName();
        String text = e.getRawText();
        String[] replied = null;
        int replyTo = -1;
        // With a reply prefix, the prefix is always stripped from the text. If the id is unknown
        // or already evicted from RECENT, `replied` stays null and the message is sent without a
        // quote line.
        Matcher m = REPLY.matcher(text);
        if (m.matches()) {
            try {
                replyTo = Integer.parseInt(m.group(1));
            } catch (NumberFormatException ex) {
                replyTo = -1;
            }
            text = m.group(2);
            replied = RECENT.get(replyTo);
        }
        // The new id is taken only after the reply is parsed, so a message can never quote itself.
        int id = NEXT_ID.incrementAndGet();
        StringBuilder plain = new StringBuilder();
        MutableComponent body = withItems(sp, text, plain);
        // The plain text is stored after item tags are expanded to item names, so a later quote of
        // this message shows the names instead of the tags.
        RECENT.put(id, new String[]{name, plain.toString()});
        MutableComponent msg = Component.empty();
        if (replied != null) {
            // Rappel du message cité, tronqué à 48 caractères.
            String cut = replied[1].length() > 48 ? replied[1].substring(0, 47) + "…" : replied[1];
            // A copy is needed because the lambda below can only capture an effectively final
            // variable, and `replyTo` is reassigned.
            int to = replyTo;
            msg.append(Component.literal("↩ " + replied[0] + " : " + cut)
                            .withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY).withItalic(true)
                                    .withInsertion("foxchat:reply:" + to)))
                    .append(Component.literal("\n"));
        }
        // The insertion on the author name carries this message's id, and the insertion on the
        // quote line carries the quoted id. A client can read either id back and build a `↩<id>`
        // reply.
        msg.append(badges(sp))
                .append(Component.literal(name)
                        .withStyle(s -> s.withColor(ChatFormatting.WHITE)
                                .withInsertion("foxchat:msg:" + id)))
                .append(Component.literal(" » ").withStyle(ChatFormatting.DARK_GRAY))
                .append(body);
        sp.server.getPlayerList().broadcastSystemMessage(msg, false);
    }

    // ⟦i12⟧ → glyphe d'objet pour la case 12 de l'inventaire, avec les
    // infos de l'objet au survol.
    private static final java.util.regex.Pattern ITEM =
            java.util.regex.Pattern.compile("⟦i(\\d{1,2})⟧");

    /** Au plus 3 objets par message ; les suivants sont ignorés. */
    private static final int MAX_ITEMS = 3;

    /** Couleur du texte en mode admin. */
    private static final int ADMIN_TEXT = 0xD98F8A;

    /**
     * Walks the text with the ITEM pattern. Text between tags goes through `appendText`, and each
     * tag becomes either a glyph or nothing. `plain` gets the same content, with item display
     * names in place of glyphs.
     */
    private static MutableComponent withItems(ServerPlayer sp, String text, StringBuilder plain) {
        MutableComponent out = Component.empty()
                // Admin activé → ADMIN_TEXT ; sinon gris.
                .withStyle(adminMode(sp) ? s -> s.withColor(ADMIN_TEXT)
                                         : s -> s.withColor(ChatFormatting.GRAY));
        java.util.regex.Matcher m = ITEM.matcher(text);
        int last = 0, n = 0;
        while (m.find()) {
            if (m.start() > last) appendText(out, plain, text.substring(last, m.start()));
            int slot = Integer.parseInt(m.group(1));
            // The one- or two-digit slot is checked against the inventory size. A number past the
            // end is treated as an empty slot, so it never reaches `getItem`.
            ItemStack stack = slot < sp.getInventory().getContainerSize()
                    ? sp.getInventory().getItem(slot) : ItemStack.EMPTY;
            // `n` counts every tag, including tags for empty slots. With tags for an empty slot
            // and then four filled slots, only the first three tags are rendered, so only two
            // items show. Tags that are skipped are dropped from the message entirely.
            if (n++ < MAX_ITEMS && !stack.isEmpty()) {
                Component shown = stack.getDisplayName();
                // The glyph takes the display name's style, so the hover data attached to that
                // name comes with it.
                out.append(Component.literal(Character.toString(0xE2FF))
                        .withStyle(shown.getStyle())); // survol = infos de l'objet
                plain.append(shown.getString());
            }
            last = m.end();
        }
        // Adds the text after the last tag. With no tags, this is the whole message.
        if (last < text.length()) appendText(out, plain, text.substring(last));
        return out;
    }

    /** Les emojis (U+E100 à U+E1FF) passent en blanc, le reste garde la
     *  couleur du message. */
    private static void appendText(MutableComponent out, StringBuilder plain, String t) {
        plain.append(t);
        StringBuilder run = new StringBuilder();
        boolean emoji = false;
        // Walks by code point, so characters outside the Basic Multilingual Plane, which take two
        // chars, are neither split nor classified by half.
        for (int i = 0; i < t.length(); ) {
            int cp = t.codePointAt(i);
            boolean e = cp >= 0xE100 && cp < 0xE200;
            // Starts a new literal each time the text switches between emoji and non-emoji. For
            // example, "hi", an emoji, then "yo" become three literals, and only the middle one is
            // white.
            if (e != emoji && run.length() > 0) flush(out, run, emoji);
            emoji = e;
            run.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        if (run.length() > 0) flush(out, run, emoji);
    }

    private static void flush(MutableComponent out, StringBuilder run, boolean emoji) {
        MutableComponent c = Component.literal(run.toString());
        out.append(emoji ? c.withStyle(ChatFormatting.WHITE) : c);
        run.setLength(0);
    }

    // --- Tablist --------------------------------------------------

    /** Dernier badge connu par joueur (UUID → clé) : le nom dans la tablist
     *  n'est renvoyé que si le badge a réellement changé. */
    private static final java.util.Map<java.util.UUID, String> TAB_BADGES = new java.util.HashMap<>();

    /** Mode admin : permission op et créatif ou spectateur. */
    private static boolean adminMode(ServerPlayer sp) {
        return sp.hasPermissions(2) && (sp.isCreative() || sp.isSpectator());
    }

    /** Badge(s) du joueur, séparés par des virgules : admin et/ou classe
     *  active. */
    private static String badgeKey(ServerPlayer sp) {
        // In admin mode only the admin badge is shown. An operator who is not in admin mode gets
        // "admin," plus the class id. Without a class, the trailing empty part is dropped by
        // `split`.
        if (adminMode(sp)) return "admin";
        PlayerClass c = PlayerClass.active(sp);
        return (sp.hasPermissions(2) ? "admin," : "") + (c == null ? "" : c.id);
    }

    /** Badges du joueur (tablist, chat), chacun avec son nom au survol. */
    public static net.minecraft.network.chat.MutableComponent badges(ServerPlayer sp) {
        net.minecraft.network.chat.MutableComponent out = Component.empty();
        for (String id : badgeKey(sp).split(",")) {
            ChatGlyphs.Glyph glyph = ChatGlyphs.badge(id);
            // Ids with no glyph in ChatGlyphs are skipped, along with their trailing space.
            if (glyph == null) continue;
            String tip = id.equals("admin") ? "Administrateur"
                    : "Classe : " + glyph.label();
            out.append(Component.literal(glyph.text())
                    .withStyle(s -> s.withColor(ChatFormatting.WHITE)
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.literal(tip)))))
                    .append(Component.literal(" "));
        }
        return out;
    }

    public static void onTabName(PlayerEvent.TabListNameFormat e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Sets the name shown in the tab list. This is triggered both by the game and by
        // `refreshTabListName` in `onServerTick`.
        e.setDisplayName(badges(sp)
                .append(Component.literal(sp.getGameProfile().getName()).withStyle(ChatFormatting.WHITE)));
    }

    /** Les badges changent quand un joueur change de classe ou de mode :
     *  la tablist est recalculée toutes les 100 ticks, ou au tick suivant
     *  une connexion/déconnexion. */
    private static boolean refresh;

    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        net.minecraft.server.MinecraftServer server = e.getServer();
        // Does the work only when a login or logout set the flag, or on ticks that are multiples
        // of 100.
        if (!refresh && server.getTickCount() % 100 != 0) return;
        refresh = false;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            String key = badgeKey(sp);
            // `put` returns the previous key, which is null the first time a player is seen. So
            // the first pass always refreshes, and later passes refresh only when the key changes,
            // for example "admin,x" becoming "admin".
            if (!key.equals(TAB_BADGES.put(sp.getUUID(), key))) {
                sp.refreshTabListName();
            }
        }

        // En-tête / pied de liste : joueurs en ligne et monde du joueur.
        int online = server.getPlayerList().getPlayerCount();
        int max = server.getPlayerList().getMaxPlayers();
        net.minecraft.network.chat.Component header = Component.literal("\n")
                .append(Component.literal("✦ Elvania ✦").withStyle(
                        ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal("\n"));
        // The header is shared by all players. The footer is built per player because it names
        // that player's own dimension.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            net.minecraft.network.chat.Component footer = Component.literal("\n")
                    .append(Component.literal("Joueurs en ligne : ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(String.valueOf(online)).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("/").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(String.valueOf(max)).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("\nMonde : ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(com.dornetor.mod.world.WorldTravel.displayName(
                                    sp.level().dimension())).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("\n"));
            sp.connection.send(new net.minecraft.network.protocol.game.ClientboundTabListPacket(header, footer));
        }

    }
}
