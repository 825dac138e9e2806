// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what the mod calls.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The client: the level and player it shows, its screen and its parts. Nothing here draws. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Gui gui = new Gui();
    public final File gameDirectory = new File(".");
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ToastComponent toasts = new ToastComponent();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final WorldOpenFlows worldOpenFlows = new WorldOpenFlows();

    public net.minecraft.world.level.storage.LevelStorageSource getLevelSource() {
        // A new source on each call, where Minecraft keeps one.
        return new net.minecraft.world.level.storage.LevelStorageSource(java.nio.file.Path.of("saves"));
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Paused while a pausing screen is open. */
    public boolean isPaused() {
        // Minecraft pauses this way only in single-player on a world not opened to LAN; here any
        // pausing screen pauses.
        return screen != null && screen.isPauseScreen();
    }

    public void setScreen(Screen screen) {
        // The old screen is not told it was removed, and null stays null; Minecraft calls
        // removed() on the old screen and shows the title screen for null when no level is loaded.
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs the task now: the stand-in client has one thread. */
    public void tell(Runnable task) {
        // Minecraft queues the task for its loop even when called on its own thread.
        task.run();
    }

    /** The start owns the process, so quitting is left to it. */
    public void stop() {
    }

    /** No loading overlay is ever shown. */
    public Overlay getOverlay() {
        return null;
    }

    /** The single-player server running in this process, while the client plays in it. */
    public IntegratedServer getSingleplayerServer() {
        return level != null && ServerLifecycleHooks.getCurrentServer() instanceof IntegratedServer server ? server : null;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        // One shared instance; Minecraft makes a new one on each call.
        return worldOpenFlows;
    }
}
