// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: only what the mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

// The stand-in's mobs run goals only, so a brain holds memories but no behaviours.
public class Brain<E> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        memories.put(type, value);
    }

    public void removeAllBehaviors() {
    }
}
