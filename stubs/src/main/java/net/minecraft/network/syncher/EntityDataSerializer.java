// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: only what the mod calls.
package net.minecraft.network.syncher;

/** The kind of value an accessor holds; the type parameter is all the stand-in needs. */
public final class EntityDataSerializer<T> {
    /**
     * Unlike Minecraft's serializers, this one has no codec, so values are never encoded.
     */
    EntityDataSerializer() {
    }
}
