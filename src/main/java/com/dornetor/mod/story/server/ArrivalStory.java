/*
 * Seeds the "arrivee_quartier" quest and its four dialogues into the story catalog whenever they
 * are missing. The quest text chains five stages through "next" (leon, capitaine, bateau, gary,
 * nolwenn), and an empty "next" ends it. Each talk objective names a dialogue id defined here.
 * `ensure` checks each id against the catalog, then parses the embedded JSON. It uploads the text
 * through `StoryApi.putDoc` on a background thread and, on success, upserts the parsed document on
 * the server thread. Creation therefore finishes after `ensure` returns.
 */
package com.dornetor.mod.story.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Quête « Arrivée au quartier » : un poste d'amarrage pour le bateau,
 * un toit, et le roi à saluer.
 */
public final class ArrivalStory {

    private ArrivalStory() {}

    /**
     * This id is also the "id" inside Q and the "quest" field of the capitaine dialogue's
     * assign_dock action, so all three must match.
     */
    public static final String QUEST = "arrivee_quartier";

    /** Doc quête embarqué, créé s'il manque. */
    private static final String Q = """
            {"id":"arrivee_quartier","name":"Arrivée au quartier",
             "summary":"Léon t'a ramené au quartier. Installe-toi : un poste pour ton bateau, un toit, et le roi à saluer.",
             "intro":"","category":"main","level":1,"repeatable":"none","giver":"npc_charpentier","offerDialogue":"",
             "autoTrack":true,"canAbandon":false,"requires":[],
             "stages":[
              {"id":"leon","title":"Chez Léon","description":"Léon est rentré chez lui. Parle-lui.","ordered":false,"next":"capitaine",
               "objectives":[{"id":"parler_leon","type":"talk","npc":"npc_charpentier","dialogue":"arrivee_leon","label":"Parler à Léon, chez lui","gps":true}],
               "actions":[],"rewards":[]},
              {"id":"capitaine","title":"Un poste pour ton bateau","description":"Le bateau de pêche est à toi. Le capitaine du port te donnera un poste d'amarrage contre 200 pièces.","ordered":false,"next":"bateau",
               "objectives":[{"id":"payer_poste","type":"talk","npc":"npc_capitaine","dialogue":"arrivee_capitaine","label":"Payer ton poste d'amarrage au capitaine (200 pièces)","gps":true}],
               "actions":[{"type":"give_money","amount":200}],"rewards":[]},
              {"id":"bateau","title":"Ton bateau","description":"Ton bateau de pêche t'attend, amarré à ton poste.","ordered":false,"next":"gary",
               "objectives":[{"id":"voir_bateau","type":"dock","radius":7,"label":"Aller voir ton bateau à ton poste","gps":true}],
               "actions":[],"rewards":[]},
              {"id":"gary","title":"Un toit","description":"Gary, l'agent immobilier, a quelque chose pour toi.","ordered":false,"next":"nolwenn",
               "objectives":[{"id":"parler_gary","type":"talk","npc":"npc_agent","dialogue":"arrivee_gary","label":"Parler à Gary, l'agent immobilier","gps":true}],
               "actions":[],"rewards":[]},
              {"id":"nolwenn","title":"Le roi","description":"Le roi Nolwenn veut rencontrer chaque nouveau venu.","ordered":false,"next":"",
               "objectives":[{"id":"parler_nolwenn","type":"talk","npc":"npc_roi","dialogue":"arrivee_nolwenn","label":"Saluer le roi Nolwenn, au château","gps":true}],
               "actions":[],"rewards":[]}
             ],
             "rewards":[]}
            """;

    /** Dialog : retour chez Léon (il donne bateau + 200 p, indique le capitaine). */
    private static final String D_LEON = """
            {"id":"arrivee_leon","name":"Arrivée · Léon chez lui","start":"debut","nodes":{
             "debut":{"speaker":"npc","text":"Ah, te voilà chez moi ! Merci, moussaillon : sans toi, on serait encore coincés sur cette île.","next":"",
              "choices":[{"text":"C'était un sacré voyage !","next":"cadeau","style":"normal","conditions":[],"actions":[]}],"actions":[]},
             "cadeau":{"speaker":"npc","text":"Tiens, prends ces 200 pièces… et le bateau de pêche qu'on a construit ensemble : il est à toi ! Va voir le capitaine au port : avec ces sous, il te donnera un poste d'amarrage. Il est sur ta carte.","next":"",
              "choices":[{"text":"Merci, Léon !","next":"@end","style":"accept","conditions":[],"actions":[]}],"actions":[]}}}
            """;

    /** Dialog : capitaine du port — le joueur paie 200 p, le poste d'amarrage lui est attribué. */
    private static final String D_CAPITAINE = """
            {"id":"arrivee_capitaine","name":"Arrivée · Le capitaine et le poste","start":"debut","nodes":{
             "debut":{"speaker":"npc","text":"Un poste d'amarrage pour ton bateau de pêche ? C'est 200 pièces, inscrit au registre du port.","next":"",
              "choices":[
               {"text":"Payer 200 pièces","next":"paye","style":"accept","conditions":[{"type":"money","amount":200}],
                "actions":[{"type":"assign_dock","plan":"peche_1","price":200,"quest":"arrivee_quartier","objective":"payer_poste"}]},
               {"text":"Je n'ai pas assez de pièces","next":"@end","style":"leave","conditions":[{"type":"money","amount":200,"not":true}],"actions":[]},
               {"text":"Plus tard","next":"@end","style":"leave","conditions":[],"actions":[]}],"actions":[]},
             "paye":{"speaker":"npc","text":"C'est noté ! Ton bateau t'attend, bien amarré à ton poste : je te l'ai marqué sur ta carte. Prends-en soin, moussaillon.","next":"",
              "choices":[{"text":"Merci, capitaine !","next":"@end","style":"accept","conditions":[],"actions":[]}],"actions":[]}}}
            """;

    /** Dialog : Gary l'agent immo — pose le flag logement_offert. */
    private static final String D_GARY = """
            {"id":"arrivee_gary","name":"Arrivée · Gary et le logement","start":"debut","nodes":{
             "debut":{"speaker":"npc","text":"Ah, le nouveau ! Le capitaine m'a parlé de toi. Ici, ton premier logement est offert. Les maisons le long des murailles sont encore en travaux : je t'en garde une et je te fais signe dès qu'elle est prête.","next":"",
              "choices":[{"text":"Merci, Gary !","next":"roi","style":"accept","conditions":[],"actions":[{"type":"set_flag","key":"logement_offert","value":"oui"}]}],"actions":[]},
             "roi":{"speaker":"npc","text":"En attendant, va saluer le roi Nolwenn au château : il tient à rencontrer chaque nouveau venu.","next":"",
              "choices":[{"text":"J'y vais","next":"@end","style":"normal","conditions":[],"actions":[]}],"actions":[]}}}
            """;

    /** Dialog : roi Nolwenn au château. */
    private static final String D_NOLWENN = """
            {"id":"arrivee_nolwenn","name":"Arrivée · Le roi Nolwenn","start":"debut","nodes":{
             "debut":{"speaker":"npc","text":"Bienvenue au quartier, {player}. Léon m'a raconté ton naufrage. Laisse-moi te montrer notre île.","next":"",
              "choices":[{"text":"Avec plaisir, Majesté","next":"@end","style":"accept","conditions":[],"actions":[{"type":"cinematic","id":"nolwenn_cinematique_1"}]}],"actions":[]}}}
            """;

    /**
     * Only adds what is missing and never replaces a catalog entry that already exists. The caller
     * gets no result; success or failure shows only in the log.
     */
    static void ensure(StoryServer storyServer) {
        // dialogues puis quête, créés s'ils manquent au catalogue
        Map<String, String[]> docs = new LinkedHashMap<>();
        // Each value pairs a kind with its JSON text, for example "arrivee_leon" gives
        // {"dialogues", D_LEON}. The kind picks both the catalog lookup and the putDoc target.
        docs.put("arrivee_leon", new String[]{"dialogues", D_LEON});
        docs.put("arrivee_capitaine", new String[]{"dialogues", D_CAPITAINE});
        docs.put("arrivee_gary", new String[]{"dialogues", D_GARY});
        docs.put("arrivee_nolwenn", new String[]{"dialogues", D_NOLWENN});
        // `LinkedHashMap` keeps this insertion order, so the quest upload is started after the
        // four dialogue uploads. Because each runs asynchronously, their completion order is not
        // fixed.
        docs.put(QUEST, new String[]{"quests", Q});

        for (Map.Entry<String, String[]> e : docs.entrySet()) {
            String id = e.getKey();
            String kind = e.getValue()[0];
            // "quests" looks up the quest table; any other kind, here always "dialogues", looks up
            // the dialogue table.
            boolean has = "quests".equals(kind)
                    ? storyServer.catalog().quest(id) != null : storyServer.catalog().dialogue(id) != null;
            // An entry already in the catalog is skipped, so editing the embedded text has no
            // effect once a document with that id exists.
            if (has) continue;
            // Parsing and re-serializing compacts the text-block whitespace. Malformed JSON or a
            // non-object root would throw here on the calling thread and stop the remaining
            // entries.
            final JsonObject doc = JsonParser.parseString(e.getValue()[1]).getAsJsonObject();
            // The string goes to the upload and the parsed object to the catalog, both captured by
            // the lambdas below.
            final String json = doc.toString();
            CompletableFuture.supplyAsync(() -> StoryApi.putDoc(kind, id, json)).thenAccept(ok ->
                    storyServer.server().execute(() -> {
                        // This runs through `server().execute`, so the catalog is only touched on
                        // the server thread even though `putDoc` ran on the async pool. On false
                        // nothing is stored, so the next call to `ensure` tries again.
                        if (!ok) { StoryServer.LOG.warn("[Story] {} {} non créé", kind, id); return; }
                        // Upserting the same parsed object keeps the catalog in line with what
                        // `putDoc` received.
                        storyServer.catalog().upsert(kind, doc);
                        StoryServer.LOG.info("[Story] {} {} créé (arrivée au quartier)", kind, id);
                    }));
        }
    }
}
