// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The client's resources: the files under assets/ on the class path. */
public interface ResourceManager {
    /**
     * Reads only the class path; Minecraft also layers in resource packs.
     */
    ResourceManager CLASS_PATH = id -> Optional.ofNullable(ResourceManager.class.getClassLoader()
            .getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);

    Optional<Resource> getResource(ResourceLocation id);
}
