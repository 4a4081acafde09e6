/*
 * Network payload that sends a whole dialogue tree in one message: the speaker's name and title,
 * the starting node id and every node keyed by id. encode writes the header strings, then a node
 * count, and for each node its id, a page count with the pages, and a choice count with each
 * choice's five fields. decode must read in exactly that order and rebuilds the map keyed by each
 * node's own id. STREAM_CODEC bundles the two methods so the payload can be registered under TYPE.
 */
package com.dornetor.mod.network;

import com.dornetor.mod.dialogue.DialogueChoice;
import com.dornetor.mod.dialogue.DialogueNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DialogueOpenPacket(
        String npcName,
        String npcTitle,
        String startNodeId,
        Map<String, DialogueNode> nodes
) implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "dialogue_open");

    public static final Type<DialogueOpenPacket> TYPE = new Type<>(ID);

    /** Encoder — converte el record a bytes */
    public static void encode(RegistryFriendlyByteBuf buf,
                              DialogueOpenPacket packet) {
        buf.writeUtf(packet.npcName());
        buf.writeUtf(packet.npcTitle());
        buf.writeUtf(packet.startNodeId());

        // Escribir nodos
        buf.writeInt(packet.nodes().size());
        for (Map.Entry<String, DialogueNode> entry :
                packet.nodes().entrySet()) {
            DialogueNode node = entry.getValue();
            // Only the node's own id is written, not the map key; decode keys each rebuilt node by
            // this id, so a key that differs from it does not survive the round trip.
            buf.writeUtf(node.getId());

            // Páginas del nodo
            buf.writeInt(node.getPages().size());
            // Pages are written in list order and decode appends them in that order, so page
            // indexes seen by isLastPage match on both sides.
            for (String page : node.getPages()) {
                buf.writeUtf(page);
            }

            // Opciones del nodo
            buf.writeInt(node.getChoices().size());
            for (DialogueChoice choice : node.getChoices()) {
                buf.writeUtf(choice.getId());
                buf.writeUtf(choice.getLabel());
                buf.writeUtf(choice.getType());
                // writeUtf cannot take null, so an ending choice is sent as an empty string;
                // decode maps it back to null, which means a next-node id of "" also arrives as an
                // end.
                buf.writeUtf(choice.getNextNodeId() != null
                        ? choice.getNextNodeId() : "");
                buf.writeBoolean(choice.isServerUpdate());
            }
        }
    }

    /** Decoder — reconstruye el record desde bytes */
    public static DialogueOpenPacket decode(RegistryFriendlyByteBuf buf) {
        String npcName    = buf.readUtf();
        String npcTitle   = buf.readUtf();
        String startNodeId = buf.readUtf();

        // Leer nodos
        int nodeCount = buf.readInt();
        // A HashMap keeps no arrival order, and if two nodes share an id, the one read later
        // replaces the earlier one.
        Map<String, DialogueNode> nodes = new HashMap<>();

        for (int i = 0; i < nodeCount; i++) {
            String nodeId = buf.readUtf();

            int pageCount = buf.readInt();
            List<String> pages = new ArrayList<>();
            for (int p = 0; p < pageCount; p++) {
                pages.add(buf.readUtf());
            }

            int choiceCount = buf.readInt();
            List<DialogueChoice> choices = new ArrayList<>();
            for (int c = 0; c < choiceCount; c++) {
                String choiceId      = buf.readUtf();
                String label         = buf.readUtf();
                String type          = buf.readUtf();
                String nextNodeId    = buf.readUtf();
                boolean serverUpdate = buf.readBoolean();

                choices.add(new DialogueChoice(
                        choiceId, label, type,
                        nextNodeId.isEmpty() ? null : nextNodeId,
                        serverUpdate));
            }

            nodes.put(nodeId, new DialogueNode(nodeId, pages, choices));
        }

        // The returned nodes hold lists built during this read, not lists shared with the sender.
        return new DialogueOpenPacket(
                npcName, npcTitle, startNodeId, nodes);
    }

    // Codec unificado usando las funciones encode/decode
    public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, DialogueOpenPacket>
            STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
            (buf, packet) -> DialogueOpenPacket.encode(buf, packet),
            buf -> DialogueOpenPacket.decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
