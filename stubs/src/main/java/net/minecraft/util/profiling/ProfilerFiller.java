// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: only what the mod calls.
package net.minecraft.util.profiling;

/** Named sections of a tick; the stand-in measures nothing. */
public interface ProfilerFiller {
    ProfilerFiller NONE = new ProfilerFiller() {};

    default void push(String name) {}

    default void pop() {}
}
