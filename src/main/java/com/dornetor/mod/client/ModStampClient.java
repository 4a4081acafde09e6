/*
 * On each client login, reads the mod stamp from ModStamp and, unless it is empty, sends it
 * through StoryClient as a "mod.stamp" message whose JSON body holds it under "h".
 */
package com.dornetor.mod.client;

import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.server.ModStamp;
import com.google.gson.JsonObject;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** À la connexion, envoie l'empreinte du mod (voir {@link ModStamp}) par {@link StoryClient}. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ModStampClient {
    private ModStampClient() {}

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
        String h = ModStamp.self();
        if (h.isEmpty()) return; // pas d'empreinte : rien à envoyer
        JsonObject o = new JsonObject();
        o.addProperty("h", h);
        StoryClient.send("mod.stamp", o);
    }
}
