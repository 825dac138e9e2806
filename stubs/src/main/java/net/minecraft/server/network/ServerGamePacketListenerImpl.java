// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what the mod calls.
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

/** A player's connection: packets go nowhere, every channel is open, teleports move the player. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    public boolean clientIsFloating;
    public int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) {
    }

    public boolean hasChannel(CustomPacketPayload payload) { return true; }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return true; }

    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }

    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        // The relative flags are ignored, so values always count as absolute, unlike Minecraft,
        // which adds flagged ones to the current position.
        teleport(x, y, z, yRot, xRot);
    }
}
