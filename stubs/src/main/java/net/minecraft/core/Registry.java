// Stand-in for Minecraft's net.minecraft.core.Registry: only what the mod calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registerForHolder(registry, id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(registry.key, id), value);
        // A repeated id silently replaces the earlier holder here, and the old value keeps its
        // byValue entry; Minecraft's registry throws on a duplicate key or value.
        registry.byId.put(id, holder);
        registry.byValue.put(value, holder);
        return holder;
    }

    // Puts a registered id into a tag; tag contents come from the host's data, not from the registry.
    public void addToTag(TagKey<T> tag, ResourceLocation id) {
        tags.computeIfAbsent(tag.location(), t -> new HashSet<>()).add(id);
    }

    boolean isInTag(ResourceLocation tag, ResourceLocation id) {
        return tags.getOrDefault(tag, Set.of()).contains(id);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public T get(ResourceLocation id) {
        Holder.Reference<T> h = byId.get(id);
        return h == null ? null : h.value();
    }

    public T get(ResourceKey<T> k) { return get(k.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    public Optional<T> getOptional(ResourceKey<T> k) { return getOptional(k.location()); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byId.get(k.location())); }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) {
        return getHolder(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }

    public T getOrThrow(ResourceKey<T> k) { return getHolderOrThrow(k).value(); }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        if (h != null) return h;
        return new Holder<>() {
            @Override
            public T value() { return value; }

            @Override
            public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        };
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return List.copyOf(byId.values().stream().filter(h -> isInTag(tag.location(), h.key().location())).toList());
    }

    @Override
    public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
}
