// Stand-in for Minecraft's net.minecraft.server.Main: the dedicated server's start, with the mods on the classpath.
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Loads the mods once per process, then starts a server on a flat world and runs console commands.
 * Usage: {@code java -cp <stubs, mod, libraries> net.minecraft.server.Main [--world NAME] [--player NAME] [--client] < commands}.
 */
public final class Main {
    /**
     * Only this one plain form with an exact player name is accepted, unlike Minecraft's execute,
     * which takes selectors and chains subcommands.
     */
    private static final Pattern EXECUTE_AS = Pattern.compile("execute as (\\S+) run (.+)");
    private static final ArgumentType<ResourceLocation> ID = word -> {
        ResourceLocation id = ResourceLocation.tryParse(word);
        if (id == null) throw new CommandSyntaxException("Invalid id '" + word + "'");
        return id;
    };
    private static final ArgumentType<BlockState> BLOCK_STATE = word -> {
        BlockState state = BlockStateParser.parse(word);
        if (state == null) throw new CommandSyntaxException("Unknown block state '" + word + "'");
        return state;
    };
    private static final ArgumentType<Double> COORDINATE = word -> {
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid coordinate '" + word + "'");
        }
    };
    private static final ArgumentType<String> WORD = word -> word;
    private static final ArgumentType<Boolean> BOOL = word -> {
        if (!word.equals("true") && !word.equals("false")) throw new CommandSyntaxException("Invalid boolean '" + word + "'");
        return word.equals("true");
    };
    @Nullable
    private static List<Loaded> mods;

    /** The running server's config files. */
    private static final List<ConfigFile> configFiles = new ArrayList<>();

    private record Loaded(ModContainer container, Path root) {
    }

    /** A mod's config file in the world, and what its file was (modification time and size) when last read or written. */
    private static final class ConfigFile {
        private final ModContainer mod;
        private final ModConfig config;
        private final CommentedFileConfig toml;
        private String stamp;

        private ConfigFile(ModContainer mod, ModConfig config, CommentedFileConfig toml) {
            this.mod = mod;
            this.config = config;
            this.toml = toml;
        }

        /** Reads the file into the spec (which writes back what it fixed), then posts the event on the mod's bus. */
        private void read(ModConfigEvent event) {
            toml.load();
            ((ModConfigSpec) config.getSpec()).acceptConfig(toml);
            stamp = stamp();
            mod.getEventBus().post(event);
        }

        // The size too: an edit within the file clock's resolution still shows.
        private String stamp() {
            try {
                return Files.getLastModifiedTime(toml.getNioPath()) + " " + Files.size(toml.getNioPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        List<String> list = Arrays.asList(args);
        // No eula or server.properties file is read here, unlike Minecraft's dedicated server
        // start.
        start(Path.of("."), option(list, "--world", "world"), option(list, "--player", null), list.contains("--client"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The console drives the server running now: the client may have opened a world of its own meanwhile.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) run(ServerLifecycleHooks.getCurrentServer(), line.trim());
        }
        stop(ServerLifecycleHooks.getCurrentServer());
        System.exit(0);
    }

    private static String option(List<String> args, String name, @Nullable String otherwise) {
        int at = args.indexOf(name);
        return at >= 0 && at + 1 < args.size() ? args.get(at + 1) : otherwise;
    }

    /** As {@code --client} does: the side is the client's when the mods load (first call only), and the client joins the player's world. */
    public static MinecraftServer start(Path runDir, String world, @Nullable String player, boolean client) throws Exception {
        if (client) FMLEnvironment.dist = Dist.CLIENT;
        MinecraftServer server = start(runDir, world, player);
        if (client) net.minecraft.client.main.Main.start(server, event -> postAll(mods, event));
        return server;
    }

    /**
     * Steps 1-4: the mods (first call only), the world's configs and data, the server and its start events, the blocks and
     * entities saved at its last stop, the player.
     */
    public static MinecraftServer start(Path runDir, String world, @Nullable String player) throws Exception {
        // Mods are found and constructed by this class, while with NeoForge, FML loads them before
        // the server starts.
        if (mods == null) mods = loadMods();
        Path worldDir = runDir.resolve(world);
        configFiles.clear();
        for (Loaded mod : mods) {
            for (ModConfig config : ModConfigs.getModConfigs(mod.container.getModId())) {
                Path file = worldDir.resolve("serverconfig").resolve(config.getFileName());
                Files.createDirectories(file.getParent());
                ConfigFile loaded = new ConfigFile(mod.container, config, CommentedFileConfig.builder(file).sync().build());
                loaded.read(new ModConfigEvent.Loading(config));
                configFiles.add(loaded);
            }
        }
        RegistryAccess registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        DamageTypes.bootstrap(registries.registryOrThrow(Registries.DAMAGE_TYPE));
        // The one vanilla enchantment the mod looks up (vanilla's come from its built-in data pack).
        Registry<Enchantment> enchantments = registries.registryOrThrow(Registries.ENCHANTMENT);
        if (!enchantments.containsKey(Enchantments.BLAST_PROTECTION.location())) {
            Registry.register(enchantments, Enchantments.BLAST_PROTECTION.location(), new Enchantment());
        }
        // With the client in this process, the server is a single-player game's.
        MinecraftServer server = FMLEnvironment.dist == Dist.CLIENT ? new IntegratedServer(registries, new WorldData(world, 0L, worldDir))
            : new MinecraftServer(registries, new WorldData(world, 0L, worldDir));
        for (Loaded mod : mods) loadData(server, mod.root);
        if (standInData() != null) loadData(server, standInData());
        server.getAdvancements().buildTree();
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        registerVanillaCommands(dispatcher);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerLifecycleHooks.handleServerStarted(server);
        for (ServerLevel level : server.getAllLevels()) level.load();
        if (player != null) join(server, player);
        return server;
    }

    /**
     * Runs one console line, as the console, or as a player after {@code execute as NAME run}. Before it, as the host's
     * watcher does, a config file changed on disk since it was last read is read again ({@code ModConfigEvent.Reloading}).
     */
    public static void run(MinecraftServer server, String line) {
        for (ConfigFile config : configFiles) {
            if (!config.stamp.equals(config.stamp())) config.read(new ModConfigEvent.Reloading(config.config));
        }
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        CommandSourceStack source = new CommandSourceStack("Server", new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), level, 4,
            server, null, false);
        Matcher as = EXECUTE_AS.matcher(line);
        if (as.matches()) {
            ServerPlayer player = player(server, as.group(1));
            if (player == null) {
                source.sendFailure(Component.literal("No player was found"));
                return;
            }
            source = new CommandSourceStack(as.group(1), player.position(), player.serverLevel(), 4, server, player, false);
            line = as.group(2);
        }
        try {
            server.getCommands().performPrefixedCommand(source, line);
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
        }
    }

    /** Step 6: the stop events around the players leaving and the saving. */
    public static void stop(MinecraftServer server) {
        if (FMLEnvironment.dist == Dist.CLIENT) net.minecraft.client.main.Main.stop();
        ServerLifecycleHooks.handleServerStopping(server);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            player.discard();
        }
        server.getPlayerList().getPlayers().clear();
        for (ServerLevel level : server.getAllLevels()) level.save();
        for (Loaded mod : mods) {
            for (ModConfig config : ModConfigs.getModConfigs(mod.container.getModId())) ((ModConfigSpec) config.getSpec()).save();
        }
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** Steps 1-3: finds each mod by its mods.toml, builds its bus, constructs it and posts the mod-bus start events. */
    @SuppressWarnings("unchecked")
    private static List<Loaded> loadMods() throws Exception {
        // Loading these classes registers the vanilla content and NeoForge's registries.
        for (Class<?> holder : List.of(Blocks.class, Items.class, Fluids.class, EntityType.class, MobEffects.class, SoundEvents.class,
                NeoForgeRegistries.class)) {
            Class.forName(holder.getName(), true, holder.getClassLoader());
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Loaded> found = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                for (Config entry : new TomlParser().parse(reader).<List<Config>>get("mods")) {
                    found.add(new Loaded(new ModContainer(entry.get("modId"), BusBuilder.builder().build()), root(url.toURI())));
                }
            }
        }
        ModList.of(found.stream().map(Loaded::container).toList());
        for (Loaded mod : found) {
            String modId = mod.container.getModId();
            IEventBus bus = mod.container.getEventBus();
            List<Class<?>> classes = annotated(mod.root, loader);
            Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod class for " + modId));
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, mod.container);
            for (Class<?> type : classes) {
                EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !type.getName().startsWith(modClass.getPackageName() + ".") || !sub.modid().equals(modId)
                    || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
                (sub.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS).register(type);
            }
        }
        RegistryAccess access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        for (Field field : Registries.class.getFields()) access.registryOrThrow((ResourceKey<Registry<Object>>) field.get(null));
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        // Blocks first, then items: the rest may refer to both.
        registries.sort(Comparator.comparingInt(r -> r == BuiltInRegistries.BLOCK ? 0 : r == BuiltInRegistries.ITEM ? 1 : 2));
        for (Registry<?> registry : registries) postAll(found, new RegisterEvent(registry));
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        postAll(found, new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        postAll(found, new RegisterPayloadHandlersEvent());
        List<ResourceKey<CreativeModeTab>> tabs = new ArrayList<>(List.of(CreativeModeTabs.SPAWN_EGGS));
        Registry<CreativeModeTab> tabRegistry = access.registryOrThrow(Registries.CREATIVE_MODE_TAB);
        tabRegistry.forEach(tab -> tabs.add(ResourceKey.create(Registries.CREATIVE_MODE_TAB, tabRegistry.getKey(tab))));
        for (ResourceKey<CreativeModeTab> tab : tabs) postAll(found, new BuildCreativeModeTabContentsEvent(tab, new ArrayList<>()));
        postAll(found, new FMLCommonSetupEvent());
        return found;
    }

    private static void postAll(List<Loaded> found, Event event) {
        for (Loaded mod : found) mod.container.getEventBus().post(event);
    }

    private static Path standInData;

    /** The stand-in's own data (the vanilla tags' members the mod's jobs read), opened once; null when absent. */
    @Nullable
    private static synchronized Path standInData() throws IOException {
        if (standInData == null) {
            // Found from this class's own entry: a mod may ship data/minecraft/tags too, ahead on the classpath.
            java.net.URL self = Main.class.getResource("Main.class");
            Path root;
            try {
                root = self.getProtocol().equals("jar") ? root(self.toURI())
                    : Path.of(self.toURI()).getParent().getParent().getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            if (!Files.isDirectory(root.resolve("data/minecraft/tags"))) return null;
            standInData = root;
        }
        return standInData;
    }

    /** The classpath entry (a folder or a jar) that holds the mods.toml at {@code toml}. */
    private static Path root(URI toml) throws IOException {
        if (!toml.getScheme().equals("jar")) return Path.of(toml).getParent().getParent();
        String jar = toml.toString();
        return FileSystems.newFileSystem(Path.of(URI.create(jar.substring(4, jar.indexOf("!/"))))).getPath("/");
    }

    /** The classes under root that carry @Mod or @EventBusSubscriber, loaded without running them; their bytes are looked at first. */
    private static List<Class<?>> annotated(Path root, ClassLoader loader) throws IOException {
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // FML reads annotations from its class scan data, but here a class qualifies when
                // its raw bytes contain either descriptor text.
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (!bytes.contains("Lnet/neoforged/fml/common/Mod;") && !bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
                String name = root.relativize(file).toString().replace('\\', '/').replace(".class", "").replace('/', '.');
                try {
                    out.add(Class.forName(name, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    // A class the running side cannot load carries no listener for it.
                }
            }
        }
        return out;
    }

    /** The data files a mod ships: damage types, biomes, tags and advancements. */
    private static void loadData(MinecraftServer server, Path root) throws IOException {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        RegistryAccess registries = server.registryAccess();
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                String[] parts = data.relativize(file).toString().replace('\\', '/').replace(".json", "").split("/", 2);
                if (parts.length < 2 || parts[1].indexOf('/') < 0) continue;
                // A tag's kind is its registry alone; the rest of the path, folders and all, is its name.
                String kind = parts[1].startsWith("tags/") ? parts[1].substring(0, parts[1].indexOf('/', 5))
                    : parts[1].substring(0, parts[1].lastIndexOf('/'));
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[0], parts[1].substring(kind.length() + 1));
                JsonObject json;
                try (Reader reader = Files.newBufferedReader(file)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                // Only these five kinds are read, each for a few fields, and other files are
                // skipped, while Minecraft decodes every data pack file with its codecs.
                if (kind.equals("damage_type")) {
                    Registry.register(registries.registryOrThrow(Registries.DAMAGE_TYPE), id, new DamageType(json.get("message_id").getAsString()));
                } else if (kind.equals("worldgen/biome")) {
                    JsonObject effects = json.getAsJsonObject("effects");
                    Registry.register(registries.registryOrThrow(Registries.BIOME), id, new Biome(
                        json.get("has_precipitation").getAsBoolean() ? Biome.Precipitation.RAIN : Biome.Precipitation.NONE,
                        new BiomeSpecialEffects(effects.get("fog_color").getAsInt(), effects.get("sky_color").getAsInt()),
                        new MobSpawnSettings(Map.of())));
                } else if (kind.startsWith("tags/")) {
                    addTag(registries.registryOrThrow(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(kind.substring(5)))),
                        id, json);
                } else if (kind.equals("advancement")) {
                    server.getAdvancements().add(new AdvancementHolder(id, advancement(json)));
                } else if (kind.equals("worldgen/processor_list")) {
                    Registry.register(registries.registryOrThrow(Registries.PROCESSOR_LIST), id, processors(json));
                }
            }
        }
    }

    private static <T> void addTag(Registry<T> registry, ResourceLocation tag, JsonObject json) {
        for (JsonElement value : json.getAsJsonArray("values")) {
            registry.addToTag(TagKey.create(registry.key(), tag), ResourceLocation.tryParse(value.getAsString()));
        }
    }

    /** Only minecraft:rule processors whose rules test a random block match, as the mod's lists use. */
    private static StructureProcessorList processors(JsonObject json) {
        List<StructureProcessor> processors = new ArrayList<>();
        for (JsonElement processor : json.getAsJsonArray("processors")) {
            List<RuleProcessor.Rule> rules = new ArrayList<>();
            // Every processor is read as a rule processor whatever its processor_type, and each
            // rule as a random block match, while Minecraft decodes each by its declared type.
            for (JsonElement element : processor.getAsJsonObject().getAsJsonArray("rules")) {
                JsonObject rule = element.getAsJsonObject(), input = rule.getAsJsonObject("input_predicate");
                rules.add(new RuleProcessor.Rule(BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(input.get("block").getAsString())),
                    input.get("probability").getAsFloat(),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(rule.getAsJsonObject("output_state").get("Name").getAsString()))
                        .defaultBlockState()));
            }
            processors.add(new RuleProcessor(rules));
        }
        return new StructureProcessorList(processors);
    }

    private static Advancement advancement(JsonObject json) {
        Optional<DisplayInfo> display = Optional.ofNullable(json.getAsJsonObject("display")).map(d -> new DisplayInfo(
            new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(d.getAsJsonObject("icon").get("id").getAsString()))),
            Optional.ofNullable(d.get("background")).map(b -> ResourceLocation.tryParse(b.getAsString())),
            AdvancementType.valueOf(d.has("frame") ? d.get("frame").getAsString().toUpperCase(Locale.ROOT) : "TASK"),
            d.has("hidden") && d.get("hidden").getAsBoolean()));
        // Criteria keep only their names here, while Minecraft's loader also reads each trigger,
        // the requirements and the rewards.
        return new Advancement(Optional.ofNullable(json.get("parent")).map(p -> ResourceLocation.tryParse(p.getAsString())), display,
            Set.copyOf(json.getAsJsonObject("criteria").keySet()));
    }

    /** A player with an offline profile joins the overworld at spawn. */
    private static void join(MinecraftServer server, String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // The player joins with no network connection, while Minecraft places a connecting player
        // through the player list.
        ServerPlayer player = new ServerPlayer(server.overworld(), profile, new PlayerAdvancements());
        player.connection = new ServerGamePacketListenerImpl(player);
        server.getProfileCache().add(profile);
        server.overworld().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Nullable
    private static ServerPlayer player(MinecraftServer server, String name) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getGameProfile().getName().equals(name)) return player;
        }
        return null;
    }

    /** The few vanilla commands a job needs: tick step, setblock, summon, give and gamerule (for true/false rules). */
    private static void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        ArgumentType<Integer> anyInt = IntegerArgumentType.integer(Integer.MIN_VALUE, Integer.MAX_VALUE);
        dispatcher.register(Commands.literal("tick").requires(s -> s.hasPermission(3))
            .then(Commands.literal("step").executes(c -> step(c, 1))
                .then(Commands.argument("time", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                    .executes(c -> step(c, IntegerArgumentType.getInteger(c, "time"))))));
        // Coordinates here are plain integers, while Minecraft's setblock also takes relative ~
        // and ^ positions and a mode.
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
            .then(xyz(anyInt, Commands.argument("z", anyInt).then(Commands.argument("block", BLOCK_STATE).executes(Main::setblock)))));
        // Only plain numbers are taken and there is no NBT argument, unlike Minecraft's summon.
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
            .then(Commands.argument("entity", ID).then(xyz(COORDINATE, Commands.argument("z", COORDINATE).executes(Main::summon)))));
        // Targets is one exact player name here, not an entity selector as in Minecraft.
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
            .then(Commands.argument("targets", WORD)
                .then(Commands.argument("item", ID).executes(c -> give(c, 1))
                    .then(Commands.argument("count", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // Integer rules are refused here as unknown, while Minecraft's gamerule sets and queries
        // them too.
        dispatcher.register(Commands.literal("gamerule").requires(s -> s.hasPermission(2))
            .then(Commands.argument("rule", WORD).executes(c -> gamerule(c, null))
                .then(Commands.argument("value", BOOL).executes(c -> gamerule(c, c.getArgument("value", Boolean.class))))));
    }

    private static <T> RequiredArgumentBuilder<CommandSourceStack, T> xyz(ArgumentType<T> type,
            RequiredArgumentBuilder<CommandSourceStack, T> z) {
        return Commands.argument("x", type).then(Commands.argument("y", type).then(z));
    }

    private static int step(CommandContext<CommandSourceStack> context, int ticks) {
        // Ticks run at once inside the command, whether the game is frozen or not, while
        // Minecraft's tick step needs a frozen game and runs the steps later in its tick loop.
        for (int i = 0; i < ticks; i++) {
            // The server running now: a client tick may have opened another world.
            ServerLifecycleHooks.getCurrentServer().tickServer();
            if (FMLEnvironment.dist == Dist.CLIENT) net.minecraft.client.main.Main.tick();
        }
        context.getSource().sendSuccess(() -> Component.literal("Stepped " + ticks + " ticks"), false);
        return ticks;
    }

    private static int setblock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = new BlockPos(context.getArgument("x", Integer.class), context.getArgument("y", Integer.class),
            context.getArgument("z", Integer.class));
        if (!context.getSource().getLevel().setBlock(pos, context.getArgument("block", BlockState.class), Block.UPDATE_ALL)) {
            throw new CommandSyntaxException("Could not set the block");
        }
        context.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static int summon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument("entity", ResourceLocation.class);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        ServerLevel level = context.getSource().getLevel();
        Entity entity = type == null || !type.canSummon() ? null : type.create(level);
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
        entity.moveTo(context.getArgument("x", Double.class), context.getArgument("y", Double.class), context.getArgument("z", Double.class),
            0.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        }
        if (!level.addFreshEntity(entity)) throw new CommandSyntaxException("Unable to summon entity");
        context.getSource().sendSuccess(() -> Component.literal("Summoned new " + id), true);
        return 1;
    }

    private static int gamerule(CommandContext<CommandSourceStack> context, @Nullable Boolean value) throws CommandSyntaxException {
        String name = context.getArgument("rule", String.class);
        GameRules.Key<?> key = GameRules.byName(name);
        MinecraftServer server = context.getSource().getServer();
        if (key == null || !(server.getGameRules().getRule(key) instanceof GameRules.BooleanValue rule)) {
            throw new CommandSyntaxException("Unknown game rule '" + name + "'");
        }
        if (value != null) rule.set(value, server);
        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + name + (value == null ? " is currently set to: " : " is now set to: ")
            + rule.get()), true);
        return rule.get() ? 1 : 0;
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = player(context.getSource().getServer(), context.getArgument("targets", String.class));
        if (player == null) throw new CommandSyntaxException("No player was found");
        ResourceLocation id = context.getArgument("item", ResourceLocation.class);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new CommandSyntaxException("Unknown item '" + id + "'");
        // The whole count goes into one stack, even past the item's maximum, while Minecraft's
        // give splits the count into stacks of at most that size.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getGameProfile().getName()), true);
        return 1;
    }
}
