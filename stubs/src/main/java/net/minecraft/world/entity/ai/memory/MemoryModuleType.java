// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: only what the mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>();
}
