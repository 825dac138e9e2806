// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only what the mod calls.
package net.minecraft.server.level;

public class TicketType<T> {
}
