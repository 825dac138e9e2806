// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetCarriedItemPacket {
}
