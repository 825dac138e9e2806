// Stand-in for Minecraft's net.minecraft.network.Connection: only what the mod calls.
package net.minecraft.network;

/**
 * Has no members at all, unlike Minecraft's Connection.
 */
public class Connection {
}
