// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what the mod calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
