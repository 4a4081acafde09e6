// Stand-in for Minecraft (net.minecraft.client.resources.DefaultPlayerSkin): holds only what this mod calls.
package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final List<PlayerSkin> SKINS = new ArrayList<>();

    static {
        for (PlayerSkin.Model model : new PlayerSkin.Model[] {PlayerSkin.Model.SLIM, PlayerSkin.Model.WIDE}) {
            String dir = model == PlayerSkin.Model.SLIM ? "slim" : "wide";
            for (String name : NAMES) {
                ResourceLocation tex = ResourceLocation.withDefaultNamespace("textures/entity/player/" + dir + "/" + name + ".png");
                SKINS.add(new PlayerSkin(tex, null, null, null, model, true));
            }
        }
    }

    /** One of the built-in skins, always the same for the same id. */
    public static PlayerSkin get(UUID id) {
        return SKINS.get(Math.floorMod(id.hashCode(), SKINS.size()));
    }
}
