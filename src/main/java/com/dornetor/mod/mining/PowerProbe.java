/*
 * Builds a one-line chat text for a probed block. It gives a grey notice for a machine block that
 * does not take power, another for a network with nothing attached, and otherwise the summed flow
 * of the producers and consumers found by MachineNetwork.survey, plus the producers' stored
 * energy. Numbers follow French formatting, with a decimal comma and ordinary spaces as thousands
 * separators.
 */
package com.dornetor.mod.mining;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * La sonde électrique : décrit ce que produit, consomme et stocke le réseau d'un
 * câble ou d'une machine.
 */
public final class PowerProbe {

    private PowerProbe() {
    }

    /** Canal « power.probe » : répond par la description du bloc sondé. */
    public static boolean onClient(ServerPlayer player, String id, String message) {
        // Returns true only for the exact id "power.probe"; any other id returns false.
        if (!"power.probe".equals(id)) return false;
        // The payload is the aimed block {x, y, z}; the answer goes to the action bar, since the
        // client probes every 9 ticks while Ctrl is held. A bad payload, or a block out of the
        // player's reach or not loaded, is ignored.
        try {
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(message).getAsJsonObject();
            BlockPos pos = new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
            ServerLevel level = player.serverLevel();
            if (level.isLoaded(pos) && player.canInteractWithBlock(pos, 1.0)) {
                player.displayClientMessage(describe(level, pos), true);
            }
        } catch (Exception ignored) { }
        return true;
    }

    /** Le libellé à afficher pour un bloc sondé. */
    private static Component describe(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Machine qui ne se branche pas au courant : on le précise.
        if (state.getBlock() instanceof MachineBlock block && !CableBlock.powered(state)) {
            return Component.literal(block.machine().label + " : ne marche pas à l'électricité (sauf modernisée)")
                    .withStyle(ChatFormatting.GRAY);
        }
        MachineNetwork.Survey net = MachineNetwork.survey(level, pos);
        // Totals are skipped only when both lists are empty; a network with consumers alone still
        // gets the full line, with 0 produced.
        if (net.producers().isEmpty() && net.consumers().isEmpty()) {
            return Component.literal("Câble seul : rien n'est relié").withStyle(ChatFormatting.GRAY);
        }
        // Débit des producteurs (et leur réserve), puis celui des consommateurs.
        float produce = 0, consume = 0;
        int energyNow = 0, energyMax = 0;
        // Positions whose block entity is not a MachineBlockEntity are skipped, so they add
        // nothing to flow or reserve.
        for (BlockPos p : net.producers()) {
            if (level.getBlockEntity(p) instanceof MachineBlockEntity e) {
                produce += e.flow();
                // Energy and capacity are summed over producers only; consumers' storage never
                // enters the reserve.
                energyNow += e.energy();
                energyMax += e.capacity();
            }
        }
        for (BlockPos p : net.consumers()) {
            if (level.getBlockEntity(p) instanceof MachineBlockEntity e) consume += e.flow();
        }
        MutableComponent line = Component.literal("Produit ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(fe(produce))
                        .withStyle(produce > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY))
                .append(Component.literal(" · Utilise ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(fe(consume))
                        .withStyle(consume > 0 ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY))
                .append(Component.literal(" FE/t").withStyle(ChatFormatting.GRAY));
        // La réserve, seulement si les producteurs peuvent stocker.
        if (energyMax > 0) {
            // Shown only when energyMax is positive; two producers of 10000 each, holding 5000 in
            // total, read "Réserve 5 000/20 000".
            line.append(Component.literal(" · Réserve ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(num(energyNow) + "/" + num(energyMax))
                            .withStyle(ChatFormatting.AQUA));
        }
        return line;
    }

    /** « 40 » pour 40.0, sinon un nombre à une décimale. */
    private static String fe(float value) {
        // Equality with the rounded value detects whole numbers: 40.0 prints "40", while 2.5
        // prints "2,5" with the French decimal comma.
        return value == Math.round(value) ? String.valueOf(Math.round(value))
                : String.format(Locale.FRANCE, "%.1f", value);
    }

    /** 20000 → « 20 000 », les espaces insécables remplacées par des espaces ordinaires. */
    private static String num(int value) {
        // The French locale may group digits with a narrow no-break space or a no-break space;
        // both are replaced, so 20000 always reads "20 000" with an ordinary space.
        return String.format(Locale.FRANCE, "%,d", value).replace('\u202f', ' ').replace('\u00a0', ' ');
    }
}
