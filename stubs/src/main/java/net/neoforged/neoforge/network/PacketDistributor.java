// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: only what the mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Reaches the client handler only when a client runs in this process. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Only a client process delivers here, while NeoForge sends the payload over the player's
        // connection on any server.
        if (FMLEnvironment.dist == Dist.CLIENT) PayloadRegistrar.deliver(payload, player);
    }

    /** From the client: the server's handler runs for the player the client plays as. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
        if (sender != null) PayloadRegistrar.deliver(payload, sender);
    }
}
