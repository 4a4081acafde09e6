// Stand-in for Minecraft (net.minecraft.server.level.TicketType): holds only what this mod calls.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.world.level.ChunkPos;

/** A kind of chunk ticket: its name, how its values order, how long it lasts (0: until removed). */
public class TicketType<T> {
    public static final TicketType<ChunkPos> FORCED = create("forced",
            Comparator.comparingLong((ChunkPos p) -> ChunkPos.asLong(p.x, p.z)));

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    @Override
    public String toString() {
        return name;
    }
}
