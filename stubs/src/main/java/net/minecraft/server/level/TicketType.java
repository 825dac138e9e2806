// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only what the mod calls.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;

    private TicketType(String name) { this.name = name; }

    /**
     * These ignore the order and lifespan, which Minecraft keeps.
     */
    public static <T> TicketType<T> create(String name, Comparator<T> order) { return new TicketType<>(name); }

    public static <T> TicketType<T> create(String name, Comparator<T> order, int lifespan) { return new TicketType<>(name); }

    @Override
    public String toString() { return name; }
}
