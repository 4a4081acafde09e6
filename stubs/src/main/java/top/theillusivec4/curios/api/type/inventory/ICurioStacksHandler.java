// Stand-in for the Curios API (top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler): holds only what this mod calls.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    String getIdentifier();
}
