// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: only what the mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The level's saved data by name: read from NAME.dat in its folder, else made by its factory, on first ask. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dir;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dir, HolderLookup.Provider registries) {
        this.dir = dir;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            Path file = dir.resolve(n + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try {
                return factory.deserializer().apply(NbtIo.read(file), registries);
            } catch (IOException e) {
                // A file that fails to read throws here; Minecraft logs the error and uses a new
                // instance from the factory instead.
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes each data changed since it was last written. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            try {
                NbtIo.write(data.save(new CompoundTag(), registries), dir.resolve(name + ".dat"));
            } catch (IOException e) {
                // Minecraft logs a failed write instead of throwing.
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
