// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientAdvancements: only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The advancements the server told the client of: none, as the stand-in server sends no progress. */
public class ClientAdvancements {
    public AdvancementHolder get(ResourceLocation id) {
        return null;
    }

    /**
     * Does nothing here; Minecraft's records the tab and can tell the server.
     */
    public void setSelectedTab(AdvancementHolder tab, boolean tellServer) {
    }
}
