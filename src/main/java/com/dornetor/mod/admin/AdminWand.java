/*
 * Lets operators use a single admin wand item that keeps its mode and a docking sub-option in its
 * custom data, and answers client requests that switch modes or fetch panel data. onClient is the
 * network entry point. A "next" request cycles the held wand through MODES. A "set" request goes
 * through give, which reuses a wand already held or carried before it creates a new one. A data
 * request is answered from PROVIDERS. Mode changes end in announce, which shows the new mode on
 * the action bar.
 */
package com.dornetor.mod.admin;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Bâton admin : un seul item à plusieurs modes, Maj + clic gauche = menu des modes. */
public final class AdminWand {
    // Ordre du roulement des modes
    public static final Map<String, String> MODES = new LinkedHashMap<>();
    static {
        // The insertion order here is the cycle order used by next, and the values are the display
        // names returned by label. Only the keys listed here are accepted by mode and by a set
        // request.
        MODES.put("parcelles", "Parcelles");
        MODES.put("musique", "Musique");
        MODES.put("protection", "Protection");
        MODES.put("agence", "Agence");
        MODES.put("amarrage", "Postes d'amarrage");
        MODES.put("cinematique", "Cinématique");
        MODES.put("chemins", "Chemins");
        MODES.put("logements", "Logements");
    }
    // Sous-option du mode amarrage, stockée dans l'item (même bâton)
    private static final String OPT = "adminOpt";

    /**
     * With no custom data, or no stored option, this yields 0, which dockLabel shows as clearing
     * the size.
     */
    public static int opt(ItemStack stack) {
        var cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd == null ? 0 : cd.copyTag().getInt(OPT);
    }

    public static void setOpt(ItemStack stack, int opt) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putInt(OPT, opt));
    }

    /**
     * Options 1 to 3 name docking sizes. Any other value, including 0 and negative numbers, falls
     * to the clearing label.
     */
    public static String dockLabel(int opt) {
        return switch (opt) {
            case 1 -> "bateaux de pêche";
            case 2 -> "jusqu'au sloop";
            case 3 -> "jusqu'à la brigantine";
            default -> "effacer la taille";
        };
    }

    private static final String KEY = "adminMode";

    private AdminWand() {}

    public static boolean isWand(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(FoxItems.ADMIN_WAND.get())
                || stack.is(FoxItems.MUSIC_ZONE_WAND.get()));
    }

    /** Mode du bâton ("musique" si absent ou inconnu). */
    public static String mode(ItemStack stack) {
        var cd = stack.get(DataComponents.CUSTOM_DATA);
        String m = cd == null ? "" : cd.copyTag().getString(KEY);
        // Mode absent ou inconnu : musique par défaut
        if (!MODES.containsKey(m)) return "musique";
        return m;
    }

    public static boolean is(ItemStack stack, String m) {
        return isWand(stack) && mode(stack).equals(m);
    }

    public static String label(String m) {
        return MODES.getOrDefault(m, m);
    }

    public static void setMode(ItemStack stack, String m) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString(KEY, m));
    }

    /**
     * An unknown mode has index -1 and so maps to the first key. The last key wraps around:
     * "logements" at index 7 gives (7 + 1) % 8 = 0, which is "parcelles".
     */
    public static String next(String m) {
        List<String> keys = MODES.keySet().stream().toList();
        return keys.get((keys.indexOf(m) + 1) % keys.size());
    }

    public static ItemStack create(String mode) {
        ItemStack s = new ItemStack(FoxItems.ADMIN_WAND.get());
        setMode(s, mode);
        return s;
    }

    // Providers pour le panneau de données du bâton (kind -> données JSON)
    public static final Map<String, Function<ServerPlayer, JsonElement>>
            PROVIDERS = new ConcurrentHashMap<>();

    /**
     * An option of -1 leaves the stored docking option untouched.
     */
    public static void give(ServerPlayer sp, String m) {
        give(sp, m, -1);
    }

    public static void give(ServerPlayer sp, String m, int opt) {
        // Bâton déjà en main : on l'adapte au lieu d'en refaire un
        ItemStack hand = sp.getMainHandItem();
        if (!isWand(hand)) {
            boolean found = false;
            var inv = sp.getInventory();
            // The first wand in slot order is used. Slots 0 to 8 are the hotbar, so only a wand
            // there can be selected into the hand; a wand deeper in the inventory is updated where
            // it lies.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (isWand(inv.getItem(i))) {
                    setMode(inv.getItem(i), m);
                    if (opt >= 0) setOpt(inv.getItem(i), opt);
                    if (i < 9) {
                        inv.selected = i;
                        sp.connection.send(new ClientboundSetCarriedItemPacket(i));
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                ItemStack stack = create(m);
                if (opt >= 0) setOpt(stack, opt);
                // When the inventory has no room, the new wand is dropped into the world by the
                // player instead of being lost.
                if (!inv.add(stack)) sp.drop(stack, false);
            }
        } else {
            setMode(hand, m);
            if (opt >= 0) setOpt(hand, opt);
        }
        // The option is appended, as in "amarrage|2", only for the docking mode, because announce
        // only has labels for docking sizes.
        announce(sp, m + (m.equals("amarrage") && opt >= 0 ? "|" + opt : ""));
    }

    /**
     * Splits off an optional "|option" suffix, so "amarrage|2" is shown as "Postes d'amarrage
     * (jusqu'au sloop)". The true flag sends the text to the action bar rather than to chat.
     */
    private static void announce(ServerPlayer sp, String m) {
        String sub = "";
        if (m.contains("|")) {
            int opt = Integer.parseInt(m.substring(m.indexOf('|') + 1));
            sub = " (" + dockLabel(opt) + ")";
            m = m.substring(0, m.indexOf('|'));
        }
        sp.displayClientMessage(Component.literal("Bâton admin : mode "
                + label(m) + sub + " · Maj + clic gauche : menu des modes")
                .withStyle(ChatFormatting.GOLD), true);
        sp.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f, 1.4f);
    }

    /** Canaux : admin.wand {a:set|next,mode} ; admin.data {kind} -> réponse. */
    public static boolean onClient(ServerPlayer sp, String channel, String json) {
        // Returning false leaves other channels to other handlers. Once the channel is one of
        // these two, true is returned even when the request is refused or malformed, so the
        // request is consumed either way.
        if (!"admin.wand".equals(channel) && !"admin.data".equals(channel)) return false;
        // Senders below permission level 2 get no change and no reply.
        if (!sp.hasPermissions(2)) return true;
        // Bad JSON, a body that is not an object, or fields of the wrong type throw here and are
        // swallowed by the catch, so the request is simply dropped.
        try {
            JsonObject j = JsonParser.parseString(json).getAsJsonObject();
            if ("admin.wand".equals(channel)) {
                String a = j.has("a") ? j.get("a").getAsString() : "";
                if (a.equals("next")) {
                    // Bascule au mode suivant
                    ItemStack stack = sp.getMainHandItem();
                    if (!isWand(stack)) return true;
                    String m = next(mode(stack));
                    setMode(stack, m);
                    announce(sp, m);
                } else if (a.equals("set") && j.has("mode")
                        && MODES.containsKey(j.get("mode").getAsString())) {
                    // The mode was already checked against MODES. An absent opt becomes -1, so the
                    // stored option stays as it was.
                    give(sp, j.get("mode").getAsString(),
                            j.has("opt") ? j.get("opt").getAsInt() : -1);
                }
            } else {
                String kind = j.has("kind") ? j.get("kind").getAsString() : "";
                var fn = PROVIDERS.get(kind);
                JsonObject out = new JsonObject();
                out.addProperty("kind", kind);
                // An unregistered kind still gets a reply with an empty array as its data, so the
                // client always receives an answer that carries the kind it asked for.
                out.add("data", fn == null ? new JsonArray() : fn.apply(sp));
                StoryNet.send(sp, "admin.data", out.toString());
            }
        } catch (Exception ignored) {}
        return true;
    }
}
