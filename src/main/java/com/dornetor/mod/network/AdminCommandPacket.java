/*
 * Carries a command string from a client to the server and acts on it in handle. The record is
 * serialized as a single UTF-8 string. handle drops senders below permission level 2. It then
 * either answers the reserved value with an AdminDungeonsPacket listing every dungeon known to
 * NaturalDungeons, or runs the string as a server command under the sender's own command source.
 */
package com.dornetor.mod.network;

import com.dornetor.mod.dungeon.NaturalDungeons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Admin console: execute server command. Protected by {@code hasPermissions(2)}
 * (op level 2). Everything is done through commands.
 *
 * {@code command} special values (reading server-side state):
 *  - {@code "__donjons"} → admin response with the dungeons list ({@link NaturalDungeons}).
 */
public record AdminCommandPacket(String command) implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "admin_command");
    public static final Type<AdminCommandPacket> TYPE = new Type<>(ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, AdminCommandPacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, AdminCommandPacket::command,
            AdminCommandPacket::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerPlayer sp, AdminCommandPacket p) {
        // Senders without op level 2 get no reply; the packet is simply ignored.
        if (!sp.hasPermissions(2)) return;
        if (p.command().equals("__donjons")) {
            List<AdminDungeonsPacket.Entry> out = new ArrayList<>();
            for (NaturalDungeons.Dungeon d : NaturalDungeons.all(sp.server)) {
                // Each dungeon is flattened into one Entry. The anchor position is split into
                // separate x, y and z ints, and the facing is sent by its name.
                out.add(new AdminDungeonsPacket.Entry(d.id, d.theme, d.state,
                    d.generation, d.rooms, d.anchor.getX(), d.anchor.getY(), d.anchor.getZ(),
                    d.facing.getName(), d.labels));
            }
            PacketDistributor.sendToPlayer(sp, new AdminDungeonsPacket(out));
            // Returning here keeps the reserved value from ever reaching the command dispatcher.
            return;
        }
        // Only one leading slash is stripped, so "/time set day" and "time set day" run the same
        // command.
        String cmd = p.command().startsWith("/") ? p.command().substring(1) : p.command();
        sp.server.getCommands().performPrefixedCommand(sp.createCommandSourceStack(), cmd);
    }
}
