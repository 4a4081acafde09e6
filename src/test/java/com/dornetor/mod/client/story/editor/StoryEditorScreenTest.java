package com.dornetor.mod.client.story.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.story.server.StoryServerTest;
import com.google.gson.JsonObject;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

/** /story editor: the content editor, its list and its form. */
class StoryEditorScreenTest {
    @Test
    void clickingTheOpenEntryWithUnsavedEditsAsksBeforeDroppingThem() throws Exception {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.input("/story editor");
        s.input("tick 5");
        s.input("mouse 71 221");  // + Nouveau
        s.input("tick 2");
        s.input("mouse 255 224"); // Créer
        s.input("tick 5");
        String id = EditorForm.str(((StoryEditorScreen) s.client.screen).doc(), "id");
        try {
            // The web API saves it off the server thread: the form is edited once the saved copy is back.
            StoryServerTest.await(s, () -> EditorData.find("npcs", id) != null);
            s.input("mouse 40 44");   // Rechercher…: the list keeps only this entry
            s.input("type " + id);
            s.input("mouse 310 110"); // Nom affiché
            s.input("type Bob");
            s.input("mouse 30 66");   // the same entry in the list
            s.input("tick 1");
            String shown = String.join("\n", s.input("screen"));
            assertTrue(shown.contains("reclique pour les abandonner"), shown);
            assertTrue(shown.contains("BobNouveau PNJ"), shown);
        } finally {
            // The new NPC stands at the player: it goes whatever happens, so no later test aims at it.
            JsonObject del = new JsonObject();
            del.addProperty("kind", "npcs");
            del.addProperty("id", id);
            StoryClient.send("editor.delete", del);
            s.input("tick 5");
            s.client.setScreen(null);
        }
    }
}
