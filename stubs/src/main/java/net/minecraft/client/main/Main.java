// Stand-in for Minecraft's net.minecraft.client.main.Main: the client's start, run in the server's process as in a single-player game.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The server start calls this with {@code --client}: registration, then a tick and a drawing-nothing frame after each server tick. */
public final class Main {
    /**
     * Minecraft's client Main has only main, which opens the game window and runs its own loop;
     * here the server drives registration, ticks and frames.
     */
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> BLOCK_ENTITY_RENDERERS = new HashMap<>();
    private static final List<LayeredDraw.Layer> GUI_LAYERS = new ArrayList<>();
    /**
     * The partial tick is always a full 1.0, unlike Minecraft's tracker, whose value changes from
     * frame to frame.
     */
    private static final DeltaTracker DELTA = runsNormally -> 1.0F;
    /** The server player the client plays as; its LocalPlayer copies it each tick. */
    @Nullable
    private static ServerPlayer shown;
    /** The mods register their client parts once a process, however many worlds it joins. */
    private static boolean registered;

    private Main() {
    }

    /**
     * Posts the client registration events and setup to the mods' buses (the first time in a process), then plays as the
     * server's player in the overworld; with no player to play as, the client stands on its title screen.
     */
    public static void start(MinecraftServer server, Consumer<Event> postToMods) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!registered) {
            registered = true;
            register(minecraft, postToMods);
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            minecraft.setScreen(new TitleScreen());
            return;
        }
        minecraft.setScreen(null);
        minecraft.level = new ClientLevel(server.overworld());
        shown = players.get(0);
        minecraft.player = new LocalPlayer(minecraft.level, shown.getGameProfile(), new ClientPacketListener(FeatureFlags.DEFAULT_FLAGS));
        // The server tells the client its player's entity id as it joins.
        minecraft.player.setId(shown.getId());
        // State is copied straight from the server player instead of arriving in packets as it
        // does in Minecraft.
        mirror(minecraft.player, shown);
    }

    /** The registration events, in the order the game posts them, and the reload listeners' first load. */
    private static void register(Minecraft minecraft, Consumer<Event> postToMods) {
        Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();
        // The vanilla layers the mods' renderers bake.
        LayerDefinition humanoid = LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64);
        // Only these three layers exist, the shulker's with an empty mesh, where Minecraft
        // registers every layer with its full model.
        layers.put(ModelLayers.ZOMBIE, () -> humanoid);
        layers.put(ModelLayers.SKELETON, () -> humanoid);
        layers.put(ModelLayers.SHULKER, () -> LayerDefinition.create(new MeshDefinition(), 64, 64));
        postToMods.accept(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        Map<EntityType<?>, EntityRendererProvider<?>> entityProviders = new HashMap<>();
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityProviders = new HashMap<>();
        postToMods.accept(new EntityRenderersEvent.RegisterRenderers(entityProviders, blockEntityProviders));
        Map<EntityType<?>, EntityRenderer<?>> renderers = minecraft.getEntityRenderDispatcher().renderers;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(layers);
        entityProviders.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context();
        blockEntityProviders.forEach((type, provider) -> BLOCK_ENTITY_RENDERERS.put(type, provider.create(blockContext)));
        postToMods.accept(new EntityRenderersEvent.AddLayers(renderers));
        postToMods.accept(new RegisterParticleProvidersEvent(new HashMap<>()));
        postToMods.accept(new RegisterMenuScreensEvent(new HashMap<>()));
        postToMods.accept(new RegisterColorHandlersEvent.Block(new HashMap<>()));
        postToMods.accept(new RegisterColorHandlersEvent.Item(new HashMap<>()));
        postToMods.accept(new RegisterGuiLayersEvent(new ArrayList<>(), GUI_LAYERS));
        postToMods.accept(new RegisterClientExtensionsEvent(new HashMap<>(), new HashMap<>()));
        List<PreparableReloadListener> listeners = new ArrayList<>(List.of(minecraft.getSoundManager()));
        postToMods.accept(new RegisterClientReloadListenersEvent(listeners));
        for (PreparableReloadListener listener : listeners) listener.reload(ResourceManager.CLASS_PATH);
        postToMods.accept(new FMLClientSetupEvent());
    }

    /**
     * One client tick after a server tick: the level and player catch up, the music, the attack presses, ClientTickEvent,
     * then one frame (none on the title screen).
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) minecraft.level.sync();
        if (minecraft.player != null) mirror(minecraft.player, shown);
        minecraft.getMusicManager().tick();
        // Nothing is under the crosshair here, so an attack reaches nothing past its event.
        while (minecraft.options.keyAttack.consumeClick()) {
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(minecraft.options.keyAttack));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // One frame per server tick, where Minecraft draws frames on its own loop between ticks.
        if (minecraft.level != null) render(minecraft);
    }

    /** The player leaves the level before the server stops, and its music stops. */
    public static void stop() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.getMusicManager().stopPlaying();
        minecraft.player = null;
        minecraft.level = null;
    }

    private static void mirror(LocalPlayer local, ServerPlayer from) {
        local.moveTo(from.position(), from.getYRot(), from.getXRot());
        local.setGameMode(from.isCreative() ? GameType.CREATIVE : from.isSpectator() ? GameType.SPECTATOR : GameType.SURVIVAL);
        local.tickCount = from.tickCount;
        local.getActiveEffectsMap().clear();
        local.getActiveEffectsMap().putAll(from.getActiveEffectsMap());
        Inventory inventory = local.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) inventory.setItem(slot, from.getInventory().getItem(slot));
        inventory.selected = from.getInventory().selected;
    }

    /** Every entity and block entity with a renderer, the level stage after them, then every GUI layer, into buffers that draw nothing. */
    @SuppressWarnings("unchecked")
    private static void render(Minecraft minecraft) {
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.drawn.clear();
        for (Entity entity : List.copyOf(minecraft.level.entityList())) {
            // Every entity is drawn at the origin with no culling, unlike Minecraft, which offsets
            // each from the camera and skips those out of view.
            minecraft.getEntityRenderDispatcher().render(entity, 0.0, 0.0, 0.0, entity.getYRot(), 1.0F, pose, buffers, LightTexture.FULL_BRIGHT);
        }
        List<BlockEntity> blockEntities = new ArrayList<>();
        for (LevelChunk chunk : minecraft.level.chunks()) blockEntities.addAll(chunk.getBlockEntities().values());
        for (BlockEntity entity : blockEntities) {
            BlockEntityRenderer<BlockEntity> renderer = (BlockEntityRenderer<BlockEntity>) BLOCK_ENTITY_RENDERERS.get(entity.getType());
            if (renderer != null) renderer.render(entity, 1.0F, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
        Camera camera = new Camera(minecraft.player == null ? Vec3.ZERO : minecraft.player.getEyePosition(), FogType.NONE);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, pose, camera, DELTA));
        GuiGraphics graphics = new GuiGraphics();
        for (LayeredDraw.Layer layer : GUI_LAYERS) layer.render(graphics, DELTA);
        buffers.endBatch();
    }
}
