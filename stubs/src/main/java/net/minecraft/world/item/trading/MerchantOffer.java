// Stand-in for Minecraft (net.minecraft.world.item.trading.MerchantOffer): holds only what this mod calls.
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
