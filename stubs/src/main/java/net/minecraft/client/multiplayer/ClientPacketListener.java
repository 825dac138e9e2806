// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.flag.FeatureFlagSet;

/** The client's end of its connection to the server. */
public class ClientPacketListener {
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final FeatureFlagSet enabledFeatures;

    public ClientPacketListener(FeatureFlagSet enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }
}
