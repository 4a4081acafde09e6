// Stand-in for NeoForge (net.neoforged.neoforge.event.village.WandererTradesEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.village;

import java.util.List;
import net.minecraft.world.entity.npc.VillagerTrades;

public class WandererTradesEvent extends net.neoforged.bus.api.Event {
    private final List<VillagerTrades.ItemListing> genericTrades;
    private final List<VillagerTrades.ItemListing> rareTrades;

    public WandererTradesEvent(List<VillagerTrades.ItemListing> genericTrades, List<VillagerTrades.ItemListing> rareTrades) {
        this.genericTrades = genericTrades;
        this.rareTrades = rareTrades;
    }

    public List<VillagerTrades.ItemListing> getGenericTrades() {
        return genericTrades;
    }

    public List<VillagerTrades.ItemListing> getRareTrades() {
        return rareTrades;
    }
}
