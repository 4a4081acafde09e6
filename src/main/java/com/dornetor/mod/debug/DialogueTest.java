/*
 * Opens a sample dialogue when G is pressed in a world, without going through the server. It
 * builds three nodes locally. "intro" has two pages and three choices: accept leads to "accepted",
 * more leads to "info", and leave has no next node. "accepted" has one page and no choices, so
 * space closes it. "info" offers accept or leave. The resulting packet, starting at "intro", is
 * handed straight to a new DialogueScreen.
 */
package com.dornetor.mod.debug;

import com.dornetor.mod.client.screen.DialogueScreen;
import com.dornetor.mod.dialogue.DialogueChoice;
import com.dornetor.mod.dialogue.DialogueNode;
import com.dornetor.mod.network.DialogueOpenPacket;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

public class DialogueTest {

    public static void onKeyInput(InputEvent.Key event) {
        // Touche G
        if (event.getKey() != GLFW.GLFW_KEY_G) return;
        // Only the initial press counts, not repeats or releases.
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        // Does nothing on the title screen or menus, when no world is loaded.
        if (Minecraft.getInstance().level == null) return;

        // Keys must match each node's own id, since the screen looks up nextNodeId in this map.
        Map<String, DialogueNode> nodes = Map.of(
            "intro", new DialogueNode(
                "intro",
                List.of(
                    "Enfin tu es là. Les hordes du chaos se rapprochent des villages de l'Est.",
                    "Tu dois te rendre aux Plaines Maudites et mettre fin à l'avancée du général Varek."
                ),
                List.of(
                    new DialogueChoice("accept", "Accepter la mission",   "quest",   "accepted", true),
                    new DialogueChoice("more",   "En savoir plus",        "default", "info",     false),
                    new DialogueChoice("leave",  "Partir",                "leave",   null,       false)
                )
            ),
            "accepted", new DialogueNode(
                "accepted",
                List.of("Bien. La Déesse guide tes pas, champion."),
                List.of()
            ),
            "info", new DialogueNode(
                "info",
                List.of("Varek commande depuis la Tour Noire au Nord-Est. Il ne doit pas atteindre la cité."),
                List.of(
                    new DialogueChoice("accept", "Accepter", "quest", "accepted", true),
                    new DialogueChoice("leave",  "Partir",   "leave", null,       false)
                )
            )
        );

        DialogueOpenPacket packet = new DialogueOpenPacket("Séraphine", "Gardienne de l'Aube", "intro", nodes);
        Minecraft.getInstance().setScreen(new DialogueScreen(packet));
    }
}
