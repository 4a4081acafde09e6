// Stand-in for the Curios API (top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler): holds only what this mod calls.
package top.theillusivec4.curios.api.type.inventory;

public interface IDynamicStackHandler {
}
