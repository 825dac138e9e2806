// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: only what the mod calls.
package net.minecraft.server.packs.resources;

/** Told when the resources are (re)loaded. */
public interface PreparableReloadListener {
    /**
     * Synchronous here; Minecraft's reload is asynchronous.
     */
    void reload(ResourceManager resources);
}
