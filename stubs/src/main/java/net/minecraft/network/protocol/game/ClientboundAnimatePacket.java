// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAnimatePacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundAnimatePacket(Entity entity, int action) implements Packet<ClientGamePacketListener> {
}
