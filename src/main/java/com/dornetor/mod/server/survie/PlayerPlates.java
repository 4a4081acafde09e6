/*
 * Sends every online player a JSON table, keyed by player UUID, with each player's class badge,
 * their averaged gear value and their team name if any. A server tick handler builds the table
 * every 100 ticks. It sends only if the text differs from the last sent copy, or if a login since
 * the last send has set the force flag. The gs method is public and also works on its own for any
 * player.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.gear.VanillaGear;
import com.dornetor.mod.gear.WeaponGear;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Plaques au-dessus des têtes : badge de classe + GS. Le serveur pousse
 * la table { uuid → badge, gs, team } toutes les ~5 s, seulement si elle a changé.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class PlayerPlates {

    private PlayerPlates() {}

    /**
     * Text of the last table sent, compared against each newly built table. It is shared across
     * all players and starts empty.
     */
    private static String last = "";
    /** Jusqu'au premier envoi après la connexion — pas de délai de 5 s sur la plaque. */
    private static boolean force;

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) { force = true; }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Normally this runs on ticks where count % 100 == 13, such as 213. While force is set it
        // also runs where count % 20 == 13, such as 133, so a login waits at most 20 ticks.
        if (server.getTickCount() % 100 != 13 && !(force && server.getTickCount() % 20 == 13)) return;
        JsonObject all = new JsonObject();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            JsonObject o = new JsonObject();
            o.addProperty("b", badgeKey(sp));
            o.addProperty("g", gs(sp));
            String team = SurvieSocial.teamName(sp.getUUID());
            // The t key is left out for players with no team or a blank team name.
            if (team != null && !team.isBlank()) o.addProperty("t", team);
            all.add(sp.getUUID().toString(), o);
        }
        String s = all.toString();
        // Unchanged tables are skipped, except when force is set, so a joining player still
        // receives a copy.
        if (s.equals(last) && !force) return;
        last = s;
        force = false;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            StoryNet.send(sp, "player.plates", s); // un paquet par joueur
        }
    }

    /** Classe active du joueur, en clé de badge. Opérateur en
     *  créatif/spectateur : badge « admin ». Sans classe : chaîne vide. */
    private static String badgeKey(ServerPlayer sp) {
        // Only a level-2 player in creative or spectator gets admin; in other modes they show
        // their class like anyone else.
        if (sp.hasPermissions(2) && (sp.isCreative() || sp.isSpectator())) return "admin";
        PlayerClass c = PlayerClass.active(sp);
        return c == null ? "" : c.id;
    }

    /** GS affiché = moyenne des 5 GS (4 armures + arme) ; l'arme est la
     *  meilleure entre la main principale et la case 8 de l'inventaire. */
    public static int gs(ServerPlayer sp) {
        int sum = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            sum += itemGs(sp.getItemBySlot(slot));
        }
        int weapon = itemGs(sp.getMainHandItem());
        // Hotbar slot 8 competes with the main hand, and the higher value wins.
        weapon = Math.max(weapon, itemGs(sp.getInventory().getItem(8)));
        sum += weapon;
        // Rounds the average of the five values. For example, a sum of 23 gives 4.6, which rounds
        // to 5; an empty slot counts as 0 and lowers the average.
        return Math.round(sum / 5f);
    }

    private static int itemGs(ItemStack s) {
        if (s == null || s.isEmpty()) return 0;
        // Mod armour is checked first, then mod weapons, and finally the vanilla value.
        Gear.Info g = Gear.read(s);
        if (g != null) return g.gs();
        WeaponGear.Info w = WeaponGear.read(s);
        if (w != null) return w.gs();
        // Sinon, GS du matériel vanilla.
        return VanillaGear.gs(s);
    }
}
