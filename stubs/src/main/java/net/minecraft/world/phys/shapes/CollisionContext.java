// Stand-in for Minecraft (net.minecraft.world.phys.shapes.CollisionContext): holds only what this mod calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() { return Empty.INSTANCE; }

    /** The context of no entity. */
    enum Empty implements CollisionContext { INSTANCE }
}
