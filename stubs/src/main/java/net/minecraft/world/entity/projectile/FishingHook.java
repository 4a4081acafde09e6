// Stand-in for Minecraft (net.minecraft.world.entity.projectile.FishingHook): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private int timeUntilLured;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level);
        setOwner(player);
        setPos(player.getX(), player.getEyeY(), player.getZ());
        this.timeUntilLured = 100 + random.nextInt(500) - lureSpeed * 100;
    }

    public Player getPlayerOwner() {
        return getOwner() instanceof Player p ? p : null;
    }

    /** Counts the lure time down; the fish bites when it reaches zero. */
    @Override
    public void tick() {
        // Only counts the timer down; Minecraft's hook also flies, floats and is removed once its
        // owner stops holding a rod.
        super.tick();
        if (timeUntilLured > 0) {
            timeUntilLured--;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }
}
