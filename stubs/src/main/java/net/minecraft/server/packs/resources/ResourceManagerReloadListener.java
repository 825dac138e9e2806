// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resources);

    @Override
    default void reload(ResourceManager resources) {
        // Runs at once; Minecraft defers it to the apply stage.
        onResourceManagerReload(resources);
    }
}
