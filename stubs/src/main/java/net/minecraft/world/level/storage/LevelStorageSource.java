// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: only what the mod calls.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

/** The folder that holds the saved worlds. */
public class LevelStorageSource {
    private final Path saves;

    public LevelStorageSource(Path saves) {
        this.saves = saves;
    }

    public boolean levelExists(String name) {
        return Files.isDirectory(saves.resolve(name));
    }
}
