// Stand-in for Minecraft's net.minecraft.server.network.Filterable: only what the mod calls.
package net.minecraft.server.network;

public class Filterable<T> {
}
