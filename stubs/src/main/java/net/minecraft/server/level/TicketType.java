// Stand-in for Minecraft's TicketType: a named kind of chunk ticket.
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.world.level.ChunkPos;

/**
 * Holds only a name and a comparator; Minecraft's TicketType also has a timeout.
 */
public record TicketType<T>(String name, Comparator<T> comparator) {
    public static final TicketType<ChunkPos> START = create("start", Comparator.comparingLong(ChunkPos::toLong));
    public static final TicketType<ChunkPos> FORCED = create("forced", Comparator.comparingLong(ChunkPos::toLong));

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator);
    }
}
