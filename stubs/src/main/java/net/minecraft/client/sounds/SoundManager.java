// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: only what the mod calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Knows the sound events the resources' sounds.json files list, and plays nothing: a sound goes only as far as PlaySoundEvent. */
public class SoundManager implements PreparableReloadListener {
    private final Map<ResourceLocation, WeighedSoundEvents> events = new HashMap<>();

    public void play(SoundInstance sound) {
        NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
    }

    /** The files behind a sound event, or null for an event no sounds.json lists. */
    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        return events.get(id);
    }

    /** Reads {@code <namespace>:sounds.json} for every namespace under assets/ on the class path, as the host does for each resource pack. */
    @Override
    public void reload(ResourceManager resources) {
        events.clear();
        try {
            for (String namespace : namespaces()) {
                // Only one sounds.json per namespace is read here; Minecraft merges the file from
                // every pack, in order, honouring each event's replace flag.
                Optional<Resource> file = resources.getResource(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json"));
                if (file.isPresent()) read(namespace, file.get());
            }
        } catch (IOException e) {
            // Any read failure aborts the whole reload here; Minecraft logs a bad sounds.json and
            // goes on.
            throw new UncheckedIOException(e);
        }
    }

    /** Each event's sounds, given by name alone or as an object with a name. */
    private void read(String namespace, Resource file) throws IOException {
        try (Reader reader = new InputStreamReader(file.url().openStream(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> event : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                WeighedSoundEvents sounds = events.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(namespace, event.getKey()),
                    id -> new WeighedSoundEvents());
                for (JsonElement sound : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                    // Weight, stream, volume, pitch and type are ignored here, so an entry of type
                    // event is listed as if it named a file, unlike Minecraft.
                    String name = sound.isJsonObject() ? ((JsonObject) sound).get("name").getAsString() : sound.getAsString();
                    sounds.list.add(ResourceLocation.tryParse(name.contains(":") ? name : namespace + ":" + name));
                }
            }
        }
    }

    /** The folders under each class path entry's assets/, a folder or a jar. */
    private static List<String> namespaces() throws IOException {
        List<String> found = new ArrayList<>();
        for (URL assets : Collections.list(SoundManager.class.getClassLoader().getResources("assets"))) {
            try {
                URI uri = assets.toURI();
                if (uri.getScheme().equals("jar")) {
                    String jar = uri.toString();
                    try (FileSystem files = FileSystems.newFileSystem(Path.of(URI.create(jar.substring(4, jar.indexOf("!/")))))) {
                        list(files.getPath("/assets"), found);
                    }
                } else {
                    list(Path.of(uri), found);
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return found;
    }

    private static void list(Path assets, List<String> found) throws IOException {
        try (Stream<Path> folders = Files.list(assets)) {
            folders.filter(Files::isDirectory).map(folder -> folder.getFileName().toString().replace("/", ""))
                .filter(namespace -> !found.contains(namespace)).forEach(found::add);
        }
    }
}
