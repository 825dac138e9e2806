// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions: only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    public static long randomSeed() { return ThreadLocalRandom.current().nextLong(); }
}
