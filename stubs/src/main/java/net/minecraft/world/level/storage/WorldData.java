// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: only what the mod calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/** The saved world's name, seed and the folder its files are kept in. */
public record WorldData(String levelName, long seed, Path folder) {
    public String getLevelName() { return levelName; }
}
