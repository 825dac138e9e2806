// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: only what the mod calls.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** The creatures a biome spawns, by category, each with a weight. */
public class MobSpawnSettings {
    private final Map<MobCategory, SpawnerList> spawners;

    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        this.spawners = new java.util.EnumMap<>(MobCategory.class);
        spawners.forEach((category, list) -> this.spawners.put(category, new SpawnerList(list)));
    }

    public SpawnerList getMobs(MobCategory category) { return spawners.getOrDefault(category, new SpawnerList(List.of())); }

    /**
     * Carries only a type and a weight, where Minecraft's spawner data also carries the minimum
     * and maximum group size.
     */
    public static class SpawnerData {
        public final EntityType<?> type;
        public final int weight;

        public SpawnerData(EntityType<?> type, int weight) {
            this.type = type;
            this.weight = weight;
        }
    }

    /** A weighted pick among a category's spawners. */
    public record SpawnerList(List<SpawnerData> entries) {
        public Optional<SpawnerData> getRandom(RandomSource random) {
            int total = entries.stream().mapToInt(e -> e.weight).sum();
            if (total <= 0) return Optional.empty();
            int roll = random.nextInt(total);
            for (SpawnerData entry : entries) if ((roll -= entry.weight) < 0) return Optional.of(entry);
            return Optional.empty();
        }
    }
}
