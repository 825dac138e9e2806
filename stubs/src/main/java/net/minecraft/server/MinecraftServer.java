// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what the mod calls.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import javax.annotation.Nullable;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The server: its levels (the overworld, and others where asked), players, rules and tick count. */
public class MinecraftServer {
    /** The biome of the whole flat world, unless the data registered its own plains. */
    private static final Biome PLAINS = new Biome(Biome.Precipitation.RAIN, new BiomeSpecialEffects(0xC0D8FF, 0x78A7FF),
        new MobSpawnSettings(Map.of()));
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registries;
    private final WorldData worldData;
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /**
     * Whichever thread builds the server counts as the server thread; Minecraft runs the server on
     * a thread of its own.
     */
    private final Thread thread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(RegistryAccess registries, WorldData worldData) {
        this.registries = registries;
        this.worldData = worldData;
        Registry<Biome> biomes = registries.registryOrThrow(Registries.BIOME);
        if (!biomes.containsKey(Biomes.PLAINS.location())) Registry.register(biomes, Biomes.PLAINS.location(), PLAINS);
        // Only the overworld exists at the start, where Minecraft makes a level for every
        // dimension in the world's settings.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldData.seed()));
    }

    public RegistryAccess registryAccess() { return registries; }

    public WorldData getWorldData() { return worldData; }

    public GameRules getGameRules() { return gameRules; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** The level of that dimension, made on first ask. */
    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // Minecraft gives null for a dimension it has no level for; here any key gets a new level,
        // which getAllLevels then lists.
        return levels.computeIfAbsent(dimension, d -> new ServerLevel(this, d, worldData.seed()));
    }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public int getTickCount() { return tickCount; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs the task at once on the server thread, else at the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    public Commands getCommands() { return commands; }

    /** One tick: queued tasks, each level's tick, then the server tick event. */
    public void tickServer() {
        tickCount++;
        synchronized (tasks) {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        }
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
