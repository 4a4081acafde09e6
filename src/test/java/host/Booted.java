package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** One start per test run: the game's state is global, as in the game itself. */
public final class Booted {
    private static Start start;

    private Booted() {}

    public static synchronized Start get() {
        if (start == null) {
            Path dir = Path.of("target", "test-run");
            try {
                // The map export follows the overworld, so the map bake has tiles to read; the
                // season zone is the sixteen chunks around the quarter's arrival.
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config").resolve("survie-api.properties"), "map.dims=minecraft:overworld\nmap.web=\n"
                        + "saison.zone=foxdeathmod:quartier2:-32:-32:31:31\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            start = Start.boot(dir, System.out);
        } else {
            // Each test starts with the player back where it joined, in the overworld, holding the first
            // hotbar slot, looking up.
            start.player.teleportTo(start.server.overworld(), 0.5, 64, 0.5, start.player.getYRot(), start.player.getXRot());
            start.player.setOnGround(true);
            start.client.player.getInventory().selected = 0;
            start.player.getInventory().selected = 0;
            start.input("look 0.5 100 0.5");
            // No mob left near the spawn by an earlier test, to wander into this one's aim.
            for (var mob : start.server.overworld().getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                    new net.minecraft.world.phys.AABB(-16, 48, -16, 16, 96, 16))) mob.discard();
        }
        return start;
    }
}
