// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerRO: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    boolean maybeHas(Predicate<T> test);
}
