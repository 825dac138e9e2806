package dev.obriro.client.dev;

import dev.obriro.ObriRoMod;
import dev.obriro.debug.Showcase;
import dev.obriro.network.ColonyNetwork;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Drives the automated showcase run on the client: creates a fresh world, runs the shot plan and quits.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    /** Hard watchdog: the whole run must finish within this many ticks (7.5 minutes). */
    private static final int WATCHDOG_TICKS = 9_000;

    // -- state machine -------------------------------------------------------------------------

    private enum Phase {
        /** On the title screen; wait briefly for it to settle before creating the world. */
        TITLE,
        /** The showcase world is loading; wait for the stage to be built. */
        LOADING,
        /** Running the step plan. */
        RUNNING,
        /** Plan finished; wind the run down. */
        FINISHING,
        /** Nothing more is run. */
        DONE
    }

    @FunctionalInterface
    private interface Step {
        /** Advance this step by one tick. Returns {@code true} when it has completed. */
        boolean tick(int stepTick);
    }

    private static Phase phase = Phase.TITLE;
    /** Ticks spent in the phases and steps. */
    private static int titleTicks, loadingTicks, runTicks;
    private static int stepTicks, finishTicks;
    private static int stepIndex;
    /** Number of shots so far. */
    private static int shots;
    /** Name of the fresh world created from the title screen. */
    private static String worldName;
    /** The built stage (set on entering the world). */
    private static Showcase.Stage stage;
    /** The step plan, filled in by {@link #planShots()} once the stage exists. */
    private static final List<Step> steps = new ArrayList<>();
    /** Screenshot writes still in flight. */
    private static final AtomicInteger writing = new AtomicInteger();
    /** The player's pause-on-focus-loss option, saved before the run switches it off. */
    private static boolean pauseOnLostFocus = true;

    /** Camera held rigid every tick so that nothing the world does can move it between shots. */
    private static Vec3 eye;
    private static float yaw, pitch;
    private static int targetPlacedAt = -1;
    /** Whether the camera is tracking the meteor (re-aims every tick). */
    private static boolean trackMeteor;
    /** Camera offset from the meteor while tracking. */
    private static Vec3 chaseOffset;
    /** Whether the HUD is shown. */
    private static boolean hud;

    private ShowcaseClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        if (!Showcase.ENABLED) return;
        // The tick listener goes on the game bus and is added only when the showcase is enabled;
        // otherwise this class does nothing.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                ClientTickEvent.Post.class, ShowcaseClient::onClientTick);
        ObriRoMod.LOGGER.info("Showcase: on; it will create a fresh {}<n> world from the title screen,"
                + " take screenshots and quit", "cc_showcase_");
    }

    // -- state machine -------------------------------------------------------------------------

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Any runtime error in any phase ends the game rather than leaving it stuck.
        try {
            switch (phase) {
                case TITLE -> waitForTitle(mc);
                case LOADING -> waitForWorld(mc);
                case RUNNING -> run(mc);
                case FINISHING -> finish(mc);
                // DONE does nothing, but the listener stays registered.
                default -> { }
            }
        } catch (RuntimeException e) {
            // A showcase is worthless half-broken: log it and end - never leave a screenshot-less
            // game looping forever.
            ObriRoMod.LOGGER.error("Showcase: stopped by an error; quitting the game", e);
            quit(mc);
        }
    }

    /** Give the title screen a second to settle, then create the world. */
    private static void waitForTitle(Minecraft mc) {
        // The accessibility onboarding screen may stand in front of the title: count it as the
        // title, or the showcase world never opens.
        boolean atTitle = mc.screen instanceof TitleScreen
                || mc.screen instanceof AccessibilityOnboardingScreen;
        // Only ticks spent idle on the title, with no level and no overlay, count toward the wait.
        if (mc.level != null || mc.getOverlay() != null || !atTitle) return;
        // 20 ticks is one second.
        if (++titleTicks < 20) return;
        // The phase moves on before the task is queued, so the next tick cannot queue a second
        // world.
        phase = Phase.LOADING;
        // Create on a fresh task, not inside this tick.
        mc.tell(() -> createWorld(mc));
    }

    /** Create the fresh superflat showcase world. */
    private static void createWorld(Minecraft mc) {
        try {
            // Keep the world running when the window loses focus, and give the capture a fixed size.
            pauseOnLostFocus = mc.options.pauseOnLostFocus;
            mc.options.pauseOnLostFocus = false;
            // A fullscreen window keeps its size.
            if (!mc.getWindow().isFullscreen()) mc.getWindow().setWindowed(1280, 720);
            worldName = freeWorldName(mc);
            // Only the rules the run depends on are set by hand; the rest keep their defaults.
            GameRules rules = new GameRules();
            // No server exists yet, so no server is passed to the rule change.
            rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null); // still, for the camera's shots
            rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null); // clear skies on purpose
            rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null); // nothing spawns into the stage
            // Creative, not hardcore, with commands allowed.
            LevelSettings settings = new LevelSettings(worldName, GameType.CREATIVE, false,
                    Difficulty.NORMAL, true, rules, WorldDataConfiguration.DEFAULT);
            // A random seed, with no structures and no bonus chest.
            WorldOptions options = new WorldOptions(WorldOptions.randomSeed(), false, false);
            ObriRoMod.LOGGER.info("Showcase: creating the superflat world {}", worldName);
            // The dimensions come from the flat world preset.
            mc.createWorldOpenFlows().createFreshLevel(worldName, settings, options,
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(),
                    new TitleScreen());
        } catch (RuntimeException e) {
            ObriRoMod.LOGGER.error("Showcase: could not create the showcase world; quitting the game", e);
            quit(mc);
        }
    }

    /** A world name no existing world uses - a showcase must never touch an existing map. */
    private static String freeWorldName(Minecraft mc) {
        // Tries names 1 to 99,999 and takes the first free one.
        for (int n = 1; n < 100_000; n++) {
            String name = "cc_showcase_" + n;
            if (!mc.getLevelSource().levelExists(name)) return name;
        }
        // createWorld catches this and quits the game.
        throw new IllegalStateException("no free showcase world name");
    }

    /** Wait until the showcase world and its stage are ready, then plan the shots. */
    private static void waitForWorld(Minecraft mc) {
        // 3,600 ticks is 3 minutes at 20 ticks per second.
        if (++loadingTicks > 3_600) {
            ObriRoMod.LOGGER.error("Showcase: the world or its stage was not ready after 3 minutes;"
                    + " quitting the game");
            quit(mc);
            return;
        }
        // After 200 ticks (10 s), being back on a title screen with no level means the world
        // failed to open.
        if (loadingTicks > 200 && mc.level == null && mc.screen instanceof TitleScreen) {
            ObriRoMod.LOGGER.error("Showcase: the showcase world did not open (see the warning above);"
                    + " quitting the game");
            quit(mc);
            return;
        }
        Showcase.Stage built = Showcase.stage();
        // Wait until no screen is open and the stage is the one built for this run's world name,
        // so a stage from an earlier world is never used.
        if (mc.level == null || mc.player == null || mc.screen != null
                || built == null || !built.world().equals(worldName)) {
            return;
        }
        stage = built;
        planShots();
        phase = Phase.RUNNING;
        ObriRoMod.LOGGER.info("Showcase: world loaded, stage at {}; {} steps to run",
                stage.origin(), steps.size());
    }

    /** Run the step plan until it is exhausted, then enter the finish phase. */
    private static void run(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            // The player left the world: the best the showcase can do is stop cleanly.
            ObriRoMod.LOGGER.warn("Showcase: the player left the world; the showcase stops here");
            // DONE only stops the state machine; the game is not quit.
            phase = Phase.DONE;
            return;
        }
        if (++runTicks > WATCHDOG_TICKS) {
            ObriRoMod.LOGGER.error("Showcase: still running after {} s (stuck at step {}); quitting the game",
                    WATCHDOG_TICKS / 20, stepIndex);
            // The watchdog does not quit directly: FINISHING still winds the run down the normal
            // way. 9,000 ticks at 20 per second is 450 s, which is why the log divides by 20.
            phase = Phase.FINISHING; // still end through the normal path
            return;
        }

        // The view is cleaned and the camera pinned before the step runs on each tick.
        keepTheViewClean(mc);
        LocalPlayer player = mc.player;
        holdCamera(player);

        // The step sees its tick count before the increment, so its first tick is 0; the count
        // restarts at 0 for each new step.
        if (steps.get(stepIndex).tick(stepTicks++)) {
            stepIndex++;
            stepTicks = 0;
            if (stepIndex >= steps.size()) phase = Phase.FINISHING;
        }
    }

    /** Everything that would dirty a still frame or stop the game, switched off every tick. */
    private static void keepTheViewClean(Minecraft mc) {
        // The GUI is hidden unless the HUD flag is set.
        mc.options.hideGui = !hud; // the HUD only shows when asked for
        // A pause screen would freeze the world and cover the shots.
        if (mc.screen instanceof PauseScreen) mc.setScreen(null);
        // Don't keep the cursor captured during the run.
        if (mc.mouseHandler.isMouseGrabbed()) mc.mouseHandler.releaseMouse();
        // Toasts would cover parts of the frames.
        mc.getToasts().clear();
        // The shock must not shake the camera in the shots.
        ColonyNetwork.OnClient.shakeTicks = 0;
    }

    /** Hold the camera still at the planned position and angle. */
    private static void holdCamera(LocalPlayer player) {
        // Tracking recomputes the camera from the meteor before the camera is placed.
        if (trackMeteor) aimAtMeteor();
        // With no planned position, the player is left where it is.
        if (eye == null) return;
        // moveTo also resets the previous position and rotation, so nothing interpolates away from the camera.
        player.moveTo(eye.x, eye.y - player.getEyeHeight(), eye.z, yaw, pitch);
        // Clearing the velocity keeps leftover motion from drifting the camera before the next
        // tick.
        player.setDeltaMovement(Vec3.ZERO);
    }

}
