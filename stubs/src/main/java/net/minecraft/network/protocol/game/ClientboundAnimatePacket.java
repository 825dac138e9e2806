// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAnimatePacket: only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundAnimatePacket {
}
