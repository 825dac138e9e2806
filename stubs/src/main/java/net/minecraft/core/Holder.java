// Stand-in for Minecraft's net.minecraft.core.Holder: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) { return unwrapKey().filter(key::equals).isPresent(); }

    default boolean is(Holder<T> other) {
        return unwrapKey().isPresent() ? unwrapKey().equals(other.unwrapKey()) : value() == other.value();
    }

    default boolean is(ResourceLocation id) { return unwrapKey().filter(k -> k.location().equals(id)).isPresent(); }

    /**
     * Unlike Minecraft, where the tags bound to a holder decide this, the stub asks the registry
     * found in BuiltInRegistries.REGISTRY, and an unknown registry gives false.
     */
    default boolean is(TagKey<T> tag) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(tag.registry().location());
        return registry != null && unwrapKey().filter(k -> registry.isInTag(tag.location(), k.location())).isPresent();
    }

    // The holder a registry keeps for each registered value.
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
