// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what the mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler learns about the receipt: the player on the receiving side. */
@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
