// Stand-in for NeoForge (net.neoforged.neoforge.common.ItemAbilities): holds only what this mod calls.
package net.neoforged.neoforge.common;

public class ItemAbilities {
    public static final ItemAbility AXE_DIG = new ItemAbility("axe_dig");
    public static final ItemAbility PICKAXE_DIG = new ItemAbility("pickaxe_dig");
    public static final ItemAbility HOE_DIG = new ItemAbility("hoe_dig");
    public static final ItemAbility HOE_TILL = new ItemAbility("till");
}
