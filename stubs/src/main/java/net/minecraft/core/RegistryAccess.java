// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Registry<Registry<?>> root;

    private RegistryAccess(Registry<Registry<?>> root) { this.root = root; }

    public static RegistryAccess fromRegistryOfRegistries(Registry<Registry<?>> root) { return new RegistryAccess(root); }

    /**
     * Never empty here, because a missing registry gets created; Minecraft returns an empty
     * Optional for a registry it lacks.
     */
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<E>> key) { return Optional.of(registryOrThrow(key)); }

    // A registry the host has not filled yet is made empty on first use, so data registries
    // (biomes, damage types, ...) can be filled through here too.
    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<E>> key) {
        Registry<?> found = root.get(key.location());
        if (found == null) found = Registry.register(root, key.location(), new Registry<>(key));
        return (Registry<E>) found;
    }
}
