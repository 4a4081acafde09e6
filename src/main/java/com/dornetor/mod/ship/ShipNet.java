/*
 * Carries the ship.* messages that travel as StoryPacket JSON between client and server. sendRam
 * runs on the client and serializes a contact cell and force into a ship.ram message. onClient
 * runs on the server and dispatches by channel name to dock actions, sail control, cannon aim and
 * fire, ramming damage, hold-to-repair and block use. Each branch parses its JSON and looks the
 * ship up by entity id in the sender's level. Once the channel name matches, the branch returns
 * true even when parsing or the action fails, so false comes back only for channel names outside
 * this set.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.network.StoryPacket;
import com.dornetor.mod.story.StoryChunker;
import com.dornetor.mod.story.server.StoryServer;
import com.mojang.logging.LogUtils;
import net.minecraft.core.BlockPos;

/** Schiff-Channels (ship.*) zwischen Client und Server. */
public final class ShipNet {

    /** Client: meldet einen Ramm-Kontakt an den Server. */
    static void sendRam(ShipEntity ship, BlockPos c, float force) {
        // Key names: id is the ship's entity id, x/y/z is the contacted block and f is the force;
        // the ship.ram branch of onClient reads these same keys.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", ship.getId());
        o.addProperty("x", c.getX()); o.addProperty("y", c.getY()); o.addProperty("z", c.getZ());
        o.addProperty("f", force);
        // Each message gets a fresh id from StoryChunker.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new StoryPacket.ToServer("ship.ram", StoryChunker.nextId(), 0, 1, o.toString()));
    }

    /** Handles the ship.* channels sent by a client; returns false for any other channel. */
    public static boolean onClient(net.minecraft.server.level.ServerPlayer player, String channel, String json) {
        // Coordinates and the action a are required: a missing one throws, and the exception is
        // swallowed. kind and id fall back to empty strings.
        if ("ship.dock".equals(channel)) {           // action on a dock block
            try {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                com.dornetor.mod.ship.ShipDockBlock.act(player,
                        new net.minecraft.core.BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt()),
                        o.get("a").getAsString(), o.has("kind") ? o.get("kind").getAsString() : "",
                        o.has("id") ? o.get("id").getAsString() : "");
            } catch (Exception ignored) {}
            return true;
        }
        if ("ship.sail".equals(channel)) {           // sail control
            try {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                // Ships carrying the dornetor_scripte tag are skipped entirely. d defaults to 0
                // and release to false.
                if (player.level().getEntity(o.get("id").getAsInt()) instanceof ShipEntity s
                        && !s.getTags().contains("dornetor_scripte")) {   // scripted ships ignore sail input
                    int d = o.has("d") ? o.get("d").getAsInt() : 0;
                    com.dornetor.mod.ship.ShipRigging.sail(s, player, d,
                            o.has("release") && o.get("release").getAsBoolean());
                    // Only a positive d raises the navire_voile story event for the sender.
                    if (d > 0) StoryServer.event(player, "navire_voile");
                }
            } catch (Exception ignored) {}
            return true;
        }
        if ("ship.aim".equals(channel) || "ship.fire".equals(channel)) {   // Kanone zielen / feuern
            try {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                net.minecraft.core.BlockPos cell = new net.minecraft.core.BlockPos(
                        o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
                // A missing id becomes -1 and is passed on to Cannons unchanged; yaw and pitch
                // have no defaults, so a missing angle throws.
                int shipId = o.has("id") ? o.get("id").getAsInt() : -1;
                float yaw = o.get("yaw").getAsFloat(), pitch = o.get("pitch").getAsFloat();
                if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) return true;   // reject non-finite angles
                // Scripted ships ignore cannon input.
                if (player.level().getEntity(shipId) instanceof ShipEntity se
                        && se.getTags().contains("dornetor_scripte")) return true;
                // The same parsed cell, ship id and angles go to aim or fire depending only on the
                // channel name.
                if ("ship.aim".equals(channel)) com.dornetor.mod.ship.Cannons.aim(player, shipId, cell, yaw, pitch);
                else com.dornetor.mod.ship.Cannons.fire(player, shipId, cell, yaw, pitch);
            } catch (Exception ignored) {}
            return true;
        }
        if ("ship.ram".equals(channel)) {             // Ramm-Impact (nur gefahrenes Navire)
            try {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                // Ram input is accepted only for the ship the sender is currently riding.
                if (player.level().getEntity(o.get("id").getAsInt()) instanceof ShipEntity s
                        && player.getVehicle() == s) {
                    net.minecraft.core.BlockPos c = new net.minecraft.core.BlockPos(
                            o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
                    // Damage applies only when the force is finite and the cell is one of the
                    // ship's blocks. For example, f = 3.0 is applied as 1.2, while f = 0.5 passes
                    // through unchanged.
                    float f = o.get("f").getAsFloat();
                    // Force is capped at 1.2.
                    if (Float.isFinite(f) && s.blocks.containsKey(c))
                        s.damage().ram(c, Math.min(f, 1.2F));
                }
            } catch (Exception ignored) {}
            return true;
        }
        if ("ship.repair.hold".equals(channel)) {     // repair hold tick
            try {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                // Any sender whose level contains the ship can trigger this, and each message
                // calls holdRepair once.
                if (player.level().getEntity(o.get("id").getAsInt()) instanceof ShipEntity s)
                    s.damage().holdRepair(player);
            } catch (Exception ignored) {}
            return true;
        }
        if ("ship.use".equals(channel)) {            // rechter Klick auf einen Block des Schiffs
            try {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                if (player.level().getEntity(o.get("id").getAsInt()) instanceof ShipEntity s)
                    s.use(player, new net.minecraft.core.BlockPos(
                            o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt()));
            } catch (Exception e) {
                // Unlike the other branches, a failure here is logged with the sender's name, the
                // raw JSON and the exception instead of being ignored.
                LogUtils.getLogger()
                        .warn("[Navire] clic de {} sur le navire impossible : {}", player.getGameProfile().getName(), json, e);
            }
            return true;
        }
        // Unmatched channel names return false.
        return false;
    }
}
