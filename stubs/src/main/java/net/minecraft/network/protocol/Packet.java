// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what the mod calls.
package net.minecraft.network.protocol;

/** A message to the side whose listener is {@code T}. */
public interface Packet<T> {
}
