// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: only what the mod calls.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

public final class EventHooks {
    private EventHooks() {
    }

    @Nullable
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Calls finalizeSpawn directly; NeoForge first posts FinalizeSpawnEvent, whose listeners
        // can change or cancel the spawn.
        return mob.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }
}
