/*
 * Runs an unattended screenshot tour on the client when Showcase.ENABLED is set. From the title
 * screen it creates a new creative superflat world, waits for the server side to report the stage
 * built for that world, plays a queued list of steps, waits for the image writes and stops the
 * game. A client tick listener drives a five-phase state machine, and in the RUNNING phase exactly
 * one Step is ticked per client tick until it returns true. The plan methods only append steps:
 * camera steps set the static eye, yaw and pitch that holdCamera forces onto the player each tick,
 * server steps hand work to the integrated server thread, wait steps hold the plan, and shot steps
 * grab the frame. A system property can replace the full tour with one named scene.
 */
package dev.obriro.client.dev;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.CoreBlock;
import dev.obriro.client.InfectedCarcassRenderer;
import dev.obriro.client.MadnessClient;
import dev.obriro.client.MessageCapsuleScreen;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyFossilCore;
import dev.obriro.colony.ColonyGuardianGrowth;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.colony.Stun;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreBoltEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.entity.FlowerHeadEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.entity.OfferingTendrilEntity;
import dev.obriro.item.CoreDetectorItem;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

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

    /**
     * One unit of the plan. run calls it once per client tick, passing how many times this step
     * has already been called (0 on the first call), and moves to the next step as soon as it
     * returns true. Because only one step is ticked per client tick, even a step that finishes on
     * its first call takes up a whole tick, so a camera step followed by a shot always costs at
     * least one extra tick.
     */
    @FunctionalInterface
    private interface Step {
        /** Advance this step by one tick. Returns {@code true} when it has completed. */
        boolean tick(int stepTick);
    }

    /**
     * Starts at TITLE and only moves forward; nothing sets it back to TITLE, so one game session
     * runs the tour at most once, and DONE turns every later tick into a no-op.
     */
    private static Phase phase = Phase.TITLE;
    /** Ticks spent in the phases and steps. */
    private static int titleTicks, loadingTicks, runTicks;
    /**
     * stepTicks is the count handed to the current step and is reset to 0 whenever a step
     * completes; finishTicks counts the FINISHING ticks spent waiting for screenshot writes.
     */
    private static int stepTicks, finishTicks;
    /**
     * Index into steps of the step now being ticked. It only grows, and when it reaches
     * steps.size() the run moves to FINISHING.
     */
    private static int stepIndex;
    /** Number of shots so far. */
    private static int shots;
    /** Name of the fresh world created from the title screen. */
    private static String worldName;
    /**
     * Set once in waitForWorld before planShots runs. The plan's queued closures and the readiness
     * checks such as tendrilSiteShown and eggsShown read this static field when they run, so none
     * of them may be called before the LOADING phase has ended.
     */
    private static Showcase.Stage stage;

    /**
     * The whole plan, built once by planShots and only read afterwards. Each entry is a closure;
     * positions computed while planning are captured in it, while entity lookups and server
     * actions happen only when the step is ticked.
     */
    private static final List<Step> steps = new ArrayList<>();
    /** Screenshot writes still in flight. */
    private static final AtomicInteger writing = new AtomicInteger();
    /** The player's pause-on-focus-loss option, saved before the run switches it off. */
    private static boolean pauseOnLostFocus = true;
    /**
     * Where holdCamera puts the player's eyes every tick; null leaves the player alone. Written by
     * camera steps, by the follow steps for walkers, worms and Guardians, and by aimAtMeteor
     * during the chase.
     */
    private static Vec3 eye;
    /**
     * Angles in degrees written by look() and applied together with eye; they keep their value
     * until the next look call, so a camera step only needs to run once for the view to hold.
     */
    private static float yaw, pitch;
    /** runTicks when the showcase placed the zombie target, or -1 before that. */
    private static int targetPlacedAt = -1;
    /** Whether the camera is tracking the meteor (re-aims every tick). */
    private static boolean trackMeteor;
    /** The offset from the meteor the following camera keeps, or null. */
    private static Vec3 chaseOffset;
    /**
     * Whether the HUD is drawn. keepTheViewClean sets hideGui to its opposite every tick, so a
     * step that flips it takes effect on the next tick and stays until another step flips it back.
     */
    private static boolean hud;

    /**
     * Only static members; the class is never instantiated.
     */
    private ShowcaseClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Returning early leaves the class completely inactive: no tick listener is ever added, so
        // none of the phases below can run.
        if (!Showcase.ENABLED) return;
        // The tick handler is attached to the game event bus by hand instead of by annotation so
        // it exists only when the showcase is on. Post runs it after the client's own tick work,
        // so the player position set by holdCamera is not overwritten later in the same tick by
        // the client's tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                ClientTickEvent.Post.class, ShowcaseClient::onClientTick);
        ObriRoMod.LOGGER.info("Showcase: on; it will create a fresh {}<n> world from the title screen,"
                + " take screenshots and quit", "cc_showcase_");
    }

    // -- state machine -------------------------------------------------------------------------

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // One handler per phase, called once per client tick. DONE falls to the empty default,
            // so after quit nothing more happens while the game shuts down.
            switch (phase) {
                case TITLE -> waitForTitle(mc);
                case LOADING -> waitForWorld(mc);
                case RUNNING -> run(mc);
                case FINISHING -> finish(mc);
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
        // Holds while a world is already open, a loading overlay is up or any other screen is
        // showing; titleTicks only grows on ticks that pass all three checks, so a splash overlay
        // does not eat into the settle time.
        if (mc.level != null || mc.getOverlay() != null || !atTitle) return;
        // Pre-increment: ticks 1 to 19 return, and the 20th qualifying tick, about one second at
        // 20 ticks a second, goes on.
        if (++titleTicks < 20) return;
        // The phase changes before the world creation is queued, so the next tick is handled by
        // waitForWorld and cannot queue a second createWorld while the first task is still
        // pending.
        phase = Phase.LOADING;
        // Create on a fresh task, not inside this tick.
        mc.tell(() -> createWorld(mc));
    }

    /** Create the fresh superflat showcase world. */
    private static void createWorld(Minecraft mc) {
        // Runs later as a queued client task, outside onClientTick, so its errors would not reach
        // that method's handler; this catch quits the game instead.
        try {
            // Keep the world running when the window loses focus, and give the capture a fixed size.
            pauseOnLostFocus = mc.options.pauseOnLostFocus;
            mc.options.pauseOnLostFocus = false;
            // A fullscreen window keeps its size; a windowed one is set to 1280 by 720 so every
            // screenshot has the same dimensions.
            if (!mc.getWindow().isFullscreen()) mc.getWindow().setWindowed(1280, 720);
            // Picked before creation so waitForWorld can match the stage's world name against it
            // and ignore any stage from another world.
            worldName = freeWorldName(mc);
            // Only the rules the run depends on are set by hand; the rest keep their defaults.
            GameRules rules = new GameRules();
            // The second argument is the server to notify of the change; it is null because the
            // rules are built before any server exists.
            rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null); // still, for the camera's shots
            rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null); // clear skies on purpose
            rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null); // nothing spawns into the stage
            // In order: world name, creative mode, not hardcore, normal difficulty, commands
            // allowed, the rules above, the default data configuration. Commands must be allowed
            // because planAdvancementShots runs advancement commands through the server.
            LevelSettings settings = new LevelSettings(worldName, GameType.CREATIVE, false,
                    Difficulty.NORMAL, true, rules, WorldDataConfiguration.DEFAULT);
            // A random seed each run, with structure generation and the bonus chest both off.
            WorldOptions options = new WorldOptions(WorldOptions.randomSeed(), false, false);
            ObriRoMod.LOGGER.info("Showcase: creating the superflat world {}", worldName);
            // The dimensions come from the flat world preset.
            mc.createWorldOpenFlows().createFreshLevel(worldName, settings, options,
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(),
                    new TitleScreen());
        } catch (RuntimeException e) {
            // Any failure while creating the world stops the game at once; the phase is already
            // LOADING, but quit sets it to DONE.
            ObriRoMod.LOGGER.error("Showcase: could not create the showcase world; quitting the game", e);
            quit(mc);
        }
    }

    /** A world name no existing world uses - a showcase must never touch an existing map. */
    private static String freeWorldName(Minecraft mc) {
        // Tries cc_showcase_1, cc_showcase_2 and so on and returns the first name with no existing
        // save; with _1 to _3 taken it returns cc_showcase_4.
        for (int n = 1; n < 100_000; n++) {
            String name = "cc_showcase_" + n;
            if (!mc.getLevelSource().levelExists(name)) return name;
        }
        // Reached only when all 99,999 candidate names already exist.
        throw new IllegalStateException("no free showcase world name");
    }

    /** Wait until the showcase world and its stage are ready, then plan the shots. */
    private static void waitForWorld(Minecraft mc) {
        // 3,600 ticks is three minutes at 20 ticks a second. The counter starts when TITLE hands
        // over, so it covers world creation, loading and stage building together.
        if (++loadingTicks > 3_600) {
            ObriRoMod.LOGGER.error("Showcase: the world or its stage was not ready after 3 minutes;"
                    + " quitting the game");
            quit(mc);
            return;
        }
        // After 200 ticks (ten seconds), a title screen with no level means creation went back to
        // the TitleScreen handed to createFreshLevel, so further waiting cannot succeed.
        if (loadingTicks > 200 && mc.level == null && mc.screen instanceof TitleScreen) {
            ObriRoMod.LOGGER.error("Showcase: the showcase world did not open (see the warning above);"
                    + " quitting the game");
            quit(mc);
            return;
        }
        // The stage reported on the client side is polled each tick; it is only accepted once a
        // level and player exist, no screen is open and the stage's world name equals the one
        // created here.
        Showcase.Stage built = Showcase.stage();
        if (mc.level == null || mc.player == null || mc.screen != null
                || built == null || !built.world().equals(worldName)) {
            return;
        }
        // Stored before planShots, because the plan reads it directly and its closures read the
        // static field later.
        stage = built;
        // The entire step list is built here, once, before the first RUNNING tick.
        planShots();
        phase = Phase.RUNNING;
        // The step count logged is the size of the full plan, which tells how long the run will
        // take in the best case: at least one tick per step.
        ObriRoMod.LOGGER.info("Showcase: world loaded, stage at {}; {} steps to run",
                stage.origin(), steps.size());
    }

    /** Run the step plan until it is exhausted, then enter the finish phase. */
    private static void run(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            // The player left the world: the best the showcase can do is stop cleanly.
            ObriRoMod.LOGGER.warn("Showcase: the player left the world; the showcase stops here");
            // Goes straight to DONE rather than through quit, so mc.stop is not called from this
            // branch and the loop simply stops running steps.
            phase = Phase.DONE;
            return;
        }
        // WATCHDOG_TICKS counts RUNNING ticks only: 9,000 ticks at 20 a second is 450 seconds. The
        // log message gives the index of the step that was running.
        if (++runTicks > WATCHDOG_TICKS) {
            ObriRoMod.LOGGER.error("Showcase: still running after {} s (stuck at step {}); quitting the game",
                    WATCHDOG_TICKS / 20, stepIndex);
            phase = Phase.FINISHING; // still end through the normal path
            return;
        }

        // The view cleanup and the camera hold run before the step on every tick, so whatever the
        // step does, including a screenshot grab, happens with the HUD state, screens and player
        // position already set for this tick.
        keepTheViewClean(mc);
        // Safe to read without a check here because the branch above has already returned whenever
        // the player is null.
        LocalPlayer player = mc.player;
        holdCamera(player);

        // stepTicks is passed and then incremented, so a step sees 0, 1, 2 and so on across its
        // ticks. Only when it returns true does the index move and the count reset to 0.
        if (steps.get(stepIndex).tick(stepTicks++)) {
            stepIndex++;
            stepTicks = 0;
            // Reaching the end of the list does not stop the game at once; FINISHING first waits
            // for screenshot files still being written.
            if (stepIndex >= steps.size()) phase = Phase.FINISHING;
        }
    }

    /** Everything that would dirty a still frame or stop the game, switched off every tick. */
    private static void keepTheViewClean(Minecraft mc) {
        // hud is flipped by steps for the shots that need the HUD; everywhere else this forces the
        // GUI off again each tick, even if something else turned it on.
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
        // Tracking re-aims before the hold so this tick's player placement already uses the new
        // angles; with a chase offset set, aimAtMeteor also moves eye along with the rock.
        if (trackMeteor) aimAtMeteor();
        // Nothing to hold before the first camera step runs or after quit clears eye.
        if (eye == null) return;
        // moveTo also resets the previous position and rotation, so nothing interpolates away from the camera.
        player.moveTo(eye.x, eye.y - player.getEyeHeight(), eye.z, yaw, pitch);
        // Velocity is zeroed each tick so motion from the previous tick does not move the player
        // away from the held spot before the next hold.
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Builds the ordered step list from the stage. Positions are computed here once; the queued
     * closures do the work later. The core_colony.showcase.only property chooses one scene plan
     * and returns early; with no match, the full tour runs: daylight scenes, the same scenes at
     * midnight, the meteor, and then the remaining scene groups in the order they are called at
     * the end.
     */
    private static void planShots() {
        // Clearing and rewinding keep the list and stepIndex consistent if the plan is ever built
        // again.
        steps.clear();
        stepIndex = 0;
        stepTicks = 0;
        Showcase.Stage s = stage;
        // Points of the posed row: worker, brute and barge stand along x, with the turret 8.5 east
        // and one block up; the camera offsets below are added to them.
        Vec3 worker = s.at(-5, 0, 0.5);
        Vec3 brute = s.at(-0.5, 0, 0.5);
        Vec3 barge = s.at(4, 0, 0.5);
        Vec3 turret = s.at(8.5, 1, 0.5);
        // frontEye and backEye stand 16 blocks apart along z (-7.5 and 8.5) on either side of the
        // row, both aimed at rowCentre, so the front and back shots frame the same units from
        // opposite sides.
        Vec3 frontEye = s.at(1.5, 2.4, -7.5);
        Vec3 backEye = s.at(1.5, 2.4, 8.5);
        Vec3 rowCentre = s.at(1.5, 1.0, 0.5);
        // The x of the walking lanes, used for the walkers' cameras further down.
        double lanes = -17;
        // The turret close-up eye sits 1.7 west, 1.1 up and 2.3 north of the turret, looking at a
        // point a quarter block above it; every turret close-up reuses it, so the day and night
        // frames line up.
        Vec3 turretEye = turret.add(-1.7, 1.1, -2.3);
        Vec3 turretLook = turret.add(0.0, 0.25, 0.0);
        // A single scene can be run on its own through the core_colony.showcase.only property.
        if ("claws".equals(System.getProperty("core_colony.showcase.only"))) {
            // Noon is requested from the server; the front camera and settle() then wait until the
            // posed actors are known and drawn before the first close-up.
            server(server -> Showcase.setDayTime(server, 6000));
            camera(frontEye, rowCentre);
            // settle() waits at least 60 ticks and until every section is drawn and all six stage
            // actors are known for 20 ticks in a row, giving up after 600.
            steps.add(settle());
            camera(worker.add(0.9, 0.95, -1.7), worker.add(0.0, 0.45, 0.0));
            shot("claws_worker_front_day", "The Gardener's hands from the front right: three "
                    + "thorn claws out of each, no tool");
            camera(worker.add(-1.9, 0.7, -0.4), worker.add(0.0, 0.45, 0.0));
            shot("claws_worker_side_day", "The Gardener's right hand from the side: the claws bowing down and forward");
            camera(brute.add(-1.1, 1.5, -2.1), brute.add(0.0, 0.95, 0.0));
            shot("claws_brute_front_day", "The Brute Guard's hands from the front left: three "
                    + "thorn claws out of each, no sword");
            camera(brute.add(2.0, 1.2, -0.5), brute.add(0.0, 0.95, 0.0));
            shot("claws_brute_side_day", "The Brute Guard's left hand from the side");
            return;
        }
        // Each of the scene names below selects its own plan method and returns, so only that
        // scene is shot.
        if ("grove".equals(System.getProperty("core_colony.showcase.only"))) {
            planGroveShots(s);
            return;
        }
        if ("glow".equals(System.getProperty("core_colony.showcase.only"))) {
            planGlowShots(s);
            return;
        }
        if ("bulb".equals(System.getProperty("core_colony.showcase.only"))) {
            planBulbShots(s);
            return;
        }
        if ("stages".equals(System.getProperty("core_colony.showcase.only"))) {
            planStageShots(s);
            return;
        }
        // The note scene sets noon and waits 60 ticks at the front camera so the world behind the
        // book is drawn before the note opens.
        if ("note".equals(System.getProperty("core_colony.showcase.only"))) {
            server(server -> Showcase.setDayTime(server, 6000));
            camera(frontEye, rowCentre);
            waitTicks(60);
            planNoteShots();
            return;
        }
        if ("vines".equals(System.getProperty("core_colony.showcase.only"))) {
            planVineShots(s);
            return;
        }
        if ("vinehang".equals(System.getProperty("core_colony.showcase.only"))) {
            // true makes the hang plan place the vines itself, since no other scene has placed
            // them in this run.
            planVineHangShots(s, true);
            return;
        }
        if ("vinestruggle".equals(System.getProperty("core_colony.showcase.only"))) {
            planVineStruggleShots(s);
            return;
        }
        // Runs the captured-mob group, which ends with the drag lane, after a 40-tick wait at
        // noon; no camera is set first, since the group sets its own.
        if ("drag".equals(System.getProperty("core_colony.showcase.only"))) {
            server(server -> Showcase.setDayTime(server, 6000));
            waitTicks(40);
            capturedShots(s);
            return;
        }
        if ("trees".equals(System.getProperty("core_colony.showcase.only"))) {
            planTreeShots(s);
            return;
        }
        if ("capsule".equals(System.getProperty("core_colony.showcase.only"))) {
            planCapsuleShots(s);
            return;
        }
        if ("veins".equals(System.getProperty("core_colony.showcase.only"))) {
            planVeinShots(s);
            return;
        }
        if ("root".equals(System.getProperty("core_colony.showcase.only"))) {
            planRootShots(s);
            return;
        }
        if ("rain".equals(System.getProperty("core_colony.showcase.only"))) {
            planRainShots(s);
            return;
        }
        if ("stalk".equals(System.getProperty("core_colony.showcase.only"))) {
            planStalkShots(s);
            return;
        }
        if ("flower".equals(System.getProperty("core_colony.showcase.only"))) {
            planFlowerShots(s);
            return;
        }
        if ("wave".equals(System.getProperty("core_colony.showcase.only"))) {
            planWaveShots(s);
            return;
        }
        if ("readout".equals(System.getProperty("core_colony.showcase.only"))) {
            planReadoutShots(s);
            return;
        }
        if ("madness".equals(System.getProperty("core_colony.showcase.only"))) {
            planMadnessShots(s);
            return;
        }
        if ("jade".equals(System.getProperty("core_colony.showcase.only"))) {
            planJadeShots(s);
            return;
        }
        if ("namedtree".equals(System.getProperty("core_colony.showcase.only"))) {
            planNamedTreeShots(s);
            return;
        }
        if ("web".equals(System.getProperty("core_colony.showcase.only"))) {
            planWebShots(s);
            return;
        }
        if ("webitems".equals(System.getProperty("core_colony.showcase.only"))) {
            planWebItemShots(s);
            return;
        }
        if ("pit".equals(System.getProperty("core_colony.showcase.only"))) {
            planPitShots(s);
            return;
        }
        if ("collision".equals(System.getProperty("core_colony.showcase.only"))) {
            planCollisionShots(s);
            return;
        }
        if ("guardianspecies".equals(System.getProperty("core_colony.showcase.only"))) {
            planSpeciesShots(s);
            return;
        }
        if ("guardiangrowth".equals(System.getProperty("core_colony.showcase.only"))) {
            planGuardianGrowthShots(s);
            return;
        }
        if ("advancements".equals(System.getProperty("core_colony.showcase.only"))) {
            planAdvancementShots(s);
            return;
        }
        if ("nomad".equals(System.getProperty("core_colony.showcase.only"))) {
            planNomadShots(s);
            return;
        }
        if ("guardians".equals(System.getProperty("core_colony.showcase.only"))) {
            planGuardianShots(s);
            return;
        }
        if ("gasmask".equals(System.getProperty("core_colony.showcase.only"))) {
            planGasMaskShots(s);
            return;
        }
        if ("upright".equals(System.getProperty("core_colony.showcase.only"))) {
            planUprightShots(s);
            return;
        }
        // Four scene plans back to back, each setting its own time of day and waiting for its own
        // scene.
        if ("189".equals(System.getProperty("core_colony.showcase.only"))) {
            planVineShots(s);
            planGuardianShots(s);
            planGasMaskShots(s);
            planTreeShots(s);
            return;
        }
        // From here on the full tour: one settle at the front camera, then each shot() costs an
        // 11-tick wait plus the grab tick, and each camera() one more tick before it.
        camera(frontEye, rowCentre);
        steps.add(settle());
        // The first frame of the run; with settle finished the actors are known and all sections
        // drawn.
        shot("front_day",
                "Front in daylight: Worker (empty hands: its claws since R1, no torch since R4), "
                        + "Brute and Barge (bow) facing the camera, and the Turret stowed on top of the Core");
        camera(s.at(-6.5, 3.4, -6.5), s.at(1.5, 0.9, 0.5));
        shot("front_three_quarter_day", "Front three-quarter view from the north-west (the units' left), daylight");
        // The posed units are turned to show each side.
        camera(frontEye, rowCentre);
        // Each turn is followed by a 40-tick wait so the new facing reaches the client before the
        // grab; the angle is passed to Showcase.turnPosed as given.
        server(server -> Showcase.turnPosed(server, 90.0F));
        waitTicks(40);
        shot("side_right_day", "Right sides: the posed units turned to face west (camera's right), daylight");
        server(server -> Showcase.turnPosed(server, -90.0F));
        waitTicks(40);
        shot("side_left_day", "Left sides: the posed units turned to face east (camera's left), daylight");
        // After the third turn the camera moves to backEye on the south side for the back shot.
        server(server -> Showcase.turnPosed(server, 180.0F));
        waitTicks(40);
        camera(backEye, rowCentre);
        shot("back_day",
                "Back in daylight: the Worker's tool box, the Brute's backpack (burl) and branch stubs, "
                        + "the Barge's seed sac (the Turret seen from the south)");
        camera(s.at(-6.0, 3.2, 7.5), s.at(1.5, 0.9, 0.5));
        shot("back_three_quarter_day", "Back three-quarter view from the south-west (the units' left), daylight");
        camera(worker.add(0.6, 1.3, -2.3), worker.add(0.0, 0.6, 0.0));
        shot("worker_front_close",
                "Worker close-up, front right: strider body, robotic arms, both hands empty (its claws)");
        camera(worker.add(-1.3, 1.45, 2.1), worker.add(0.0, 0.65, 0.0));
        shot("worker_back_close", "Worker close-up, back left: the 3D tool box on its back");
        // Hit boxes on for the next shot only.
        steps.add(tickIndex -> {
            // A renderer-wide switch; it stays on until the matching step two steps later turns it
            // off, and quit also turns it off.
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(true);
            return true;
        });
        camera(worker.add(1.6, 1.25, -2.4), worker.add(0.0, 0.62, 0.0));
        // The shot between the two switch steps is the only one drawn with hit boxes.
        shot("worker_hitbox_close", "Worker close-up with hit boxes shown: its 0.75 x 1.225 box round the body "
                + "(arms outside it), eyes at 0.92");
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(false);
            return true;
        });
        camera(brute.add(-1.5, 2.1, -2.7), brute.add(0.0, 1.15, 0.0));
        shot("brute_front_close", "Brute close-up, front left");
        camera(brute.add(1.5, 2.2, 2.7), brute.add(0.0, 1.25, 0.0));
        shot("brute_back_close", "Brute close-up, back right: the backpack and its power cell");
        camera(barge.add(-1.5, 2.1, -2.7), barge.add(0.0, 1.15, 0.0));
        shot("barge_front_close", "Barge close-up, front left, bow in hand");
        camera(barge.add(-1.4, 2.2, 2.6), barge.add(0.0, 1.3, 0.0));
        shot("barge_back_close", "Barge close-up, back left: since 1.8.8 the seed sac on its hunched back, wrapped in roots");
        camera(worker.add(-1.7, 1.55, -1.9), worker.add(0.0, 0.75, 0.0));
        shot("plant_worker_three_quarter_close", "Worker three-quarter close, front left (E19 plan B7): the "
                + "hand-placed thorn crown on its top edges (one broken, a gap), the side thorns, dead "
                + "strands hanging off its bottom edges, the vines wound round its arms, a leaf limp at "
                + "each shoulder, root toes");
        camera(worker.add(2.4, 1.05, -0.2), worker.add(0.0, 0.7, 0.0));
        shot("plant_worker_side_close", "Worker from its right side: the bracket fungus (two shelves), "
                + "the strands, the crown from the side, the tool box behind");
        camera(brute.add(-0.9, 2.75, -1.5), brute.add(0.0, 2.1, 0.0));
        shot("plant_brute_crown_close", "Brute's head close from the front left and above: the IRREGULAR "
                + "thorn crown (8 thorns placed by hand: uneven spacing, lengths, leans and thicknesses, "
                + "a gap, one broken short with its point lying on the head)");
        camera(brute.add(2.6, 1.5, 0.3), brute.add(0.0, 1.2, 0.0));
        shot("plant_brute_side_close", "Brute from its right side: the broken branch stubs out of its back "
                + "with thorns, a bruised leaf and a moss strand, the strangling vines round its waist and "
                + "chest, the shelf fungus on its right shoulder, its arms hanging with vines and strands, "
                + "root toes");
        camera(barge.add(2.7, 1.5, 0.4), barge.add(0.0, 1.15, 0.1));
        shot("plant_barge_side_close", "Barge from its right side: hunched under the bloated veined seed "
                + "sac, wrapped in strangling roots that grip its shoulders, root strands under it, root "
                + "fingers, arm vines, toes");
        camera(barge.add(-1.8, 2.0, -2.0), barge.add(0.0, 1.2, 0.0));
        shot("plant_barge_three_quarter_close", "Barge three-quarter close, front left: the head thorns "
                + "(one broken), the sac over its shoulders, the bow in hand");
        camera(turretEye, turretLook);
        shot("turret_stowed_close", "Turret close-up, stowed: since 1.8.8 (E19 plan B9) a rotting "
                + "spore-blossom bud shut on its leaf rosette on top of the Core");
        // A zombie target brings the turret up.
        server(Showcase::spawnTarget);
        // Stamps runTicks on the client one tick after the spawn request was queued; server() does
        // not wait for the server to act, so this marks roughly when the zombie was asked for.
        steps.add(tickIndex -> {
            targetPlacedAt = runTicks;
            return true;
        });
        // An extension between 0.4 and 0.9 catches the turret mid-rise. If the turret passes that
        // range between checks, or is not loaded, the wait gives up after 200 ticks and shoots
        // anyway.
        waitFor("the turret to start rising", () -> {
            float rise = turretRise();
            return rise >= 0.4F && rise <= 0.9F;
        }, 200);
        // shotNow instead of shot, so the frame is grabbed on the tick right after the rise is
        // seen rather than 11 ticks later when the turret may be fully up.
        shotNow("turret_rising_close",
                "Turret close-up, rising (a zombie came within reach): the flower opening, its petals parting");
        // turretRise returns 0 while the turret is not loaded, so this wait cannot end early
        // without it.
        waitFor("the turret to be fully up", () -> turretRise() >= 1.0F, 100);
        waitTicks(20);
        shot("turret_aiming_close", "Turret close-up, fully up: the flower open, the petals drooping "
                + "over the Core's edges, the short pistil risen and leaning toward the zombie");
        camera(s.at(8.0, 4.0, -11.0), s.at(9.0, 0.8, -1.5));
        shot("turret_and_barge_aiming_wide",
                "Wide: the risen Turret aiming at the zombie 8 blocks away, the Barge drawing its bow on it, the Brute's arms raised");
        Vec3 bargeAimEye = barge.add(2.6, 1.9, -2.2);
        camera(bargeAimEye, barge.add(0.0, 1.4, 0.0));
        shot("barge_aiming_close", "Barge close-up, aiming its drawn bow at the zombie");
        // At least 120 ticks (six seconds) after the stamp, counted from runTicks, however long
        // the shots in between took; the targetPlacedAt check keeps the -1 initial value from
        // counting.
        waitFor("6 s after the zombie appeared",
                () -> targetPlacedAt >= 0 && runTicks - targetPlacedAt >= 120, 200);
        server(Showcase::removeTarget);
        camera(turretEye, turretLook);
        // Both the STOWED state and an extension at or below zero are needed, so a turret still
        // closing does not count; up to 400 ticks.
        waitFor("the turret to stow again", () -> {
            CoreTurretEntity entity = turret();
            return entity != null
                    && entity.turretState() == CoreTurretEntity.TurretState.STOWED
                    && entity.extension() <= 0.0F;
        }, 400);
        // A short settle after the turret is fully down before the grab.
        waitTicks(10);
        shot("turret_stowed_again_close", "Turret close-up, stowed again after the zombie was gone "
                + "for 5 s: the bud shut");
        // Walking: each shot waits until the walkers it shows are on the move.
        camera(s.at(lanes + 7, 2.2, 0.5), s.at(lanes, 0.9, 0.5));
        // The 10-tick wait lets the camera move reach the renderer before the walkers are checked.
        waitTicks(10);
        // walking() needs more than 0.05 blocks of horizontal movement since the previous tick for
        // both ids; the check is repeated after each camera move because the walkers may stop
        // between shots.
        waitFor("both walkers to be walking",
                () -> walking(s.walkingWorker()) && walking(s.walkingBrute()), 200);
        shotNow("walking_side", "Walking (AI on), side view: the second Worker (near) and Brute (far)");
        // Eye on the lane's x, 10.5 blocks north of the row point, looking south along the lanes.
        camera(s.at(lanes, 2.4, -10), s.at(lanes, 0.8, 0.5));
        waitTicks(10);
        waitFor("both walkers to be walking",
                () -> walking(s.walkingWorker()) && walking(s.walkingBrute()), 200);
        shotNow("walking_ends", "Walking (AI on), seen along their lanes from the north end");
        camera(s.at(-12.7, 1.4, 0.5), s.at(-15.5, 0.6, 0.5));
        waitTicks(10);
        // passing() adds that the walker is within one block of the stage origin's centre line on
        // z, which is where these cameras aim; up to 300 ticks.
        waitFor("the walking Worker to pass the camera", () -> passing(s.walkingWorker()), 300);
        shotNow("worker_walking_close", "Worker walking, close-up from the side: the strider stride and arm swing");
        camera(s.at(-21.8, 2.1, 0.5), s.at(-18.5, 1.1, 0.5));
        waitTicks(10);
        waitFor("the walking Brute to pass the camera", () -> passing(s.walkingBrute()), 300);
        shotNow("brute_walking_close", "Brute walking, close-up from the side: its stride with the backpack on");
        // The growths: two rows of growths at their stages, one more set to burst.
        double gx = 24.5;
        // Growth layout: the front row starts at x 24.5 in 2.5-block steps and the back row is 3
        // blocks south. extraX is 24.5 + 10 = 34.5 and burstX is 24.5 + 15 = 39.5, so the centre
        // sits at x 32.0 and the wide eye 6.8 north of the front row, at z 3.7.
        double gz = 10.5;
        double step = 2.5;
        double gap = 3.0;
        double extraX = gx + 4 * step;
        double burstX = gx + 6 * step;
        Vec3 growthsCentre = s.at((gx + burstX) / 2.0, 0.2, gz + gap / 2.0);
        Vec3 growthsEye = s.at((gx + burstX) / 2.0, 3.6, gz - 6.8);
        // floor(34.5) + 0.5 = 34.5: the block centre of the extra growth, placed in the back row
        // where the obsidian block is.
        Vec3 crown = s.at(Math.floor(extraX) + 0.5, 1.0, gz + gap);
        server(Showcase::plantGrowths);
        // Waits until every held growth id and the bursting growth are known on the client;
        // Showcase.growthStage() is read afresh on each check, and a null stage keeps the wait
        // going.
        waitFor("the growths to reach the client", () -> Showcase.growthStage() != null
                && Showcase.growthStage().held().stream().allMatch(ShowcaseClient::known)
                && known(Showcase.growthStage().bursting()), 100);
        camera(growthsEye, growthsCentre);
        waitTicks(20);
        shot("growths_wide_day", "The growths in daylight, seen from the north: front row (right to "
                + "left) a Worker's just appeared, half grown, about to burst, then a Barge's half "
                + "grown; back row the same three stages of a Brute's, then a turret's about to burst "
                + "on a block of obsidian (as on the dome's crown); far left, between the rows, the "
                + "Brute's that bursts next");
        camera(s.at(gx + step, 1.6, gz - 3.2), s.at(gx + step, 0.35, gz));
        shot("growths_worker_stages_close", "Worker's growth close-up at three stages, right to left "
                + "(1.8.8, E19: the viney growth): 1 s (the knot just risen out of the ground, a tight "
                + "bud), 30 s (the knot thicker, the bud fat and bruise-dark), 58 s (the diseased bloom "
                + "opening, the unit's two dim sparks between the vines)");
        camera(s.at(gx + step - 0.6, 2.0, gz + gap + 3.9), s.at(gx + step - 0.6, 0.85, gz + gap));
        shot("growths_brute_stages_close", "Brute's growth close-up from the south at three stages, "
                + "left to right: 1 s, 30 s, 58 s; since Oct 9 the tall growth, about two blocks at "
                + "full size, sized to the Brute inside (the Worker's row behind)");
        // Full-size growths sit at x 24.5 + 5 = 29.5; the eye stands 4.4 east of them, midway
        // between the rows.
        double fullX = gx + 2 * step;
        camera(s.at(fullX + 4.4, 1.7, gz + gap / 2.0), s.at(fullX, 0.85, gz + gap / 2.0));
        shot("growths_two_sizes_close", "The two growths side by side at full size (58 s), from "
                + "the east: right a Worker's, the small one (a little smaller since Oct 9), left a "
                + "Brute's, the tall one (about two blocks); their 30 s stages behind them");
        camera(s.at(extraX - 1.6, 2.2, gz - 2.4), s.at(extraX, 0.6, gz + gap / 2.0));
        shot("growths_barge_turret_close", "A Barge's growth 30 s in (front) and a turret's 58 s "
                + "in on a block of obsidian (back), as on the dome's one-block crown");
        camera(crown.add(1.3, 0.45, -2.0), crown.add(0.0, 0.10, 0.0));
        shot("growth_turret_crown_close", "The turret's growth at full size on its block of obsidian "
                + "(the dome's crown is one block, the next ring a block lower): its roots bend down "
                + "over the block's edges instead of sticking out into the air (1.8.8: the viney knot, "
                + "its bloom open)");
        // The bursting growth stands between the rows at x 39.5; the camera is 2 west, 2.2 up and
        // 3.4 north of it.
        Vec3 burst = s.at(burstX, 0, gz + gap / 2.0);
        camera(burst.add(-2.0, 2.2, -3.4), burst.add(0.0, 1.0, 0.0));
        shot("growth_about_to_burst_close", "Brute's growth about to burst (58.5 s): the tall viney "
                + "growth at full size (1.8.8), its dark diseased bloom open on top - rotting purple "
                + "petals round a wet black heart - the unit's shape dark between the vines");
        // The burst is requested from the server; the next wait ends when the bursting growth's
        // entity is no longer known to the client.
        server(Showcase::burstGrowth);
        waitFor("the growth to burst", () -> Showcase.growthStage() != null
                && !known(Showcase.growthStage().bursting()), 200);
        // Two ticks after the growth leaves the client, then grabbed at once to catch the spray.
        waitTicks(2);
        shotNow("growth_bursting_close", "The burst: dark shell "
                + "fragments and the purple-red spray (Oct 9) over a smaller magenta puff, the Brute "
                + "standing where the tall growth stood");
        // 40 ticks, two seconds, after the burst frame, for the newborn Brute shot.
        waitTicks(40);
        shotNow("growth_born_brute_close", "Two seconds after the burst: the Brute where its growth stood, nothing left behind");
        // The eggs: the Core's egg at its five stages.
        Vec3 eggsCentre = egg(s, 1).add(egg(s, 5)).scale(0.5);
        // eggsCentre is the midpoint of eggs 1 and 5: with those at x 50.5 and 66.5 it is x 58.5;
        // the eye stands 3 east, 4 up and 9 south of it.
        Vec3 eggsEye = eggsCentre.add(3.0, 4.0, 9.0);
        server(Showcase::placeEggs);
        // eggsShown needs all five Core blocks at their matching stage values on the client.
        waitFor("the eggs to reach the client", ShowcaseClient::eggsShown, 100);
        camera(eggsEye, eggsCentre);
        waitTicks(20);
        shot("eggs_wide_day",
                "The egg in daylight, its five stages side by side from the south-east, left to right "
                + "stage 1 (Phase 1) to stage 5 (Stage 5, later): each cracks a little more");
        // The opposite offset, 3 west, 4 up and 9 north, shows the same five eggs from the
        // north-west.
        camera(eggsCentre.add(-3.0, 4.0, -9.0), eggsCentre);
        shot("eggs_wide_day_northwest",
                "The same five eggs from the north-west, for their other two sides (now right to left, stage 1 to 5)");
        // One close-up per stage, each 1.5 east, 1.3 up and 2.1 south of its egg; EGG_LOOKS[n]
        // supplies the look of stage n, which is why that table starts with an unused entry.
        for (int n = 1; n <= 5; n++) {
            camera(egg(s, n).add(1.5, 1.3, 2.1), egg(s, n));
            shot("egg_stage" + n + "_close_day",
                    "Egg stage " + n + " close up in daylight, from the south-east: " + EGG_LOOKS[n]);
        }
        // A low frame for stage 1: the eye just above the egg point, aimed 0.45 below it.
        camera(egg(s, 1).add(1.4, 0.2, 1.9), egg(s, 1).add(0.0, -0.45, 0.0));
        shot("egg_stage1_roots_low", "Egg stage 1 from low down: the thin roots climbing its sides, "
                + "running out over the ground and diving into it");
        // The colony's heart.
        Vec3 heartAt = heart(s);
        // heartShown needs a stage-5 Core block at this point and a Heart entity within two
        // blocks.
        server(Showcase::placeHeart);
        waitFor("the heart to reach the client", ShowcaseClient::heartShown, 100);
        camera(heartAt.add(4.5, 2.8, 6.0), heartAt.add(0.0, 1.4, 0.0));
        waitTicks(20);
        shot("heart_wide_day", "The colony's heart in daylight, from the south-east: since 1.8.8 "
                + "(E19 plan B8) the tree Heart in the egg's broken shell - twisted black strands "
                + "round its glowing seed, buttress roots over the rim to the ground, a broken "
                + "crown with rot leaves");
        camera(heartAt.add(0.8, 1.5, 3.2), heartAt.add(0.0, 1.2, 0.5));
        shot("heart_eye_close_day", "The heart close up from the south in daylight: the split "
                + "between the front strands and the bruise seed in it, the broken shell under it");
        camera(heartAt.add(-4.0, 2.4, 4.5), heartAt.add(0.0, 1.3, 0.0));
        shot("heart_side_day", "The heart from the south-west in daylight: its bulges and cracks, the roots over the shell's rim");
        // The looks: bolts, the feeding, chests, saplings and the rot blocks.
        Vec3 looks = looks(s);
        // looksShown needs at least one offering tendril and two bolts within 12 blocks of the
        // looks point before the bolt shots.
        server(Showcase::placeLooks);
        waitFor("the looks to reach the client", ShowcaseClient::looksShown, 100);
        // Both bolt frames look west from the east side; the day and night versions reuse the same
        // pair of points.
        camera(looks.add(-3.6, 1.6, 0.7), looks.add(-5.0, 1.55, 0.7));
        waitTicks(20);
        shot("looks_bolts_day", "The turret's bolts held still, from the east, both pointing north "
                + "(right; a held bolt's turn): behind, a normal bolt, since 1.8.8 the acorn torpedo "
                + "(a dark glossy nut, a scaly black-moss cap and stalk, a pale bone point, no aura); "
                + "in front, a breaching bolt, the ridged black walnut with a bone thorn point in its "
                + "bile and bruise spore swirl");
        camera(looks.add(-3.0, 1.6, 0.0), looks.add(-5.0, 1.55, 1.2));
        shot("acorn_walnut_close_day", "The acorn (behind) and the breaching walnut (in front, in "
                + "its swirl) closer, from the north-east, both pointing right: the pale point and "
                + "the walnut's thorn (E19, plan B5)");
        camera(looks.add(3.2, 1.7, 1.3), looks.add(0.0, 1.1, 1.1));
        shot("looks_feeding_day", "Feeding the Core, from the east: a Worker holds the bread up "
                + "in both hands toward the egg, and a tendril (the worms' skin) arcs out of the "
                + "top of the egg to take it");
        camera(looks.add(2.4, 2.0, 4.6), looks.add(0.0, 1.1, 1.0));
        shot("looks_feeding_front_day", "The feeding from the south-east: the Worker's raised "
                + "arms, the bread over its head, the tendril reaching down to it from the egg");
        camera(looks.add(6.5, 2.2, 4.5), looks.add(6.0, 0.5, 0.0));
        shot("looks_infested_chests_day", "The Infested Chests from the south: left a single one with its "
                + "lid open, middle a double one, right a plain chest for comparison");
        camera(looks.add(7.5, 2.8, 12.0), looks.add(7.5, 1.4, 6.0));
        shot("looks_core_saplings_day", "The Core Saplings on a strip of Infested Ground, from the south, "
                + "left to right oak, birch, spruce, jungle, acacia and cherry (since 1.8.8 round 4's "
                + "taken-over saplings in the rot palette, no tint, the cherry no longer pink), and a "
                + "Core Oak grown on the vein (right)");
        camera(looks.add(7.0, 2.6, 25.5), looks.add(7.0, 1.1, 17.0));
        // A longer wait than the 20 ticks above before the rot blocks shot.
        waitTicks(30);
        shot("rot_blocks_items_day", "Round 4's rot blocks and items from the south (E19): on "
                + "the Core Shell wall, top row the Lens, the Detector, the turret item, the Dead "
                + "SubCore Egg, the SubCore egg, the Core egg, the Core Oak and Cherry Saplings, "
                + "Infested Ground, the Glowing Core Shell; below the ten spawn eggs (Worker, Brute, "
                + "Barge, Turret, Worm, Mite, SubCore, Heart, Carcass, Growth); in front, left to "
                + "right, Core Shell, Core Mesh, Glowing Core Shell, Core Crafter, Observatory, "
                + "Infested Ground, Grey Infested Ground, its stairs");
        camera(looks.add(7.5, 5.0, 39.0), looks.add(7.5, -1.0, 32.5));
        shot("rot_ground_wide_day", "A field of Infested Ground BLEND 1 from the south (E19): left 7 x 7 "
                + "alive (today's stone and veins, the bark-flesh band, the woven roots), right 7 x 7 grey "
                + "(dried), a row of grass between");
        camera(looks.add(7.5, 1.6, 36.6), looks.add(7.5, -1.0, 32.0));
        shot("rot_ground_close_day", "Infested Ground close and low, alive on the left, grey on the right: "
                + "how the blend tiles from block to block");
        // The walking Brute, twice, about a third of a second apart.
        camera(s.at(-14.5, 1.6, 0.5), s.at(-18.5, 1.0, 0.5));
        // The camera first moves near the Brute's lane so its section is drawn, then
        // cameraOnWalkingBrute re-frames on the Brute itself right before each grab.
        waitTicks(40);
        cameraOnWalkingBrute(s);
        shotNow("brute_walking_day", "The walking Brute from its side (E19, plan B2): its arms hang and "
                + "swing as it walks, no longer held out like a zombie's");
        // After a short wait the walker is re-framed again before the second grab, so the second
        // frame follows it rather than holding the first spot.
        waitTicks(7);
        cameraOnWalkingBrute(s);
        shotNow("brute_walking_2_day", "The walking Brute a third of a second later: the arms at the "
                + "other end of their swing");
        // The root worms, the Mites and the acorn burst.
        Vec3 worm = looks.add(3.0, 0.2, 41.0);
        // Scene points taken from the looks point: the two worms 8 blocks apart, the Mites further
        // west, the burst spot 7 blocks south of the worm.
        Vec3 greyWorm = looks.add(11.0, 0.2, 41.0);
        Vec3 mites = looks.add(-7.0, 1.4, 41.0);
        Vec3 spikes = looks.add(3.0, 1.2, 48.0);
        server(Showcase::placePlantShots);
        camera(worm.add(0.0, 0.75, 3.0), worm.add(0.0, -0.05, 0.0));
        // At least two worms within 9 blocks of a point 4 east of the first worm, which sits
        // halfway between the two worm spots.
        waitFor("the plant shots' worms to reach the client",
                () -> entitiesNear(worm.add(4.0, 0.0, 0.0), 9.0, CoreWormEntity.class) >= 2, 100);
        waitTicks(20);
        shot("worm_root_side_day", "The knotted root worm from the side (E19, plan B6): uneven rings, "
                + "knuckles at four joints, rootlets trailing back off its sides (some forked), five "
                + "small diseased leaves on its back, a pale growing tip at the head (right) and the "
                + "tail frayed into rootlets (left); round 3's black-brown bark with bruise nodes");
        camera(worm.add(0.4, 3.4, 1.2), worm.add(0.0, -0.1, 0.0));
        shot("worm_root_top_day", "The root worm from above: the rootlets spreading off both sides and "
                + "dragging back, the line jogging and the knuckles swelling");
        camera(worm.add(3.6, 1.4, 2.6), worm.add(0.4, 0.0, 0.0));
        shot("worm_root_three_quarter_day", "The root worm three-quarter from the front: the pale growing tip and the leaves");
        camera(greyWorm.add(0.0, 0.75, 3.0), greyWorm.add(0.0, -0.05, 0.0));
        shot("worm_withered_day", "A withered root worm (grey, held for the showcase): the dried skin, "
                + "lying along its path with no sway, half its rootlets broken short, none forked, its leaves grey and curled down");
        camera(mites.add(0.0, 0.5, 4.0), mites.add(0.0, 0.0, 0.2));
        waitTicks(20);
        shot("mites_slivers_day", "Three Mites (E19, plan B4) held still in a row, from about 4 blocks: "
                + "each a dense swarm of 60 rot slivers, yellow-green, bruise purple and muddy mixes, "
                + "thickest in the middle, shedding a few specks");
        camera(mites.add(0.55, 0.25, 1.1), mites.add(0.0, 0.0, 0.4));
        shot("mites_slivers_close_day", "One Mite close up (about 0.8 of a block): its slivers, each one "
                + "tiny quad 1/32 x 1/16 of a block facing the camera, spinning in its own plane, a few "
                + "yellow-green ones lit dimly");
        camera(mites.add(0.0, 1.0, 14.0), mites.add(0.0, 0.0, 0.0));
        shot("mites_slivers_far_day", "The Mites from about 14 blocks (30 slivers each past 8 blocks, "
                + "12 past 24): murky specks of bile and bruise");
        camera(spikes.add(3.0, 0.9, 4.2), spikes.add(0.0, -0.2, 0.0));
        waitTicks(10);
        // The burst is requested after the camera is placed and has had 10 ticks; 3 more ticks
        // pass before the grab.
        server(Showcase::plantBurst);
        waitTicks(3);
        shotNow("acorn_burst_day", "The acorn torpedo's burst (E19, plan B5), about 0.15 s in: 56 dark thorns with pale bone points punching out every way, a few drops of black sap; no puff, no flash (the blast and its damage are unchanged)");
        waitTicks(20);
        // A second burst 20 ticks later, grabbed 9 ticks in, for the later stage of the same
        // effect.
        server(Showcase::plantBurst);
        waitTicks(9);
        shotNow("acorn_burst_late_day", "Another burst 0.45 s in: the thorns slowed, dropping and sticking "
                + "in the grass round the spot, shrinking away");
        // The grown Bulb, outside and in.
        Vec3 bulb = grown(s);
        // grownShown passes once a glow pod is on the client 12 blocks above the grown structure's
        // base.
        server(Showcase::placeGrownRooms);
        waitFor("the grown rooms to reach the client", ShowcaseClient::grownShown, 100);
        camera(bulb.add(13.0, 9.0, 15.0), bulb.add(0.0, 6.0, 0.0));
        // hasRenderedAllSections only turns true once the renderer has no section left to draw, so
        // this wait also covers the newly placed blocks.
        waitFor("the grown rooms to be drawn",
                () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        waitTicks(20);
        shot("grown_bulb_storage_day", "The Bulb grown, from the south-east: the designer's storage.schem "
                + "finished, since R4 swollen to 13 across at its belly and closing to a sharp tip (14 "
                + "tall), his floor and bottom in the ground, Infested Ground round its foot, Glowing "
                + "Core Shell set in its skin in two rings and under the tip; its gate is on the far side");
        camera(bulb.add(-19.0, 5.5, 8.0), bulb.add(-5.0, 4.0, 0.0));
        shot("grown_bulb_storage_gate_day", "The bulb from the west-south-west, past the egg (left) its gate "
                + "faces: his Core Mesh gate, 3 wide and 2 high, his oak stairs up to it and a Glow Pod "
                + "over it, the road's stub in front");
        camera(bulb.add(-3.0, 2.6, -1.6), bulb.add(2.5, 2.0, 1.5));
        shot("grown_bulb_storage_inside_day", "Inside the bulb, from just inside the gate: his double chest "
                + "in the middle facing the gate and double chests two high against the other walls (14 "
                + "Infested Chests), lit only by the Glow Pods in the walls");
        camera(bulb.add(-1.8, 1.9, 1.8), bulb.add(0.2, 12.0, 0.2));
        shot("grown_bulb_storage_inside_up_day", "Inside the bulb looking up: the hollow bud closing in to "
                + "its tip, the Glow Pods' two rings and the one at the top");
        // The SubCore: its eggs, its root, its cord and its Mites.
        Vec3 subCore = subCore(s);
        // subCoreEggs is a separate point from the SubCore; cordMiddle lies 18 west and 16 below
        // the SubCore.
        Vec3 subEggs = subCoreEggs(s);
        Vec3 cordMiddle = subCore.add(-18.0, -16.0, 0.0);
        server(Showcase::placeSubCore);
        // subCoreShown needs the SubCore egg block 6 east of the eggs point and a vein block under
        // the SubCore.
        waitFor("the SubCore to reach the client", ShowcaseClient::subCoreShown, 100);
        camera(subEggs.add(5.0, 1.7, 4.5), subEggs.add(2.0, 0.35, 0.0));
        waitFor("the SubCore's scene to be drawn",
                () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        waitTicks(20);
        shot("subcore_eggs_day", "The SubCore egg, from the south-east: left a Worker holding one as it "
                + "carries it out from the Core, then the egg set down whole and cracking (crack 1 to 3, "
                + "a crack every 7.5 s; at 30 s it opens into the SubCore's growth): a small Core egg "
                + "with the egg's own cracks");
        camera(subCore.add(9.0, 1.5, 13.0), subCore.add(-1.0, -8.0, 0.0));
        shot("subcore_root_day", "A SubCore on its ground with the earth under it cut away: its root, 2/3 "
                + "of the Core's (27 blocks down, 5 wide narrowing to 1), leaning toward the Core, and "
                + "the cord leaving its middle toward the Core (left)");
        camera(cordMiddle.add(0.0, 2.0, 46.0), cordMiddle);
        shot("subcore_cord_day", "The cord with the earth cut away, from the south: right the SubCore on "
                + "its ground and its root, left the Core (hatched) and its central root 40 down; between "
                + "them the cord, a tube 5 across from the middle of the SubCore's root to the middle of "
                + "the Core's root (here with nothing in its way; underground it bends round water, the "
                + "mine and anything built)");
        camera(subCore.add(3.2, 3.6, 3.6), subCore.add(0.0, 2.2, 0.0));
        waitTicks(10);
        shot("mites_circling_day", "A SubCore's three Mites circling it with nothing to go for (2.5 blocks "
                + "out, 2.5 up): since Oct 16 each a small drifting cloud of seeds, pale with purple tips, "
                + "in a box 0.5 across, shedding a few pale specks; let out once when the SubCore first "
                + "stands, they go for the closest mob 24 blocks or more from the Core and its SubCores");
        camera(subCore.add(0.0, 3.3, 0.0), subCore.add(2.5, 2.4, 0.8));
        waitTicks(4);
        shot("mites_seeds_close_day", "Mites close up (Oct 16, \"look like a cloud of floating seeds\"): "
                + "each a cloud of seven small seeds, cream bodies with glowing purple tips, drifting and "
                + "tumbling round the middle of its box as it flies");
        // Hit boxes again for exactly one shot, switched off by the next step.
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(true);
            return true;
        });
        shot("mites_hitboxes_day", "The Mites with hit boxes shown (Oct 16, \"Mites should have bigger "
                + "hitboxes\"): each box 0.5 across (the config's mite_size; 0.15 until then)");
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(false);
            return true;
        });
        // The Infected Carcass: its disc and its trail.
        Vec3 carcass = carcass(s);
        // carcassShown needs a carcass within 0.8 of its point and vein blocks both under it and
        // 11 blocks east of that.
        server(Showcase::placeCarcass);
        waitFor("the carcass to reach the client", ShowcaseClient::carcassShown, 100);
        camera(carcass.add(8.0, 6.5, 12.0), carcass.add(-0.5, -0.5, -1.0));
        waitFor("the carcass's scene to be drawn",
                () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        waitTicks(100);
        shot("carcass_disc_day", "An Infected Carcass, from the south-east: since Oct 16 evening a mini "
                + "tree (a villager's, medium) standing where the body fell, its bulge the wrapped body, "
                + "the ground within 11 round it turned into core veins ring by ring (the tendril disc), "
                + "and its worms (a villager's 3) coming up beside it to weave over the land near it");
        camera(carcass.add(16.0, 13.0, 12.0), carcass.add(11.0, -0.5, -4.5));
        waitTicks(5);
        shot("carcass_trail_day", "An Infected Carcass's trail (Oct 16), from the south-east and high: a "
                + "vein 1-2 wide leaving its disc straight-ish toward the nearest Core or SubCore (here a "
                + "spot east-north-east, clear of the other scenes), on the surface or just under it; "
                + "once it meets the colony's veins the carcass is joined, and cutting the trail cuts "
                + "the carcass off");
        // The carcass trees: one of each kind in a row, a grey one and a developing one.
        Vec3 cocoonRow = cocoonRow(s);
        // The grey tree and the developing tree are placed at their own fixed points beside the
        // row.
        Vec3 greyCocoon = greyCocoon(s);
        Vec3 developing = developingCocoon(s);
        // Trees stand 8 blocks apart.
        double treeStep = 8.0;
        // half is the kind count halved with integer division and then widened: with six kinds it
        // is 3, and kind i stands at (i - 3) * 8 blocks from the row point, from -24 to 16.
        double half = Showcase.COCOON_KINDS.size() / 2;
        server(Showcase::placeCocoons);
        // The 30-block box round the row also covers the grey tree and the carcass scene 8 blocks
        // north of the row, which is why more than one tree per kind is counted here.
        waitFor("the carcass trees to reach the client",
                () -> cocoonsNear(cocoonRow, 30.0) >= Showcase.COCOON_KINDS.size() + 2, 100);
        // rowMiddle is 4 blocks west of the row point, the middle of the trees with six kinds.
        Vec3 rowMiddle = cocoonRow.add(-0.5 * treeStep, 0.0, 0.0);
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));
        waitTicks(10);
        shot("carcass_tree_row_day", "The carcass trees (1.8.8, E19: the big carcass tree with a "
                + "chrysalis core), from the south: left to right a rabbit's and a chicken's (small: "
                + "3 tall), a pig's and a villager's (medium: 5), an iron golem's and a ravager's "
                + "(large: 7); buttress roots, a twisted trunk, a big crown of forked limbs and leaf "
                + "cubes (olive, sickly green, some bruise purple) with dead strands hanging, and on "
                + "the trunk's front the chrysalis round the eaten body, chained with thorny vines; "
                + "in front left a grey one (its colony's units withered)");
        // small is halfway between kinds 0 and 1, medium between 2 and 3, large between 4 and 5;
        // with half 3 these are -20, -4 and 12 blocks from the row point.
        Vec3 small = cocoonRow.add((0.5 - half) * treeStep, 0.0, 0.0);
        Vec3 medium = cocoonRow.add((2.5 - half) * treeStep, 0.0, 0.0);
        Vec3 large = cocoonRow.add((4.5 - half) * treeStep, 0.0, 0.0);
        camera(small.add(0.0, 2.0, 6.5), small.add(0.0, 1.3, 0.0));
        shot("carcass_tree_small_day", "Small carcass trees (a rabbit's left, a chicken's right): "
                + "3 tall, the crown about as wide; the rabbit and the chicken stand in theirs the "
                + "right way up (after 1.8.9: by each body's drawn shape); a small body's disc is 7 "
                + "blocks and its trail 1 wide");
        camera(medium.add(0.0, 3.0, 9.5), medium.add(0.0, 2.3, 0.0));
        shot("carcass_tree_medium_day", "Medium carcass trees (a pig's left, a villager's right): "
                + "5 tall; the pig stood on its hind end in its chrysalis, its head up (after 1.8.9), "
                + "the villager stands in his, his drooping head out of its top and his feet out of "
                + "its foot; a medium body's disc is 11 blocks and its trail 2 wide");
        camera(large.add(0.0, 4.0, 12.5), large.add(0.0, 3.2, 0.0));
        shot("carcass_tree_large_day", "Large carcass trees (an iron golem's left, a ravager's "
                + "right): 7 tall, the biggest crowns; the golem stands in its chrysalis, the "
                + "ravager the right way up in its broad one (after 1.8.9); a large body's disc "
                + "is 15 blocks and its trail 3 wide");
        // villagerTree is kind 3 and rabbitTree kind 0; with half 3 they are at 0 and -24 blocks.
        Vec3 villagerTree = cocoonRow.add((3 - half) * treeStep, 0.0, 0.0);
        Vec3 rabbitTree = cocoonRow.add(-half * treeStep, 0.0, 0.0);
        camera(villagerTree.add(0.8, 1.6, 2.5), villagerTree.add(0.0, 1.3, 0.3));
        shot("carcass_core_villager_close_day", "The villager's chrysalis close up: a swollen cocoon "
                + "of dirty woven silk on the trunk's front, shaped round him; through its splits his "
                + "own body (drained of colour) - his head hanging forward out of its top, his robe "
                + "through the big front split with his ribs across it, his arm through the side "
                + "split, his feet out of its foot - and thick thorny vines chaining it to the trunk, "
                + "the roots and the limbs");
        // golemTree is kind 4, 8 blocks east of the villager tree with half 3.
        Vec3 golemTree = cocoonRow.add((4.0 - half) * treeStep, 0.0, 0.0);
        camera(golemTree.add(1.1, 2.2, 3.4), golemTree.add(0.0, 1.8, 0.45));
        shot("carcass_core_golem_close_day", "The iron golem's chrysalis close up: its head out of "
                + "the top, its body through the splits, its feet below, the vines thicker (a large "
                + "tree's)");
        camera(rabbitTree.add(0.5, 1.0, 1.6), rabbitTree.add(0.0, 0.75, 0.2));
        shot("carcass_core_rabbit_close_day", "The rabbit's chrysalis close up: the rabbit the right "
                + "way up in it (after 1.8.9), seen through the splits; a small tree's thinner vines");
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(true);
            return true;
        });
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));
        shot("carcass_tree_hitboxes_day", "The carcass trees with hit boxes shown (07:16:24 \"again, "
                + "hitboxes matter\"): each box is the tree's trunk and chrysalis - the bulge's "
                + "width square (at least 2.2 trunks: a villager's 1.21, an iron golem's 1.69), the "
                + "tree's height tall; the roots and the crown are only drawn");
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(false);
            return true;
        });
        camera(greyCocoon.add(1.4, 2.4, 5.0), greyCocoon.add(0.0, 2.0, 0.0));
        shot("carcass_tree_grey_day", "A grey carcass tree (a villager's) with living ones behind: when "
                + "its colony's units wither the tree goes grey - dried bark, most of its leaves fallen, "
                + "the cocoon sagging, the body greyer, no glow - and its worms wither; it lives again, "
                + "worms and all, when the colony comes back");
        server(Showcase::placeDevelopingCocoon);
        // The developing tree counts once a carcass is within 0.8 blocks of its point.
        waitFor("the developing carcass to reach the client", () -> cocoonsNear(developing, 0.8) >= 1, 100);
        camera(developing.add(1.4, 2.4, 5.5), developing.add(0.0, 2.0, 0.0));
        // 70 ticks after it arrives, then the 11-tick shot; the next frame comes after 135 more
        // ticks plus its own 11, so the two frames are taken about 150 ticks apart.
        waitTicks(70);
        shot("carcass_tree_developing_day", "A villager's carcass a third of the way grown (07:16:15 "
                + "\"develops over about 10 seconds\"): the tree rising from a stump, its roots, trunk "
                + "and limbs coming on first, the chrysalis wrapping the body from its foot up, the "
                + "leaves last");
        waitTicks(135);
        shot("carcass_tree_developed_day", "The same carcass at 10 s: the tree whole, the chrysalis "
                + "closed round the body, its head out of the top, the crown full");
        // Withering: a withered row in front of a living one.
        double wx = 50.5;
        // Withering layout from Showcase's constants: wx is used for the close-ups, the row gap
        // for the centre between rows and the eye constants for the wide eye.
        double wz = Showcase.WITHER_Z;
        double wgap = Showcase.WITHER_ROW_GAP;
        Vec3 witherCentre = s.at(Showcase.witherCentreX(), 0.6, wz + wgap / 2.0);
        Vec3 witherEye = s.at(Showcase.witherCentreX(), Showcase.WITHER_EYE_UP, wz - Showcase.WITHER_EYE_BACK);
        server(Showcase::placeWithering);
        // witheringShown needs every living actor known and every withered actor reported as
        // withering.
        waitFor("the withering scene to reach the client", ShowcaseClient::witheringShown, 100);
        camera(witherEye, witherCentre);
        waitTicks(20);
        shot("withering_wide_day", "Withering in daylight, from the north: in front, right to left, a Worker, a "
                + "Brute, a Barge, a turret (on a block of obsidian) and a Brute's growth held grey and "
                + "frozen mid-withering (no glow, a little ash); behind them, each between two withered "
                + "ones, the same five alive");
        // The first close-up frames the two withered units at the start of the row, looking
        // slightly east.
        camera(s.at(wx - 0.25, 2.5, wz - 2.5), s.at(wx + 1.25, 0.6, wz + 1.0));
        shot("withering_worker_brute_close", "Withering close-up: the grey Worker (its pickaxe keeps its "
                + "colours: it is a real item and drops when it dies) and the grey Brute, the living "
                + "Worker (right) and Brute (between them) behind");
        camera(s.at(wx + 8.0, 2.0, wz - 3.5), s.at(wx + 9.0, 0.8, wz + 3.0));
        shot("withering_barge_turret_growth_close", "Withering close-up, right to left: the grey Barge, the "
                + "grey turret on its block and the grey growth, the living Barge, turret and growth behind them");
        // Midnight.
        server(server -> Showcase.setDayTime(server, 18000));
        // The level is not null-checked inside the condition because run returns before ticking
        // any step when the level is null. Day time modulo 24,000 between 17,000 and 19,000 means
        // the server's midnight has reached the client.
        waitFor("night to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24000L;
            return time >= 17000L && time <= 19000L;
        }, 100);
        camera(witherEye, witherCentre);
        waitTicks(20);
        shot("withering_wide_night",
                "Withering at midnight: the living row behind glows, the withered row in front is dark (the lights go out)");
        // witheringGone passes when the box round both withering rows holds no living entity, or
        // when there is no level.
        server(Showcase::clearWithering);
        waitFor("the withering scene to leave the client", ShowcaseClient::witheringGone, 100);
        camera(frontEye, rowCentre);
        waitTicks(20);
        shot("front_night", "Front at midnight: the units' glow");
        camera(backEye, rowCentre);
        shot("back_night", "Back at midnight: the glow on the backs (the Brute's burl, the Barge's seed sac beads)");
        camera(barge.add(-1.8, 2.0, -2.0), barge.add(0.0, 1.2, 0.0));
        shot("plant_barge_three_quarter_night", "Barge three-quarter close at midnight: the seed sac's "
                + "beads glow dim sickly yellow-green, the parts dark");
        camera(brute.add(-1.7, 2.2, -2.2), brute.add(0.0, 1.4, 0.0));
        shot("plant_brute_three_quarter_night", "Brute three-quarter close at midnight: the crown and "
                + "vines dark, only its own glow");
        camera(turretEye, turretLook);
        shot("turret_night_close", "Turret close-up at midnight, stowed: the shut bud dark but for a speck or two");
        camera(growthsEye, growthsCentre);
        shot("growths_wide_night", "The growths at midnight: only the faint magenta glow in their "
                + "cracks, brighter the nearer they are to bursting");
        camera(heartAt.add(4.5, 2.8, 6.0), heartAt.add(0.0, 1.4, 0.0));
        shot("heart_wide_night", "The heart at midnight from the south-east: its seed glows dim "
                + "yellow-green, the split's veins bruise purple");
        camera(looks.add(-3.6, 1.6, 0.7), looks.add(-5.0, 1.55, 0.7));
        shot("looks_bolts_night", "The bolts at midnight: since 1.8.8 the acorn's seams and point and the walnut's seams glow dimly, the walnut's swirl too; no aura");
        camera(looks.add(7.0, 2.6, 25.5), looks.add(7.0, 1.1, 17.0));
        shot("rot_blocks_items_night", "Round 4's rot blocks at midnight (E19): the dim sickly yellow-green "
                + "and bruise glows of the Core Mesh, the Glowing Core Shell, the Crafter and the "
                + "Observatory's top, and the Infested Ground's veins; the grey ground dark");
        camera(looks.add(7.5, 5.0, 39.0), looks.add(7.5, -1.0, 32.5));
        shot("rot_ground_wide_night", "The Infested Ground field at midnight: the alive half's veins "
                + "glowing bruise purple and its beads and root tip sickly yellow-green, calm over the "
                + "floor; the grey half unlit");
        camera(worm.add(1.6, 1.2, 2.6), worm.add(0.2, -0.05, 0.0));
        shot("worm_root_night", "The root worm at midnight (and the withered one beyond, dark): only the "
                + "sap beads at its nodes glow, dim and sickly");
        camera(mites.add(0.0, 0.5, 4.0), mites.add(0.0, 0.0, 0.2));
        waitTicks(20);
        shot("mites_slivers_night", "The Mites at midnight: dark swarms, a few yellow-green slivers lit dimly");
        camera(looks.add(-3.0, 1.6, 0.0), looks.add(-5.0, 1.55, 1.2));
        shot("acorn_walnut_close_night", "The acorn (behind) and the breaching walnut in its spore swirl at "
                + "midnight, closer (both pointing right): only the seams, the point and the swirl glow");
        camera(spikes.add(3.0, 0.9, 4.2), spikes.add(0.0, -0.2, 0.0));
        waitTicks(10);
        server(Showcase::plantBurst);
        waitTicks(3);
        shotNow("acorn_burst_night", "The spike burst at midnight: dark thorns against the dark, the bone "
                + "points catching what light there is; nothing glows");
        camera(looks.add(3.2, 1.7, 1.3), looks.add(0.0, 1.1, 1.1));
        shot("looks_feeding_night", "The feeding at midnight: the tendril's magenta rings and the Worker's glow");
        camera(bulb.add(13.0, 9.0, 15.0), bulb.add(0.0, 6.0, 0.0));
        shot("grown_bulb_storage_night", "The Bulb at midnight: its glowing shell lit in two rings and under "
                + "the tip, the veins round its foot glimmering");
        camera(bulb.add(-3.0, 2.6, -1.6), bulb.add(2.5, 2.0, 1.5));
        shot("grown_bulb_storage_inside_night",
                "Inside the bulb at midnight: the same as by day (only the Glow Pods light it)");
        camera(subEggs.add(5.0, 1.7, 4.5), subEggs.add(2.0, 0.35, 0.0));
        shot("subcore_eggs_night", "The SubCore eggs at midnight: their cracks glow as the Core's egg's do, "
                + "brighter as they crack");
        camera(subCore.add(9.0, 1.5, 13.0), subCore.add(-1.0, -8.0, 0.0));
        shot("subcore_root_night", "The SubCore's root at midnight: the veins glow (they are alive: the cord "
                + "joins them to the Core)");
        camera(cordMiddle.add(0.0, 2.0, 46.0), cordMiddle);
        shot("subcore_cord_night", "The cord at midnight, the earth cut away: the SubCore's root, the cord "
                + "and the Core's central root glowing as one");
        // cocoonRow minus 4 on x: the same spot as rowMiddle above.
        Vec3 nightRow = cocoonRow.add(-4.0, 0.0, 0.0);
        camera(nightRow.add(0.0, 6.0, 22.0), nightRow.add(0.0, 2.6, 0.0));
        shot("carcass_tree_row_night", "The carcass trees at midnight: a dim sickly yellow-green glow through "
                + "the chrysalises' thin spots and their splits, pulsing slowly; the trees themselves dark; "
                + "the grey one in front is dark");
        // Integer division first, then times 8: the same x as villagerTree, (3 - half) * 8.
        Vec3 nightVillager = cocoonRow.add((3 - Showcase.COCOON_KINDS.size() / 2) * 8, 0.0, 0.0);
        camera(nightVillager.add(0.8, 1.6, 2.5), nightVillager.add(0.0, 1.3, 0.3));
        shot("carcass_core_villager_close_night", "The villager's chrysalis close up at midnight: the thin "
                + "spots of the weave and the split's wet inside glow a dim sickly yellow-green");
        camera(eggsEye, eggsCentre);
        shot("eggs_wide_night", "The egg's five stages at midnight from the south-east: the cracks keep their "
                + "glow, brighter each stage (stage 1 has none; stage 5's spent shell glows only on its "
                + "floor inside)");
        for (int n = 1; n <= 5; n++) {
            camera(egg(s, n).add(1.5, 1.3, 2.1), egg(s, n));
            shot("egg_stage" + n + "_close_night",
                    "Egg stage " + n + " close up at midnight, from the south-east: the glow of " + EGG_LOOKS[n]);
        }
        // Back to day for the meteor.
        server(server -> Showcase.setDayTime(server, 6000));
        // Same window test as the midnight wait, centred on 6,000 (noon) this time.
        waitFor("day to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24000L;
            return time >= 5000L && time <= 7000L;
        }, 100);
        // The meteor's landing point; the landing wait checks the Core block at this cell.
        Vec3 landing = s.at(-2.5, 0.0, -21.5);
        // The first camera stands 16 south and 3 up of the landing, looking 10 blocks above it
        // where the meteor will come through.
        camera(landing.add(0.0, 3.0, 16.0), landing.add(0.0, 10.0, 0.0));
        waitTicks(20);
        server(Showcase::callMeteor);
        // meteor() scans the client's entities for a live MeteorEntity; the next step needs one to
        // compute the direction it comes from.
        waitFor("the meteor to reach the client", () -> meteor() != null, 100);
        // Stand on the ground away from where the meteor comes from and follow it down.
        steps.add(tickIndex -> {
            Vec3 away = awayFromMeteor(landing);
            // The eye stands 16 blocks beyond the landing point on the side away from the meteor
            // and 3 up. With the meteor due north of the landing, away is (0, 0, 1) and the eye
            // ends 16 blocks south. chaseOffset is cleared so the camera stays put and only turns.
            eye = landing.add(away.x * 16.0, 3.0, away.z * 16.0);
            trackMeteor = true;
            chaseOffset = null;
            return true;
        });
        // meteorHeight is Double.MAX_VALUE with no meteor, so the wait only ends on a real meteor
        // less than 22 blocks above the landing, or after 120 ticks.
        waitFor("the meteor to come within 22 blocks of the ground", () -> meteorHeight(landing) <= 22.0, 120);
        shotNow("meteor_falling_wide", "A meteor coming down to bring a Core, seen from the ground: the rock "
                + "(a small copy of the dome, its own shell and mesh blocks), its glow and tail");
        // Fly beside the meteor for the close-up.
        steps.add(tickIndex -> {
            Vec3 away = awayFromMeteor(landing);
            // Perpendicular to the horizontal fall line, 4.5 blocks to the side and 2 up: with
            // away (0, 0, 1) the offset is (-4.5, 2, 0), west of the rock. aimAtMeteor moves eye
            // to the rock plus this offset every tick.
            chaseOffset = new Vec3(-away.z * 4.5, 2.0, away.x * 4.5);
            return true;
        });
        waitFor("the meteor to come within 10 blocks of the ground", () -> meteorHeight(landing) <= 10.0, 60);
        shotNow("meteor_falling_close", "The meteor close up in flight: the dome's obsidian shell and its "
                + "crying-obsidian mesh gates, drawn from the dome's own blocks");
        steps.add(tickIndex -> {
            // Tracking stops before the next camera step; otherwise aimAtMeteor would keep turning
            // the view toward any live meteor.
            trackMeteor = false;
            chaseOffset = null;
            return true;
        });
        camera(landing.add(6.0, 3.5, 6.0), landing.add(0.0, 0.3, 0.0));
        // Landed means no live meteor on the client and the Core block at the landing cell.
        waitFor("the meteor to land", () -> meteor() == null
                && Minecraft.getInstance().level.getBlockState(BlockPos.containing(landing)).is(ModBlocks.CORE), 100);
        // 15 ticks after landing, grabbed at once, to catch the smoke and glow.
        waitTicks(15);
        shotNow("meteor_impact", "Just after the impact: the Core in its scorched dent (blackstone, basalt), "
                + "smoke and glow round it");
        camera(landing.add(0.5, 10.0, 5.0), landing.add(0.0, 0.0, 0.5));
        shot("meteor_crater_above", "The landing site from above: the scorched ring round the new Core");
        // The rest of the full tour, queued group by group in this order after the meteor.
        domeShots(s);
        tendrilShots(s);
        wormShots(s);
        roomShots(s);
        configShots();
        creativeShots();
        detectorShots(landing);
        phase7Shots(s);
        miasmaBiomeShots(s);
        capturedShots(s);
        treeStageShots(s);
        fossilShots(s);
        plantHeartShots(s);
    }

    /** The plant Hearts, SubCore saplings and flower turrets, by day and at midnight. */
    private static void plantHeartShots(Showcase.Stage s) {
        // Scene points: the dead Heart 5 blocks east of the living one, the sapling 10 east, and
        // the turret row 4.5 east, 1 up and 7 south.
        Vec3 at = s.at(104.5, 0.0, -31.5);
        Vec3 heart = at;
        Vec3 deadHeart = at.add(5.0, 0.0, 0.0);
        Vec3 sapling = at.add(10.0, 0.0, 0.0);
        Vec3 turrets = at.add(4.5, 1.0, 7.0);
        server(Showcase::placePlantHearts);
        camera(at.add(6.5, 4.5, 17.0), at.add(6.5, 1.0, 2.5));
        // Ready when two SubCores are near a point 1.5 east of the sapling, two Heart entities lie
        // in the box spanning both Hearts grown by 2, and four turrets lie within 6 of the turret
        // row.
        waitFor("the plant hearts to reach the client",
                () -> subCoresNear(sapling.add(1.5, 0.0, 0.0)) >= 2 && Minecraft.getInstance().level != null
                        && Minecraft.getInstance().level
                        .getEntitiesOfClass(CoreHeartEntity.class, new AABB(heart, deadHeart).inflate(2.0)).size() >= 2
                        && Minecraft.getInstance().level
                        .getEntitiesOfClass(CoreTurretEntity.class, new AABB(turrets, turrets).inflate(6.0)).size() >= 4,
                100);
        waitFor("the plant hearts' scene to be drawn",
                () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        waitTicks(20);
        shot("plant_hearts_wide_day",
                "E19 plans B8-B9 in daylight, from the south: back row left to right the tree Heart in its hatched shell, the withered Heart (a grey stump), the SubCore sapling, the withered sapling (bent over); front row the flower turret on Core Shell shut, half open, open and aiming, withered");
        camera(heart.add(0.4, 1.9, 4.8), heart.add(0.0, 1.4, 0.0));
        shot("plant_heart_front_day",
                "The tree Heart from the front (south): four twisted strands of black bark parting round the bruise-purple seed, bruise veins up the split's lips, the dark hollow, buttress roots arching over the shell's rim to the ground, the broken crown with rot leaves (sheet 53_plant3_08)");
        camera(heart.add(-3.4, 2.8, 3.6), heart.add(0.0, 1.3, 0.0));
        shot("plant_heart_three_quarter_day",
                "The tree Heart three-quarter from the south-west and above: the crown's three branches with diseased leaves and buds, the two rot leaf clumps, moss on the strands' broken tops, the roots spreading round the shell");
        camera(heart.add(-4.8, 1.6, -0.3), heart.add(0.0, 1.3, 0.0));
        shot("plant_heart_side_day",
                "The tree Heart from its west side: the strands twisting, the buttress roots, the crown");
        camera(deadHeart.add(-2.4, 2.4, 3.6), deadHeart.add(0.0, 1.0, 0.0));
        shot("plant_heart_dead_day",
                "The withered Heart: a grey stump of dried strands, the seed a dark dried husk in its split, the branches snapped short, no leaves (the approved dead look)");
        camera(sapling.add(1.5, 1.5, 4.6), sapling.add(1.5, 0.8, 0.0));
        shot("plant_subcore_pair_day",
                "The SubCore as the Heart's sapling (left) and withered (right): three slim strands of young bark round a smaller seed, four young branches with leaves and a leaf clump on top, thinner roots; withered, bent over and wilted with two dried leaves hanging, the seed dark");
        camera(sapling.add(-1.6, 1.9, 2.4), sapling.add(0.0, 0.85, 0.0));
        shot("plant_subcore_three_quarter_day",
                "The SubCore sapling close, three-quarter from the south-west: the split and the seed, the young branches and the leaves");
        camera(turrets.add(0.0, 2.0, 6.0), turrets.add(0.0, 0.3, 0.0));
        shot("plant_turrets_row_day",
                "The flower turret on Core Shell, left to right: shut (a rotting bud on its leaf rosette, stowed), half open (rising), open (fully up) with the short pistil leaning toward its shot, withered (petals hanging down the block's sides, grey)");
        camera(turrets.add(0.10000000000000009, 1.4, 2.0), turrets.add(1.5, 0.35, 0.0));
        shot("plant_turret_open_close_day",
                "The open turret close: four big rotting bruise petals drooping over the block's edges, the wet black lining with its spots, the diseased rosette, the short pistil risen 2 px and leaning toward its shot, the stigma's black mouth");
        camera(turrets.add(-2.7, 1.2, 1.8), turrets.add(-1.5, 0.4, 0.0));
        shot("plant_turret_half_close_day",
                "The half-open turret close: the petals parting, the lining showing, the stigma up 1 px");
        camera(turrets.add(3.2, 1.1, 1.9), turrets.add(4.5, 0.1, 0.0));
        shot("plant_turret_dead_close_day",
                "The withered turret close: the dried, ragged grey petals hanging straight down the block's sides, the leaves curled down, the stigma slumped");
        // Midnight; the wait then checks the client's day time is between 17,000 and 19,000.
        server(server -> Showcase.setDayTime(server, 18000L));
        waitFor("night to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24000L;
            return time >= 17000L && time <= 19000L;
        }, 100);
        camera(at.add(6.5, 4.5, 17.0), at.add(6.5, 1.0, 2.5));
        waitTicks(20);
        shot("plant_hearts_wide_night",
                "The same at midnight: the living Heart's seed and the split's veins glow dim yellow-green and bruise, the sapling's smaller seed, the turrets' stigma mouths and lining spots; the withered ones dark");
        camera(heart.add(0.4, 1.9, 4.8), heart.add(0.0, 1.4, 0.0));
        shot("plant_heart_front_night",
                "The tree Heart from the front at midnight: the seed lit dim sickly yellow-green from inside, the bruise veins up the split, a few specks in the leaves");
        camera(sapling.add(-1.6, 1.9, 2.4), sapling.add(0.0, 0.85, 0.0));
        shot("plant_subcore_three_quarter_night", "The SubCore sapling at midnight: its seed's glow in the split");
        camera(turrets.add(0.0, 2.0, 6.0), turrets.add(0.0, 0.3, 0.0));
        shot("plant_turrets_row_night",
                "The turrets at midnight: only the stigma's mouth and the lining's spots glow, dim and sickly (more as the flower opens); the withered one dark");
        camera(turrets.add(0.10000000000000009, 1.4, 2.0), turrets.add(1.5, 0.35, 0.0));
        shot("plant_turret_open_close_night", "The open turret close at midnight");
    }

    /** The Fossil Core ruin from outside, above and inside, then its lectern book page by page. */
    private static void fossilShots(Showcase.Stage s) {
        // The ruin's corner; the lectern is read at the block 5.5 east, 1.5 up and 3.5 south of
        // it.
        Vec3 corner = s.at(224.0, -1.0, 124.0);
        BlockPos lectern = BlockPos.containing(corner.add(5.5, 1.5, 3.5));
        server(Showcase::placeFossilCore);
        camera(corner.add(-4.0, 6.0, -9.0), corner.add(5.5, 3.0, 4.0));
        // The lectern reaching the client marks the ruin as synced; up to 100 ticks, then a second
        // wait for drawing.
        waitFor("the ruin to reach the client",
                () -> Minecraft.getInstance().level.getBlockState(lectern).is(Blocks.LECTERN), 100);
        waitFor("the ruin to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        shot("fossil_core_outside_day",
                "The Fossil Core ruin from outside, north-west of its doorway (in play it lies deep in the deep dark, its walls in the rock): deepslate bricks and tiles, some cracked or sculk (different in every ruin), grey Infested Ground and Core Shell grown into the walls");
        // The roof is opened on the server before the overhead camera; 20 ticks are allowed for
        // the change to be drawn.
        server(Showcase::openFossilRoof);
        camera(corner.add(5.5, 17.0, -6.0), corner.add(5.5, 1.5, 5.5));
        waitTicks(20);
        shot("fossil_core_above_day",
                "The Fossil Core with its ceiling taken off for the picture, from above the doorway: the fossilized ancient Core (Core Shell, Core Mesh cracks) at the back, grown into the back wall, its grey roots across the floor and the sculk; the lectern facing the doorway, the chest by the fossil, glow lichen, cobwebs, a skull");
        camera(corner.add(5.5, 2.6, 1.6), corner.add(5.5, 2.4, 7.5));
        waitTicks(10);
        shot("fossil_core_inside_day",
                "Inside the Fossil Core from the doorway (ceiling off): the lectern with Records of the Deep in front, the fossil Core behind it, three blocks across");
        // The book screen is built on the client from the item alone; when fromItem returns null
        // no screen opens, and the page steps below do nothing because their screen check fails.
        steps.add((Step) ticks -> {
            BookViewScreen.BookAccess pages = BookViewScreen.BookAccess.fromItem(ColonyFossilCore.book());
            if (pages != null) {
                Minecraft.getInstance().setScreen(new BookViewScreen(pages));
            }
            return true;
        });
        // Seven pages. setPage takes a zero-based index, so page 1 is index 0; the index is copied
        // to its own local so each closure keeps its page.
        for (int page = 1; page <= 7; page++) {
            int index = page - 1;
            steps.add((Step) ticks -> {
                Screen current = Minecraft.getInstance().screen;
                if (current instanceof BookViewScreen book) {
                    book.setPage(index);
                }
                return true;
            });
            shot("fossil_book_page" + page,
                    "The Fossil Core's lectern book \"Records of the Deep\", page " + page
                            + " of 7 (the words are lang/en_us.json's book.core_colony.records_of_the_deep.page" + page + ")");
        }
        steps.add((Step) ticks -> {
            // Closes the book so the next group starts with no screen open; keepTheViewClean would
            // otherwise leave a non-pause screen up.
            Minecraft.getInstance().setScreen(null);
            return true;
        });
    }

    /** The Tree Stage with its mist, then the insanity effect's HUD. */
    private static void treeStageShots(Showcase.Stage s) {
        // The Tree Stage scene point; placeTrees is asked for here, and again by planTreeShots for
        // the trees scene.
        Vec3 at = s.at(200.5, 0.0, 124.5);
        server(Showcase::placeTrees);
        camera(at.add(-0.5, 3.6, 13.0), at.add(-0.5, 3.0, 0.0));
        // Two SubCores within 8 blocks horizontally and 4 vertically.
        waitFor("the SubCores to reach the client", () -> subCoresNear(at) >= 2, 100);
        waitFor("the trees scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                100);
        // build up the mist before the shot
        for (int i = 0; i < 8; i++) {
            // Each round is one server step plus a 5-tick wait, 7 ticks in all, so eight rounds
            // spread the puffs over about 56 ticks.
            server(Showcase::puffTrees);
            waitTicks(5);
        }
        shot("subcore_tree_day",
                "The Tree Stage (agent 7B): left a SubCore (since 1.8.8 the Heart's sapling), right a SubCore grown into a tall tree - roots, a trunk of black rot bark with the sapling's strands and glowing seed in it, branches with the Heart's rot leaf clumps (E19 plan B8) - its plume of seeds, and the Tree Stage's mist all round, full here");
        // 1,200 ticks is one minute, longer than the HUD shot takes; the effect is removed again
        // at the end of the group.
        server(server -> server.getPlayerList().getPlayers()
                .forEach(player -> player.addEffect(new MobEffectInstance(ColonyInsanity.effect(), 1200))));
        // The HUD is turned on only for the effect shot; hideGui follows on the next tick.
        steps.add((Step) ticks -> {
            hud = true;
            return true;
        });
        waitTicks(30);
        shot("go_away_hud",
                "Go Away From The Core, Run, Fight, Die with the HUD on: the thralls' dark green-purple wash over the whole screen and its icon top right (The Core Must Grow's picture until the plant textures)");
        steps.add((Step) ticks -> {
            hud = false;
            return true;
        });
        server(server -> server.getPlayerList().getPlayers()
                .forEach(player -> player.removeEffect(ColonyInsanity.effect())));
    }

    /**
     * Counts SubCore entities in a box 8 blocks out horizontally and 4 vertically round the point;
     * 0 when there is no level.
     */
    private static int subCoresNear(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0;
        }
        return mc.level.getEntitiesOfClass(CoreSubCoreEntity.class, new AABB(at, at).inflate(8.0, 4.0, 8.0)).size();
    }

    /** The miasma round a carcass tree, thralls close up, then the effect's HUD. */
    private static void phase7Shots(Showcase.Stage s) {
        // The miasma scene point, shared with the biome and rain plans.
        Vec3 at = s.at(186.5, 0.0, 124.5);
        server(Showcase::placeMiasma);
        camera(at.add(0.0, 3.4, 13.0), at.add(0.0, 1.0, 2.0));
        // Ready when a carcass is within one block of the point and at least two thralls are
        // within reach.
        waitFor("the miasma scene to reach the client", () -> cocoonsNear(at, 1.0) >= 1 && thrallsNear(at) >= 2, 100);
        waitFor("the miasma scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                100);
        // Eight puffs 7 ticks apart, as in the Tree Stage, to build the mist before the wide shot.
        for (int i = 0; i < 8; i++) {
            server(Showcase::puffMiasma);
            waitTicks(5);
        }
        shot("miasma_day",
                "Phase 7's miasma (Oct 16 evening): a pig's carcass tree breathing its seeds - pale specks turning purple, as the Mites' seeds, thickest round the tree and thinning out toward its reach (12 for a middle-sized body since Oct 17), no hard edge; in front, left to right, a thrall villager (mottled green and purple), a plain villager, a thrall pig, a plain pig");
        camera(at.add(0.0, 1.7, 9.0), at.add(0.0, 0.8, 4.0));
        // Four more puffs at the closer camera, since the mist thins between shots.
        for (int i = 0; i < 4; i++) {
            server(Showcase::puffMiasma);
            waitTicks(5);
        }
        shot("thralls_close_day",
                "Thralls close up (\"a darker green and purple overlay, which tints them down\"): left to right a thrall villager, a plain one, a thrall pig, a plain one; since Oct 17 a fixed mottle of green and purple blotches over their own skins, see-through, only where the skin is (\"more like a mix of the two\"), steady");
        // The second effect for its HUD shot, applied to every player by the server.
        server(server -> server.getPlayerList().getPlayers()
                .forEach(player -> player.addEffect(new MobEffectInstance(CoreMustGrow.effect(), 1200))));
        steps.add((Step) ticks -> {
            hud = true;
            return true;
        });
        waitTicks(20);
        shot("core_must_grow_hud",
                "The effect \"The Core Must Grow\" with the HUD on: its icon top right (the Mite Infection's picture until the plant textures)");
        steps.add((Step) ticks -> {
            hud = false;
            return true;
        });
        server(server -> server.getPlayerList().getPlayers()
                .forEach(player -> player.removeEffect(CoreMustGrow.effect())));
    }

    /** The Miasma biome painted round the breathing tree, from outside and inside. */
    private static void miasmaBiomeShots(Showcase.Stage s) {
        // Same point as the miasma scene, so the painted biome surrounds the breathing tree.
        Vec3 at = s.at(186.5, 0.0, 124.5);
        server(Showcase::paintMiasmaBiome);
        camera(at.add(6.0, 5.0, 30.0), at.add(0.0, 1.0, 0.0));
        // The biome paint is given 40 ticks before the drawn-sections wait, which then covers the
        // redrawn land.
        waitTicks(40);
        waitFor("the painted scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                100);
        shot("miasma_biome_outside_day",
                "The Miasma biome (1.8.8, E17) from outside: the land round the breathing tree painted as the Miasma - its grass a diseased olive (#5A6328), easing into the plains' green at the edge as between any two biomes; the fog and sky still the plains' out here");
        camera(at.add(2.0, 2.2, 9.0), at.add(-1.0, 2.5, -8.0));
        // The inside frame waits longer, 60 ticks, before checking the sections again.
        waitTicks(60);
        waitFor("the inside to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        shot("miasma_biome_inside_day",
                "Inside the Miasma biome: the fog the miasma's sickly green (#809E4D) and the sky a rot mud (#655645), eased in round the camera as walking into another biome; olive grass, faint seeds drifting in the air (the biome's own, 0.003); in play the mod's thick fog closes in on top of this");
        server(Showcase::unpaintMiasmaBiome);
        waitTicks(20);
    }

    /** Captured mobs carried and dragged, then the drag walk. */
    private static void capturedShots(Showcase.Stage s) {
        // The captured scene point; the three carriers stand round it.
        Vec3 at = s.at(168.5, 0.0, 124.5);
        server(Showcase::placeCaptured);
        camera(at.add(-5.0, 3.4, 7.5), at.add(0.0, 1.3, 0.0));
        // capturedNear counts mobs that ColonyCarry reports as captured within the box; three are
        // needed.
        waitFor("the captured mobs to reach the client", () -> capturedNear(at) >= 3, 100);
        waitFor("the captured scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                100);
        waitTicks(20);
        shot("captured_day",
                "A captured mob (Oct 17, \"I want it to actually look like the mob is captured\"): left to right a Brute, a Worker and a Barge facing the camera; the Brute and the Barge carry a skeleton across the back - limp, face down, crosswise, its head hanging, bound by three vine bands in the cocoon's skin; the Worker drags its skeleton behind it (1.8.8)");
        camera(at.add(1.5, 2.6, 5.0), at.add(0.0, 1.5, 0.0));
        shot("captured_close_day",
                "Closer, from the front-right: the two skeletons lying across the backs, the vine bands round their legs, waists and chests");
        camera(at.add(-2.0, 2.2, -4.2), at.add(0.0, 0.4, -0.9));
        shot("captured_drag_day",
                "The Worker drags its captured skeleton (1.8.8, \"B for workers\"): on its back on the ground behind the Worker, feet toward it, head lolled to one side, bound by the vine bands, a dark vine rope from the Worker's right hand to its ankles - L3: the skeleton lies nearer than the rope's reach, so the rope hangs slack, sagging");
        // The drag lane follows as part of this group.
        dragShots(s);
    }

    /** A Worker dragging its captured body along a lane: walking, turning, and stopped with the rope slack. */
    private static void dragShots(Showcase.Stage s) {
        // The lane's base; the waits below read the dragger's position relative to it.
        Vec3 base = s.at(164.5, 0.0, 131.5);
        server(Showcase::placeDragWalk);
        camera(base.add(2.4, 1.5, 3.9), base.add(2.4, 0.35, 0.0));
        // The dragging Worker must be found and every section drawn; up to 200 ticks.
        waitFor("the dragging Worker to reach the client",
                () -> dragger(base) != null && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 200);
        // caught mid-stride, moving east through the frame
        waitFor("the dragging Worker to walk the lane", () -> {
            // Moving east: x between 3.1 and 3.6 blocks past base, and more than 0.05 blocks
            // further east than on the previous tick. 700 ticks, 35 seconds, since it has to walk
            // there.
            Entity worker = dragger(base);
            return worker != null && worker.getX() - base.x > 3.1 && worker.getX() - base.x < 3.6
                    && worker.getX() - worker.xo > 0.05;
        }, 700);
        shotNow("drag_walk_day",
                "L3, the drag with physics: the Worker walks east along the lane (left to right), its skeleton trailing behind it on the ground on its back, feet first, the vine rope from its right hand to the ankles pulled nearly straight");
        camera(base.add(5.6, 5.2, 5.4), base.add(7.2, 0.0, 1.4));
        waitFor("the dragging Worker to come round the turn", () -> {
            // Round the turn: more than 7.8 east of base, 2.0 to 2.5 south of it and moving south
            // by more than 0.05 blocks a tick.
            Entity worker = dragger(base);
            return worker != null && worker.getX() - base.x > 7.8 && worker.getZ() - base.z > 2.0
                    && worker.getZ() - base.z < 2.5 && worker.getZ() - worker.zo > 0.05;
        }, 700);
        shotNow("drag_turn_day",
                "Just round the turn, from above the south-west: the Worker heads south (toward the camera), the skeleton still coming round the corner behind it, swung across, the rope angled back to it");
        camera(base.add(10.9, 1.5, 5.0), base.add(7.9, 0.35, 5.0));
        // stopped: no movement along Z since the last tick
        waitFor("the dragging Worker to stand facing its body", () -> {
            // Stopped: 4.0 to 5.95 blocks south of base with less than 0.001 blocks of movement
            // along z since the previous tick.
            Entity worker = dragger(base);
            return worker != null && worker.getZ() - base.z < 5.95 && worker.getZ() - base.z > 4.0
                    && Math.abs(worker.getZ() - worker.zo) < 0.001;
        }, 700);
        // 15 ticks after it stops before the slack shot.
        waitTicks(15);
        shot("drag_slack_day",
                "Stopped: the Worker turned round to face its skeleton and stepped back toward it, so the rope hangs slack, sagging toward the ground between its hand and the ankles; the skeleton lies where the last pull left it");
    }

    /** The first Worker in the lane carrying a captured body, or null. */
    private static Entity dragger(Vec3 base) {
        // Reads the client level, so it returns null before the level exists.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        // The box runs from 2 blocks west, down and north of base to 12 east, 4 up and 10 south;
        // only Workers carrying a captured body count, and the first in the list is returned.
        List<CoreWorkerEntity> near = mc.level.getEntitiesOfClass(CoreWorkerEntity.class,
                new AABB(base.add(-2.0, -2.0, -2.0), base.add(12.0, 4.0, 10.0)),
                worker -> ColonyCarry.carriesCaptured(worker));
        return near.isEmpty() ? null : near.get(0);
    }

    /**
     * Counts mobs that ColonyCarry reports as captured in a box 8 out horizontally and 4
     * vertically; 0 with no level.
     */
    private static int capturedNear(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0;
        }
        return mc.level.getEntitiesOfClass(Mob.class, new AABB(at, at).inflate(8.0, 4.0, 8.0), ColonyCarry::captured)
                .size();
    }

    /**
     * Counts living entities carrying the thrall data attachment in a box 8 out horizontally and 3
     * vertically; 0 with no level.
     */
    private static int thrallsNear(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0;
        }
        return mc.level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(8.0, 3.0, 8.0),
                body -> body.hasData(ColonyThralls.THRALL)).size();
    }

    /** The Core Detector held in hand, then the book it gives, page by page. */
    private static void detectorShots(Vec3 core) {
        // Runs on the server for every player: creative with flight so the camera can float, and
        // slot 0 filled with the detector and selected.
        server(server -> server.getPlayerList().getPlayers().forEach(player -> {
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            player.getInventory().selected = 0;
            player.getInventory().setItem(0, new ItemStack(ModBlocks.CORE_DETECTOR));
            // The packet tells the client to select slot 0 too, so the held item drawn on screen
            // is the detector.
            player.connection.send(new ClientboundSetCarriedItemPacket(0));
        }));
        // The camera is placed relative to the core point the caller passes in, the meteor's
        // landing.
        camera(core.add(24.0, 6.0, 18.0), core.add(-12.0, 4.0, 6.0));
        steps.add((Step) ticks -> {
            hud = true;
            return true;
        });
        waitTicks(30);
        shot("detector_held",
                "The Core Detector (Phasometer) held: its needle toward the nearest Core, the action bar reading its distance, way, phase and biomass band; the book it gave in the hotbar");
        // The HUD goes off in the same step that opens the book, so the book shots are taken with
        // the GUI hidden behind the screen.
        steps.add((Step) ticks -> {
            hud = false;
            BookViewScreen.BookAccess pages = BookViewScreen.BookAccess.fromItem(CoreDetectorItem.book());
            if (pages != null) {
                Minecraft.getInstance().setScreen(new BookViewScreen(pages));
            }
            return true;
        });
        // Three pages, zero-based index as with the lectern book.
        for (int page = 1; page <= 3; page++) {
            int index = page - 1;
            steps.add((Step) ticks -> {
                Screen current = Minecraft.getInstance().screen;
                if (current instanceof BookViewScreen book) {
                    book.setPage(index);
                }
                return true;
            });
            shot("detector_book_page" + page,
                    "The book the Core Detector gives, \"The Core Tree\", page " + page
                            + " of 3 (the words are lang/en_us.json's book.core_colony.core_tree.page" + page + ")");
        }
        steps.add((Step) ticks -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        // Spectator again after the detector scene, which the following groups rely on to float
        // without colliding.
        server(server -> server.getPlayerList().getPlayers().forEach(player -> player.setGameMode(GameType.SPECTATOR)));
    }

    /** Open the note book and screenshot it, then spectate again. */
    private static void planNoteShots() {
        // The server opens the note; the client wait ends once a book screen shows, up to 200
        // ticks.
        server(Showcase::openNote);
        waitFor("the note to open", () -> Minecraft.getInstance().screen instanceof BookViewScreen, 200);
        shot("note_page", "The Message Capsule's note \"What Fell Here\" opened: its one page, page 1 of 1 "
                + "(the words are lang/en_us.json's book.core_colony.capsule_note.page1)");
        steps.add(timer -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        // Back to spectator after the note screen is closed.
        server(Showcase::spectate);
    }

    /** Put the players in creative mode and screenshot the mod's creative tab. */
    private static void creativeShots() {
        // Creative with flight so the creative inventory can be opened.
        server(server -> server.getPlayerList().getPlayers().forEach(player -> {
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }));
        waitTicks(10);
        // Select the mod's tab before opening the creative screen.
        steps.add(timer -> {
            // With no player the step simply completes, and the next shot shows whatever is on
            // screen.
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return true;
            }
            try {
                // selectedTab is a static field, so set takes null as the instance; if the field
                // cannot be read the warning is logged and the screen opens on its default tab.
                Field selected = CreativeModeInventoryScreen.class.getDeclaredField("selectedTab");
                selected.setAccessible(true);
                selected.set(null, ModBlocks.ITEM_GROUP);
            } catch (ReflectiveOperationException exception) {
                ObriRoMod.LOGGER.warn("Showcase: the creative screen's tab could not be chosen: {}", exception.toString());
            }
            // Rebuild the tabs with this game's flags and registry access so the tab shows its items
            FeatureFlagSet features = mc.player.connection.enabledFeatures();
            // true asks for the operator-only items too; the tabs are rebuilt with this world's
            // features and registries before the screen reads them.
            CreativeModeTabs.tryRebuildTabContents(features, true, mc.player.level().registryAccess());
            // The screen opens on the tab set above; the next shot waits 11 ticks before grabbing.
            mc.setScreen(new CreativeModeInventoryScreen(mc.player, features, true));
            return true;
        });
        shot("creative_tab", "The Core Colony creative tab: every block (Infested Ground alive and grey, its stairs), "
                + "the Colony Lens, the ten spawn eggs, the old Core Cobblestone last");
        steps.add(timer -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        server(server -> server.getPlayerList().getPlayers().forEach(player -> player.setGameMode(GameType.SPECTATOR)));
    }

    /** The config screen, its Server page, and that page's Units section. */
    private static void configShots() {
        // Open the config screen directly, as Esc, Mods, Core Colony, Config would
        steps.add(timer -> {
            // The mod's configuration screen is opened directly with a null parent; ifPresent
            // leaves the screen unchanged when the mod id is not found.
            Minecraft mc = Minecraft.getInstance();
            ModList.get().getModContainerById("core_colony")
                    .ifPresent(container -> mc.setScreen(new ConfigurationScreen(container, null)));
            return true;
        });
        shot("config_sections", "The config screen (Esc, Mods, Core Colony, Config): the Server page with its 14 sections");
        steps.add(timer -> {
            // Looks for a button whose label contains Units; without one it logs and the next shot
            // shows the page unchanged.
            if (!press(Minecraft.getInstance().screen, "Units")) {
                ObriRoMod.LOGGER.warn("Showcase: no Units button on the config screen");
            }
            return true;
        });
        shot("config_units", "The config's Units section: each value with its box, the defaults the numbers of before");
        steps.add(timer -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
    }

    /** Press the first button whose label contains {@code label}, in the order the screen lists its children. */
    private static boolean press(ContainerEventHandler parent, String label) {
        // A null screen has nothing to press.
        if (parent == null) {
            return false;
        }
        // Depth-first: a nested container is searched fully before the next sibling, so the first
        // match in that walk wins.
        for (GuiEventListener child : parent.children()) {
            if (child instanceof Button button && button.getMessage().getString().contains(label)) {
                // onPress runs the button's action directly, without a mouse event.
                button.onPress();
                return true;
            }
            if (child instanceof ContainerEventHandler inner && press(inner, label)) {
                return true;
            }
        }
        return false;
    }

    private static void roomShots(Showcase.Stage s) {
        // Same core point as the tendril and worm scenes.
        Vec3 core = s.at(-95.5, 46.5, -95.5);
        server(Showcase::placeRooms);
        // roomsShown needs the storage room's position and a non-air block there on the client; up
        // to 200 ticks.
        waitFor("the rooms to reach the client", ShowcaseClient::roomsShown, 200);
        camera(core.add(0.0, 46.0, 40.0), core.add(0.0, 0.0, -3.0));
        waitTicks(40);
        shot("rooms_overview_day", "The colony's storage room by the dome from high above the south, "
                + "its own Infested Ground road to a gate of the dome (all roads lead to it), on the tendrils' ground");
        // Camera 12 blocks out from the room, 5.4 to one side and 7 up.
        roomCamera(Showcase::storageRoomAt, core, 12.0, 7.0); // the storage room's pavilion, close up
        shot("rooms_storage_room_day", "The storage room beside it, as before: the quartz pavilion with its twelve chests "
                + "and four stair entries");
    }

    /**
     * The Core Glow Pods, the dome's and the arms', by night and by day: an overview from high above, two shots
     * inside the dome, an arm's pods along its veins, and one pod close at midnight and by day.
     */
    private static void planGlowShots(Showcase.Stage s) {
        Vec3 core = s.at(200.5, 12.0, -249.5);
        // Midnight for the night shots
        server(server -> Showcase.setDayTime(server, 18000L));
        // The high overview eye is set before the pods are placed so that area is loaded and drawn
        // when they arrive.
        camera(core.add(30.0, 30.0, 30.0), core);
        waitTicks(40);
        server(Showcase::placeGlowPods);
        // At least eight arm pods reported and every section drawn, up to 600 ticks.
        waitFor("the glow pods to be placed and drawn",
                () -> Showcase.glowArmPods().size() >= 8 && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                600);
        waitTicks(60);
        shot("glow_overview_night", "The Phase 4 colony from high above the south-east at midnight: the dark dome, "
                + "its tendrils' disc and four arms on the grass, and a Glow Pod every 8 blocks along each arm's "
                + "middle - the only lights");
        camera(core.add(3.6, 1.2, 3.4), core.add(-3.0, 4.2, -2.4)); // the south-east wall, a step inside the dome
        waitTicks(30);
        shot("glow_dome_inside_night", "Inside the dome at midnight, lit only by its Glow Pods: one on the wall "
                + "at each compass point (Core height + 3) and nine hanging under the roof - no torch, no lantern");
        camera(core.add(0.5, 1.0, 3.0), core.add(0.0, 7.0, -0.8)); // looking up at the roof
        waitTicks(20);
        shot("glow_dome_roof_night", "Inside the dome looking up at midnight: the ring of eight pods under the roof "
                + "and the one under its top, each hanging from the shell on its stalk");
        steps.add(timer -> {
            // From beyond the third pod: along is the unit direction from pod 0 to pod 2, the eye
            // 5 blocks past pod 2 along it, 4 to the side and 2.6 up, looking back at pod 0. With
            // pods running due east, along is (1, 0, 0), side is (0, 0, 1) and the eye ends 4
            // blocks south.
            List<BlockPos> pods = Showcase.glowArmPods();
            // With fewer than three pods the camera stays where it was.
            if (pods.size() < 3) {
                return true;
            }
            Vec3 near = Vec3.atBottomCenterOf(pods.get(0));
            Vec3 far = Vec3.atBottomCenterOf(pods.get(2));
            Vec3 along = far.subtract(near).normalize();
            Vec3 side = new Vec3(-along.z, 0.0, along.x);
            eye = far.add(along.scale(5.0)).add(side.scale(4.0)).add(0.0, 2.6, 0.0);
            look(eye, near.add(0.0, 0.4, 0.0)); // from beyond the third pod and to one side, back toward the first
            return true;
        });
        waitTicks(30);
        shot("glow_arm_night", "Along an arm at midnight, from near its tip back toward the dome: its pods every "
                + "8 blocks on the veins, pale sap-green on their stalks");
        steps.add(timer -> {
            List<BlockPos> pods = Showcase.glowArmPods();
            if (pods.isEmpty()) {
                return true;
            }
            // The first pod, seen from 1.3 east, 0.7 up and 1.1 south.
            Vec3 pod = Vec3.atBottomCenterOf(pods.get(0));
            eye = pod.add(1.3, 0.7, 1.1);
            look(eye, pod.add(0.0, 0.3, 0.0)); // square to the pod on its short stalk over an arm's vein
            return true;
        });
        waitTicks(20);
        shot("glow_pod_close_night", "A Glow Pod on an arm's vein close at midnight: the swollen pod on its short "
                + "black stalk, its light showing between its ribs");
        // The same pod by day: it stays where it was looked at, the world around it changes
        server(server -> Showcase.setDayTime(server, 6000L));
        // The camera is left in place, so the day frame matches the night one exactly.
        waitTicks(20);
        shot("glow_pod_close_day", "The same pod by day: pale sap-green with olive ribs, a bile blush low down, "
                + "on a stalk of black bark");
        // Same framing as the night arm shot, recomputed from the pod list.
        steps.add(timer -> {
            List<BlockPos> pods = Showcase.glowArmPods();
            if (pods.size() < 3) {
                return true;
            }
            Vec3 near = Vec3.atBottomCenterOf(pods.get(0));
            Vec3 far = Vec3.atBottomCenterOf(pods.get(2));
            Vec3 along = far.subtract(near).normalize();
            Vec3 side = new Vec3(-along.z, 0.0, along.x);
            eye = far.add(along.scale(5.0)).add(side.scale(4.0)).add(0.0, 2.6, 0.0);
            look(eye, near.add(0.0, 0.4, 0.0));
            return true;
        });
        waitTicks(20);
        shot("glow_arm_day", "The arm by day: its pods every 8 blocks along the veins");
    }

    /**
     * The grown Core Bulb by day, from outside, at its gate and inside, and its glowing shell at midnight.
     */
    private static void planBulbShots(Showcase.Stage s) {
        Vec3 bulb = grown(s);
        // Noon for the bulb's outside views.
        server(server -> Showcase.setDayTime(server, 6000L)); // noon
        camera(bulb.add(15.0, 8.0, 17.0), bulb.add(0.0, 5.0, 0.0));
        waitTicks(40);
        server(Showcase::placeGrownRooms);
        // grownShown is the same glow-pod check used in the full tour; up to 200 ticks here.
        waitFor("the Bulb to reach the client", ShowcaseClient::grownShown, 200);
        waitFor("the Bulb to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 200);
        waitTicks(20); // and for it to be meshed
        shot("bulb_day", "The Bulb grown, from the south-east: swollen out over its 11-wide floor to 13 across "
                + "at its belly, closing to a sharp tip 14 over the ground; Infested Ground round its foot, "
                + "Glowing Core Shell set in its skin in two rings and under the tip; its gate is on the far "
                + "side");
        camera(bulb.add(-19.0, 5.0, 8.0), bulb.add(-5.0, 4.0, 0.0)); // square to the gate, its stub in front
        shot("bulb_gate_day", "The Bulb from the west-south-west, past the egg its gate faces: the Core Mesh "
                + "gate, 3 wide and 3 high, under the swollen lip of the belly, its Infested Ground stairs, the "
                + "road's stub in front");
        // The interior by day, from just inside the gate
        camera(bulb.add(-3.0, 2.6, -1.6), bulb.add(2.5, 2.0, 1.5));
        // Same camera points as the full tour's inside shots.
        shot("bulb_inside_day", "Inside the Bulb from just inside the gate: the double chest in the middle facing "
                + "the gate and double chests two high against the other walls (14 Infested Chests), lit only by "
                + "its glowing shell");
        camera(bulb.add(-1.8, 1.9, 1.8), bulb.add(0.2, 11.0, 0.2)); // up into the egg: the hollow closing to its tip
        shot("bulb_inside_up_day", "Inside the Bulb looking up: the swollen belly over the walls and the hollow "
                + "closing in to its tip");
        // Night
        server(server -> Showcase.setDayTime(server, 18000L));
        // Midnight for the last frame, same eye as the first.
        camera(bulb.add(15.0, 8.0, 17.0), bulb.add(0.0, 5.0, 0.0));
        waitTicks(20);
        shot("bulb_night", "The Bulb at midnight: its glowing shell in two rings and under the tip, the veins "
                + "round its foot glimmering");
    }

    /**
     * The three stages of a colony's growth by day: Phase 1 Rooting with its root ring, Phase 2 Budding with its
     * shell growing, and Phase 3 Awakening with its worms outside the shell.
     */
    private static void planStageShots(Showcase.Stage s) {
        // Three Cores 100 blocks apart along x, one for each phase shown.
        Vec3 rooting = s.at(0.5, 12.0, -359.5);
        Vec3 budding = rooting.add(100.0, 0.0, 0.0);
        Vec3 awakening = rooting.add(200.0, 0.0, 0.0);
        server(server -> Showcase.setDayTime(server, 6000L));
        camera(rooting.add(9.0, 14.0, 11.0), rooting);
        waitTicks(40);
        server(Showcase::placeStages);
        // stagesPlaced must report all three and every section must be drawn, up to 600 ticks.
        waitFor("the stages to be placed and drawn",
                () -> Showcase.stagesPlaced() >= 3 && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                600);
        waitTicks(40);
        shot("stages_rooting_ring_day", "Phase 1, Rooting, from above the south-east: the root ring's dark veins "
                + "running out across the grass to 6 blocks round the Core, its first creatures by it (two "
                + "Gardeners, a Brute and a Scout Guard)");
        camera(rooting.add(-6.5, 2.2, 7.5), rooting.add(0.0, 0.3, 0.0)); // from the ground, south-west
        waitTicks(20);
        shot("stages_rooting_ground_day", "Phase 1 from the ground, south-west: the veins in the grass reaching out "
                + "from under the Core, a Gardener and the Guards");
        camera(budding.add(14.0, 9.0, 16.0), budding.add(0.0, 1.5, 0.0));
        waitTicks(60);
        shot("stages_budding_shell_day", "Phase 2, Budding: the shell growing by itself from the ground up round "
                + "the Core, its lower rows whole, the bud's upper rows still open");
        camera(awakening.add(18.0, 16.0, 20.0), awakening);
        // Up to 1,200 ticks, one minute, for a first worm to come out.
        waitFor("a worm out", () -> !Showcase.stageWorms().isEmpty(), 1200);
        waitTicks(400); // give the worms time to eat the grass into veins
        shot("stages_awakening_worms_day", "Phase 3, Awakening, from above the south-east: the complete shell, and "
                + "outside it the vein the Core ran out to each worm, the worms eating the grass round the shell "
                + "into veins");
        // From outside the first worm: away points horizontally from the awakening Core to the
        // worm, and the eye stands 4 further out, 2.5 to the side and 2.5 up. With no worm listed
        // the camera stays put.
        steps.add(timer -> {
            List<Vec3> worms = Showcase.stageWorms();
            if (worms.isEmpty()) {
                return true;
            }
            Vec3 worm = worms.get(0);
            Vec3 away = new Vec3(worm.x - awakening.x, 0.0, worm.z - awakening.z).normalize();
            eye = worm.add(away.scale(4.0)).add(new Vec3(-away.z, 0.0, away.x).scale(2.5)).add(0.0, 2.5, 0.0);
            look(eye, worm); // from outside the worm, the shell behind it
            return true;
        });
        waitTicks(20);
        shot("stages_awakening_worm_close_day", "A Phase 3 worm close, outside the shell: its body on the veins it "
                + "has eaten, the shell behind");
    }

    /**
     * The grove round a Phase 3 shell and its Grafting Root: an overview from above the south-east, the ring from
     * outside it, a Harvester at a grown tree's foot, and the Grafting Root inside the dome and close up, by day
     * and at midnight.
     */
    private static void planGroveShots(Showcase.Stage s) {
        // root and display are the two Grafting Root points: one inside the dome, one out on the
        // grass.
        Vec3 core = s.at(80.5, 12.0, -249.5);
        Vec3 root = core.add(0.0, 0.5, -3.0); // the Grafting Root, three north of the Core
        Vec3 display = core.add(16.0, 0.5, 3.0); // a second Grafting Root on the grass for the close-up
        // Noon
        server(server -> Showcase.setDayTime(server, 6000L));
        // The high south-east eye is set first so the area is loaded when the grove is placed.
        camera(core.add(20.0, 24.0, 24.0), core); // high over the south-east
        waitTicks(40);
        server(Showcase::placeGrove);
        // At least 12 grove spots reported and all sections drawn, up to 600 ticks.
        waitFor("the grove to be placed and drawn",
                () -> Showcase.groveSpots().size() >= 12 && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                600);
        waitTicks(40);
        shot("grove_overview_day", "The grove from high above the south-east: the Phase 3 shell, and round it "
                + "outside the shell 12 Core Oak Saplings on their veins (Infested Ground), every third grown "
                + "into an oak, off the gates' lanes and the arms' diagonals");
        camera(core.add(-21.0, 4.5, 7.0), core.add(-9.0, 1.5, 0.0)); // from outside the ring, west of the shell
        shot("grove_ring_day", "The grove from outside its ring, west of the shell: saplings and grown oaks "
                + "on their veins, the shell behind");
        // A Harvester at a grown oak's foot
        steps.add(timer -> {
            // From the first grove spot: away points from the Core out to the tree, the eye 5.5
            // further out, 2.5 round and 1.3 up, aiming 1.2 out and 1.2 up the tree.
            List<BlockPos> spots = Showcase.groveSpots();
            if (spots.isEmpty()) {
                return true;
            }
            Vec3 tree = Vec3.atBottomCenterOf(spots.get(0));
            Vec3 away = new Vec3(tree.x - core.x, 0.0, tree.z - core.z).normalize();
            Vec3 round = new Vec3(-away.z, 0.0, away.x);
            eye = tree.add(away.scale(5.5)).add(round.scale(2.5)).add(0.0, 1.3, 0.0);
            look(eye, tree.add(away.scale(1.2)).add(0.0, 1.2, 0.0)); // square to the tree, its Harvester beside it
            return true;
        });
        waitTicks(30);
        shot("grove_harvester_day", "A Harvester Gardener at a grown grove oak's foot, looking up into its "
                + "crown (it takes the whole tree, logs and leaves, to feed the Core), the shell behind");
        camera(core.add(2.4, 1.5, -0.6), root);
        waitTicks(20);
        shot("grafting_root_inside_day", "Inside the dome by day: the Grafting Root three north of the Core, "
                + "a knotted root mass with a pale sap-green seam (it grows the grove's Core Saplings from "
                + "biomass)");
        camera(display.add(2.2, 1.3, 2.4), display); // from the south-east
        waitTicks(20);
        shot("grafting_root_close_day", "The Grafting Root close by day (a second one set on the grass for the "
                + "picture): black bark roots wound round each other, a sap-green seam down each side and across the top");
        // Midnight with the camera unchanged, so the seam's glow is compared with the day frame.
        server(server -> Showcase.setDayTime(server, 18000L)); // its seam the only light in the close-up
        waitTicks(20);
        shot("grafting_root_close_night", "The Grafting Root at midnight: only its seam glows, a dim sickly "
                + "sap-green");
        camera(core.add(2.4, 1.5, -0.6), root); // back inside the dome
        waitTicks(20);
        shot("grafting_root_inside_night", "Inside the dome at midnight: the Grafting Root's seam the one "
                + "light by the Core");
        // Back to noon for the shots after this one
        server(server -> Showcase.setDayTime(server, 6000L));
    }

    /** Move the camera {@code out} blocks out from {@code room}, off to one side and {@code up} high, looking at it. */
    private static void roomCamera(Supplier<BlockPos> room, Vec3 core, double out, double up) {
        // The room's position is read when the step runs, after the earlier server step had its
        // turn; a null position leaves the camera where it was.
        steps.add(timer -> {
            BlockPos at = room.get();
            if (at == null) {
                return true;
            }
            Vec3 middle = Vec3.atBottomCenterOf(at);
            Vec3 away = new Vec3(middle.x - core.x, 0.0, middle.z - core.z).normalize();
            Vec3 round = new Vec3(-away.z, 0.0, away.x);
            // away points from the Core to the room and round is its horizontal perpendicular.
            // With out 12 and up 7 the eye stands 12 out, 5.4 round and 7 up, looking at a point
            // one block above the room's base.
            eye = middle.add(away.scale(out)).add(round.scale(out * 0.45)).add(0.0, up, 0.0);
            look(eye, middle.add(0.0, 1.0, 0.0));
            return true;
        });
        // The 30-tick wait is part of every roomCamera call.
        waitTicks(30);
    }

    /** Whether the storage room's block has reached the client level. */
    private static boolean roomsShown() {
        // Needs both a level and a reported storage position; air there means the room is not on
        // the client yet.
        Minecraft mc = Minecraft.getInstance();
        BlockPos storage = Showcase.storageRoomAt();
        return mc.level != null && storage != null && !mc.level.getBlockState(storage).isAir();
    }

    private static void wormShots(Showcase.Stage s) {
        // The same core point as the tendril scene; the worms are searched for round it.
        Vec3 core = s.at(-95.5, 46.5, -95.5);
        // Wait for a worm well out from the Core.
        waitFor("a worm 8 steps out on the land", () -> {
            // first() + head() is what someWorm ranks by; 8 or more is taken as far enough out. Up
            // to 1,200 ticks.
            CoreWormEntity worm = someWorm(core);
            return worm != null && worm.first() + worm.head() >= 8.0;
        }, 1200);
        // And for one with most of its body out of the ground.
        waitFor("a worm arching out of the ground", () -> {
            // At least 7 of the 11 spine points in cells with no collision shape.
            CoreWormEntity worm = someWorm(core);
            return worm != null && outOfTheGround(worm) >= 7;
        }, 400);
        // Low and close beside the worm.
        steps.add(timer -> {
            // rideBeside runs on each tick of this step, so the camera follows the worm while it
            // moves.
            rideBeside(someWorm(core), 3.2, 1.1);
            // Completes on the fifth call (timer 4), so the camera tracks the worm for five ticks
            // before the grab.
            return timer >= 4; // let the render catch up with the move
        });
        shotNow("worms_close_day", "A colony worm from beside it, low over the ground (Oct 14): a free creature "
                + "5 blocks long in 10 round segments, thickest in the middle and tapering to both ends, dark "
                + "obsidian with faint magenta rings at its joints, swaying slowly as it weaves out of the "
                + "ground and back in; the grass it has crossed turned to core veins");
        // Higher up, over its trail.
        steps.add(timer -> {
            // Same follow with the eye 8 out and 6 up.
            rideBeside(someWorm(core), 8.0, 6.0);
            return timer >= 4;
        });
        shotNow("worms_trail_day", "The same worm from higher up: its body arching over the ground, the trail "
                + "of core veins it leaves on the grass behind it (each step at most 2 blocks aside and 2 up "
                + "or down: the 5x5x1 slice ahead of it)");
    }

    /** Move the camera {@code out} blocks to the side of the worm's body and {@code up} above it, and watch it. */
    private static void rideBeside(CoreWormEntity worm, double out, double up) {
        // With no worm found the camera keeps its last position.
        if (worm == null) {
            return;
        }
        // spine is indexed 0 to 10 below, so it holds at least 11 points; point 5 is the middle of
        // the body.
        Vec3[] spine = worm.spine(worm.head(), 10);
        Vec3 middle = spine[5];
        Vec3 along = spine[0].subtract(spine[10]);
        double flat = Math.hypot(along.x, along.z);
        // side is the body line's horizontal perpendicular: with along (3, 0, 4), flat is 5 and
        // side is (-0.8, 0, 0.6). A body running straight up or down has no horizontal direction,
        // so east is used.
        Vec3 side = flat < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(-along.z / flat, 0.0, along.x / flat);
        eye = middle.add(side.scale(out)).add(0.0, up, 0.0);
        look(eye, middle);
    }

    /** How many of the worm's spine points are in a cell with no collision shape. */
    private static int outOfTheGround(CoreWormEntity worm) {
        // No level check here: this is only called from a waitFor condition after someWorm
        // returned a worm, which needs a level.
        Minecraft mc = Minecraft.getInstance();
        int open = 0;
        for (Vec3 at : worm.spine(worm.head(), 10)) {
            // Each spine point's containing block is tested, so points in leaves, grass or air all
            // count as open if the block has no collision shape.
            if (mc.level.getBlockState(BlockPos.containing(at))
                    .getCollisionShape(mc.level, BlockPos.containing(at)).isEmpty()) {
                open++;
            }
        }
        return open;
    }

    /** The worm with a body near {@code core} that has gone furthest out, or null if there is none. */
    private static CoreWormEntity someWorm(Vec3 core) {
        // The worm list is re-scanned on every call, so the follow steps pick up whichever worm is
        // furthest out on that tick.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        CoreWormEntity best = null;
        for (CoreWormEntity worm : mc.level.getEntitiesOfClass(CoreWormEntity.class,
                new AABB(core, core).inflate(48.0))) {
            // Worms with no body are skipped; on a tie the one found first is kept.
            if (worm.hasBody() && (best == null || worm.first() + worm.head() > best.first() + best.head())) {
                best = worm;
            }
        }
        return best;
    }

    // --- Tendrils ---

    /** Stage 4's tendrils by day and at night, then the large root under the platform. */
    private static void tendrilShots(Showcase.Stage s) {
        Vec3 core = s.at(-95.5, 46.0, -95.5);
        // From high above the south: the disc and all four arms.
        Vec3 armsEye = core.add(0.0, 36.0, 30.0);
        // armsEye is 36 above and 30 south of the Core, looking just north of it.
        Vec3 armsLook = core.add(0.0, 0.0, -1.0);
        // From under the platform's south-east side: the root.
        Vec3 rootEye = core.add(26.0, -20.0, 18.0);
        // rootEye sits 26 east, 20 below and 18 south of the Core, looking at a point 22 below it.
        Vec3 rootLook = core.add(0.0, -22.0, 0.0);

        // Noon, with the usual 5,000 to 7,000 window check on the client.
        server(server -> Showcase.setDayTime(server, 6_000L));
        waitFor("day to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24_000L;
            return time >= 5_000L && time <= 7_000L;
        }, 100);
        camera(armsEye, armsLook);
        waitTicks(40);
        server(Showcase::placeTendrils);
        waitFor("the tendrils' site to reach the client", ShowcaseClient::tendrilSiteShown, 200);
        // Once the tendrils have started, their clock is moved on to 4900 (about 4 minutes in).
        waitFor("the tendrils to start", () -> Showcase.tendrilClock() >= 0L, 100);
        // Once started, the server moves the clock to 4,900 ticks; the next wait checks the clock
        // has reached it, up to 600 ticks.
        server(server -> Showcase.advanceTendrils(server, 4_900L));
        waitFor("the tendrils' clock to reach 4900", () -> Showcase.tendrilClock() >= 4_900L, 600);
        waitTicks(40);
        shot("tendrils_arms_day",
                "Stage 4's tendrils grown (about 4 minutes in), from high above the south: the disc"
                        + " of infested ground round the dome (to 11 blocks from the Core) and the four"
                        + " arms on the diagonals between the gates, 5 wide at the disc to a point 32"
                        + " blocks out, ragged edges; the north-west arm goes round the oak's trunk"
                        + " (left, behind), the south-west arm stops at the pond and goes on past it"
                        + " (left, front)");

        // The south-east arm and the disc from close.
        camera(core.add(17.0, 5.0, 21.0), core.add(9.0, -1.0, 10.0));
        // A closer frame of the south-east arm and the disc.
        waitTicks(40);
        shot("tendrils_veins_day",
                "The core veins by day from close (Oct 11, L1): tuff-like dark grey speckled"
                        + " stone with faint thin magenta-violet veins running on from block to block");

        server(server -> Showcase.setDayTime(server, 18_000L));
        waitFor("night to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24_000L;
            return time >= 17_000L && time <= 19_000L;
        }, 100);
        // The same close angle at night.
        camera(core.add(17.0, 5.0, 21.0), core.add(9.0, -1.0, 10.0));
        // Same angle at midnight.
        waitTicks(40);
        shot("tendrils_veins_night",
                "The core veins at night (Oct 11, L1): the south-east arm and the disc from close,"
                        + " the faint vein network glowing and pulsing slowly (light 3), joined from"
                        + " block to block");

        camera(armsEye, armsLook);
        waitTicks(20);
        shot("tendrils_arms_night",
                "The whole X at night from high above the south: the disc and the four arms glowing"
                        + " magenta");

        // Back to noon for the root shot.
        server(server -> Showcase.setDayTime(server, 6_000L));
        waitFor("day to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24_000L;
            return time >= 5_000L && time <= 7_000L;
        }, 100);
        // The stone round the large root cut away for the picture, night vision for the shade.
        server(Showcase::cutAwayRoot);
        // Night vision on for the root shot only; switched off right after.
        server(server -> Showcase.nightVision(server, true));
        camera(rootEye, rootLook);
        waitTicks(40);
        shot("tendrils_root_day",
                "The large tendril, down like a root, seen from under the platform's south-east"
                        + " side (the stone round it taken away for the picture, night vision for"
                        + " the shade): 40 layers of infested ground from under the dome's floor,"
                        + " 7 wide at the top narrowing to 1, bent about 6 blocks over in one curve");
        server(server -> Showcase.nightVision(server, false));
    }

    /** Whether the tendrils' site has reached the client: the Core in place with veins under it. */
    private static boolean tendrilSiteShown() {
        // Reads the static stage; false with no level.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // The Core block and a vein-tagged block right under it.
        BlockPos core = BlockPos.containing(stage.at(-96.0, 46.0, -96.0));
        return mc.level.getBlockState(core).is(ModBlocks.CORE)
                && mc.level.getBlockState(core.below()).is(ColonyVeins.TAG);
    }

    // --- The dome ---

    /** The dome's growth from its site to complete, by day and at night, then the vine's
     *  and the Guardians' shots. */
    private static void domeShots(Showcase.Stage s) {
        Vec3 dome = s.at(-55.5, 0.0, 56.5);
        // From inside, north-west of the Core.
        Vec3 insideEye = dome.add(-4.5, 3.5, -4.5);
        // insideEye is 4.5 west and north of the Core, 3.5 up.
        Vec3 insideLook = dome.add(2.0, 0.5, 2.0);
        // At a player's eye height inside, by the north gate.
        Vec3 floorEye = dome.add(-1.5, 1.9, -5.5);
        Vec3 floorLook = dome.add(0.0, 0.4, 1.0);
        // Close to the east gate at eye height.
        Vec3 gateEye = dome.add(14.5, 2.4, -2.5);
        Vec3 gateLook = dome.add(8.5, 1.2, 0.0);
        // From the south-west.
        Vec3 farSideEye = dome.add(-14.0, 10.0, 14.0);
        // From above the north-east.
        Vec3 aboveEye = dome.add(5.5, 13.5, -5.5);
        Vec3 aboveLook = dome.add(0.0, -1.0, 0.0);
        // From the north-east, far enough out to fit the dome and the site.
        Vec3 wideEye = dome.add(12.5, 9.5, -12.5);
        Vec3 wideLook = dome.add(0.0, 2.5, 0.0);

        // The dome's site is placed first; domeSiteShown checks the Core and the chest next to it.
        server(Showcase::placeDome);
        waitFor("the dome's site to reach the client", ShowcaseClient::domeSiteShown, 100);

        camera(wideEye, wideLook);
        waitTicks(20);
        shot("dome_site_before_day",
                "The dome's site in daylight, from the north-east, just before Stage 3 begins:"
                        + " the Core (stage 3 egg) with two chests, a furnace and a Core Crafter"
                        + " by it; a player's plank house across where the south-east wall will"
                        + " rise (left), a grassy hill with a birch across the north-west wall"
                        + " (right), an oak inside south of the Core, one across the south-west"
                        + " wall and one well outside (both behind)");

        // The dome is woken; the next wait treats a negative dome clock as not started.
        server(Showcase::wakeDome);
        waitFor("the dome to start", () -> Showcase.domeClock() >= 0L, 100);

        // The floor creeping out from under the Core, then laid whole.
        camera(aboveEye, aboveLook);
        // domeAt values are the dome's clock in ticks: 125 is 6.25 seconds, 300 is 15, 1,500 is
        // 75, 2,600 is 130 and 3,600 is 180.
        domeAt(125L);
        shot("dome_floor_creeping_day",
                "The floor creeping out from under the Core (6 s in: four rings of Infested"
                        + " Ground, a ring every 2 s), from above the north-east");
        domeAt(300L);
        shot("dome_floor_done_day",
                "The whole floor laid (15 s in, all eight rings), under the trees, the hill and"
                        + " the house's corner inside; no wall yet");

        // The walls rising, from outside and once from inside.
        camera(wideEye, wideLook);
        domeAt(1500L);
        shot("dome_walls_low_day",
                "The walls rising from the ground (75 s in, about 118 of 369 blocks, a block every"
                        + " half second): the bottom rows round the floor's rim, through the house"
                        + " and the hill");
        domeAt(2600L);
        shot("dome_walls_half_day",
                "The walls part way up (130 s in, about 228 of 369): row after row with a ragged top"
                        + " edge, the north and east gates' Core Mesh in them, the wall through the"
                        + " house (left) and the hill (right)");
        camera(insideEye, insideLook);
        shot("dome_walls_half_inside_day",
                "The same moment from inside, north-west of the Core: the ragged edge against the"
                        + " sky, the house's corner in the south-east wall, the oak inside still"
                        + " standing, the chests, furnace and Crafter by the Core");
        camera(wideEye, wideLook);
        domeAt(3600L);
        shot("dome_walls_nearly_closed_day",
                "Nearly closed (180 s in, about 328 of 369): only the top rows left, the crown last");

        // Closed, then hollowed out from the top down.
        domeAt(4005L);
        // 4,005 ticks is just past 200 seconds; 4,105 and 4,221 follow.
        shot("dome_closed_day",
                "Closed (200 s in, all 369 blocks): the house and the hill cut off at the wall,"
                        + " their outer parts and the birch left as they were");
        camera(insideEye, insideLook);
        domeAt(4105L);
        shot("dome_hollowing_inside_day",
                "Hollowing (205 s in): the inside is eaten a layer a second from the top down;"
                        + " the top five layers are gone, so the oak inside is down to its trunk"
                        + " and lowest leaves, the house's corner to its walls, and the hill"
                        + " (three high) not reached yet");
        domeAt(4221L);
        shot("dome_complete_inside_day",
                "Complete (3.5 min in): air above the Core, Infested Ground under it, the two"
                        + " chests, the furnace and the Core Crafter untouched; daylight comes in"
                        + " through the four mesh gates");

        // The complete dome at eye height inside, then from outside and at the east gate.
        camera(floorEye, floorLook);
        shot("dome_complete_floor_day",
                "Complete, at a player's eye height inside, from by the north gate: the Core in"
                        + " the middle of its Infested Ground floor, the two chests (left), the"
                        + " Core Crafter and the furnace (right) kept; the south gate's mesh"
                        + " behind");
        camera(wideEye, wideLook);
        shot("dome_complete_day",
                "Complete from the north-east: the dome over the Core, the house's outer part"
                        + " (left) and the hill's outer half with its birch (right) left standing"
                        + " against it; a turret's growth starts on the crown");
        camera(farSideEye, wideLook);
        shot("dome_complete_far_side_day",
                "Complete from the south-west: the oak the south-west wall grew through, its"
                        + " outer half left; the oak well outside (left) untouched");
        camera(gateEye, gateLook);
        shot("dome_gate_close_day",
                "The east gate close up: the 3x3 Core Mesh, its porch of Infested Ground laid"
                        + " in front and its lane open, the house's end to the left");

        // Night: the complete dome from outside and from inside.
        server(server -> Showcase.setDayTime(server, 18_000L));
        waitFor("night to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24_000L;
            return time >= 17_000L && time <= 19_000L;
        }, 100);
        camera(wideEye, wideLook);
        waitTicks(20);
        shot("dome_complete_night",
                "The complete dome at midnight from the north-east, the house's torch by its door");

        camera(insideEye, insideLook);
        shot("dome_complete_inside_night", "Inside the complete dome at midnight: lit only by the Core's glow");

        // Vines and Guardians follow inside the dome group.
        planVineShots(s);

        planGuardianShots(s);
    }

    /** The Guardians: the walker, the wall climber, the row's forms, Guardians II to IV,
     *  then the night glow. */
    private static void planGuardianShots(Showcase.Stage s) {
        // path is the walker's lane; row is the Guardian row.
        Vec3 path = s.at(47.0, 0.0, -99.5);
        Vec3 row = s.at(50.5, 0.0, -88.5);
        server(server -> Showcase.setDayTime(server, 6_000L));
        // The camera is placed before the Guardians so their area is loaded.
        camera(path.add(0.0, 6.0, 16.0), path.add(0.0, 0.8, 4.0));
        waitTicks(60);
        server(Showcase::placeGuardians);
        // Wait until at least five Guardians are near and every section has rendered.
        waitFor("the Guardians to be seen",
                () -> entitiesNear(path.add(0.0, 0.0, 6.0), 24.0, CoreGuardianEntity.class) >= 5
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        // Ready when at least five Guardians are within 24 blocks of a point 6 south of the path
        // and every section is drawn.
        waitTicks(40);
        shot("guardians_wide_day",
                "The Guardians by day from the south: the walker by its mossy wall (back),"
                        + " the row (front): hiding on its web, on its web among Sap Webs,"
                        + " chrysalis, fallen, twitching, dying, dead");

        // Six frames: re-frame on the walker, wait 2 ticks, grab, then wait 4 more before the next
        // re-frame.
        for (int i = 0; i < 6; i++) {
            cameraOnWalkingGuardian(s, new Vec3(0.0, 1.6, 5.2), new Vec3(0.0, 0.6, -0.6));
            waitTicks(2);
            shotNow("guardian_walk_side_" + i,
                    "The walker from the south, frame " + (i + 1) + " of 6 (4 ticks apart): its"
                            + " feet planted or mid-step, alternating sets of four");
            waitTicks(4);
        }
        // The camera offsets are added to the walker's position at each re-frame.
        cameraOnWalkingGuardian(s, new Vec3(2.6, 1.0, 2.6), new Vec3(0.0, 1.0, -1.6));
        waitTicks(2);
        shotNow("guardian_wall_close",
                "Close from the south-east: its left (north) feet gripping the mossy wall's face");
        waitTicks(6);
        cameraOnWalkingGuardian(s, new Vec3(0.2, 7.0, 0.6), new Vec3(0.0, 0.0, 0.0));
        waitTicks(2);
        shotNow("guardian_walk_top",
                "From above: the eight legs round the body, the knees high, the feet on the"
                        + " ground and the wall");
        waitTicks(6);
        cameraOnWalkingGuardian(s, new Vec3(-3.4, 0.9, 2.4), new Vec3(0.0, 0.8, 0.0));
        waitTicks(2);
        shotNow("guardian_front_low",
                "Low from the front-left: its eye bumps, chelicerae and the small lumpy"
                        + " abdomen behind (the box model)");

        // G2e climbing the mossy wall, from three sides.
        Vec3 climb = s.at(62.5, 0.0, -100.5);
        // A fixed camera on the climbing Guardian's wall spot.
        camera(climb.add(0.0, 2.0, 6.5), climb.add(0.0, 1.9, -0.5));
        shot("guardian_wall_climb",
                "G2e climbing the mossy wall, straight on from the south: its body along the"
                        + " face, head up; every foot gripping the face at or below its hip,"
                        + " none reaching up over the body");
        camera(climb.add(6.5, 2.0, 1.0), climb.add(0.0, 1.9, 0.6));
        shot("guardian_wall_climb_side",
                "G2e from the east along the wall: the body lying along the face, its knees"
                        + " bent out from it");
        camera(climb.add(3.6, 2.6, 5.6), climb.add(0.0, 2.0, 0.0));
        shot("guardian_wall_climb_three_quarter", "G2e from the south-east: the climber on the face");

        // The names and descriptions are indexed by i, so they hold one entry per row slot.
        for (int i = 0; i < Showcase.GUARDS_ROW_X.length; i++) {
            Vec3 at = s.at(40 + Showcase.GUARDS_ROW_X[i] + 0.5, 0.0, -88.5);
            String[] names = {"guardian_hidden_web_close", "guardian_on_web_close",
                    "guardian_chrysalis_close", "guardian_death_fallen_close",
                    "guardian_death_twitch_close",
                    "guardian_death_dying_close", "guardian_death_dead_close"};
            String[] what = {"Hiding on its large web: nearly invisible (faint), the pale web"
                            + " round it plainly visible, a pig wound in a blocky silk cocoon"
                            + " on the web (east)",
                    "On its large web, seen: the pale sheet under it, pale Sap Webs round it",
                    "The chrysalis: a lumpy growth of boxes wrapped in roots, its cracks"
                            + " glowing",
                    "G2d fallen (revivable): on its back in the death curl, the legs curled in"
                            + " over the belly, feet near the middle, eyes dark",
                    "G2d fallen, a leg mid-twitch (its front-left middle leg flung out and "
                            + "up)",
                    "G2d dead for good: halfway through the vanilla death tilt, still curled",
                    "G2d dead for good: at the end of the death tilt, on its side, still "
                            + "curled (then gone with the vanilla poof)"};
            // The first slot's eye and aim point are shifted one block east.
            camera(at.add(i == 0 ? 1.0 : 0.0, 2.4, 5.0), at.add(i == 0 ? 1.0 : 0.0, 0.5, 0.0));
            shot(names[i], what[i]);
            // After the fallen slot (index 3), two more angles of the same Guardian.
            if (i == 3) {
                camera(at.add(4.4, 1.5, 0.3), at.add(0.0, 0.8, 0.0));
                shot("guardian_death_fallen_side",
                        "G2d fallen, from its left side (east): the body on its back, the legs"
                                + " folded over it, knees bent, feet tucked in");
                camera(at.add(0.3, 5.0, 1.2), at.add(0.0, 0.6, 0.0));
                shot("guardian_death_fallen_top",
                        "G2d fallen, from above: the eight legs curled in round the belly");
            }
        }

        // Guardian II: beside Guardian I, close, from above, low from the front, hiding on
        // its web, then in the breach it broke.
        Vec3 pair = s.at(40.0 + Showcase.GUARDS_ROW2_X[1] / 2.0 + 0.5, 0.0, -79.5);
        Vec3 two = s.at(40 + Showcase.GUARDS_ROW2_X[1] + 0.5, 0.0, -79.5);
        Vec3 twoHidden = s.at(40 + Showcase.GUARDS_ROW2_X[2] + 0.5, 0.0, -79.5);
        Vec3 breach = s.at(40 + Showcase.GUARDS_ROW2_X[3] + 0.5, 0.0, -79.5);
        camera(pair.add(0.0, 3.4, 8.0), pair.add(0.0, 0.6, 0.0));
        shot("guardian_ii_beside_i", "Guardian II (right) beside a Guardian I (left), each on its large web: the"
                + " same creature; II's own markings - bone ridges by the thorax groove,"
                + " broad bruise bands and bone knobs on the abdomen, bone-banded legs");
        camera(two.add(2.8, 2.0, 3.8), two.add(0.0, 0.6, 0.0));
        shot("guardian_ii_close",
                "Guardian II close from the south-east: the bone ridges and the scar on its"
                        + " thorax, the bruise bands, the bone claws");
        camera(two.add(0.3, 5.0, 1.0), two.add(0.0, 0.6, 0.0));
        shot("guardian_ii_top", "Guardian II from above: the two bone ridges either side of the groove,"
                + " the scar across the plates, the bruise bands and bone knobs");
        camera(two.add(-1.4, 1.0, 3.4), two.add(0.0, 0.9, 0.0));
        shot("guardian_ii_front", "Guardian II low from the front: the bone brow over its eyes, its longer"
                + " fangs");
        camera(twoHidden.add(0.0, 2.4, 5.0), twoHidden.add(0.0, 0.5, 0.0));
        shot("guardian_ii_hidden_close", "Guardian II hiding on its large web: nearly invisible, the web"
                + " plainly visible (Guardian I's ambush rules)");
        camera(breach.add(-4.2, 2.2, 4.2), breach.add(0.4, 0.8, 0.0));
        shot("guardian_ii_breach",
                "Guardian II in the breach it broke through a dirt wall hunting, from the"
                        + " west: the hole its body's size, the wall round it standing");

        // Guardian III: beside Guardian II, close, from above, low from the front, spitting
        // sap, then hiding on its web.
        Vec3 pair3 = s.at(
                40.0 + (Showcase.GUARDS_ROW3_X[0] + Showcase.GUARDS_ROW3_X[1]) / 2.0 + 0.5, 0.0, -79.5);
        // pair3 is the midpoint between the first two slots of the third row.
        Vec3 three = s.at(40 + Showcase.GUARDS_ROW3_X[1] + 0.5, 0.0, -79.5);
        // spitTree is 3.5 east of slot 2 and spitBrute 3.5 west of slot 3.
        Vec3 spitTree = s.at(40 + Showcase.GUARDS_ROW3_X[2] + 3.5 + 0.5, 0.0, -79.5);
        Vec3 spitBrute = s.at(40 + Showcase.GUARDS_ROW3_X[3] - 3.5 + 0.5, 0.0, -79.5);
        Vec3 threeHidden = s.at(40 + Showcase.GUARDS_ROW3_X[4] + 0.5, 0.0, -79.5);
        camera(pair3.add(0.0, 3.4, 8.0), pair3.add(0.0, 0.6, 0.0));
        shot("guardian_iii_beside_ii", "Guardian III (right) beside a Guardian II (left), each on its large web: the"
                + " same creature; III's own markings - moss and lichen on its plates,"
                + " bark-grain ridges, pale sap bands and sap-swollen galls on the abdomen,"
                + " moss-banded legs");
        camera(three.add(2.8, 2.0, 3.8), three.add(0.0, 0.6, 0.0));
        shot("guardian_iii_close",
                "Guardian III close from the south-east: the moss on its plates and legs, the"
                        + " pale sap bands, the sap-swollen galls");
        camera(three.add(0.3, 5.0, 1.0), three.add(0.0, 0.6, 0.0));
        shot("guardian_iii_top", "Guardian III from above: the bark-grain ridges either side of the groove,"
                + " moss and lichen, the sap bands across the abdomen");
        camera(three.add(-1.4, 1.0, 3.4), three.add(0.0, 0.9, 0.0));
        shot("guardian_iii_front", "Guardian III low from the front: the moss brow over its eyes, its sap-wet"
                + " fang tips");
        // Spitting sap at an Ascended Tree to the east and a Brute Guard to the west, each
        // 7 blocks away, seen from the south.
        camera(spitTree.add(0.0, 2.6, 7.5), spitTree.add(0.0, 1.2, 0.0));
        shot("guardian_iii_spit_tree", "Guardian III (left) spitting a sap glob (green, mid-arc) at an"
                + " Ascended Tree (right) 7 blocks east, to mend it");
        camera(spitBrute.add(0.0, 2.6, 7.5), spitBrute.add(0.0, 1.2, 0.0));
        shot("guardian_iii_spit_brute", "Guardian III (right) spitting a sap glob (green, mid-arc) at a Brute"
                + " Guard (left) 7 blocks west, to heal it");
        camera(threeHidden.add(0.0, 2.4, 5.0), threeHidden.add(0.0, 0.5, 0.0));
        shot("guardian_iii_hidden_close", "Guardian III hiding on its large web (nothing to heal): nearly"
                + " invisible, the web plainly visible (Guardian I's ambush rules)");

        // Guardian IV: the same creature, a heartwood skin and a bite that stuns.
        Vec3 pair4 = s.at(40.0 + Showcase.GUARDS_ROW4_X[1] / 2.0 + 0.5, 0.0, -70.5);
        // pair4 is the midpoint between x 40.5 and slot 1 of the fourth row.
        Vec3 four = s.at(40 + Showcase.GUARDS_ROW4_X[1] + 0.5, 0.0, -70.5);
        Vec3 fourHidden = s.at(40 + Showcase.GUARDS_ROW4_X[2] + 0.5, 0.0, -70.5);
        // By the heart, inside the dome with its south half left off.
        Vec3 dome = s.at(80.5, 0.0, -115.5);
        // The Heart's home inside the half dome.
        Vec3 heartHome = dome.add(Showcase.GUARDS_DOME_HOME[0], 0.0, Showcase.GUARDS_DOME_HOME[1]);
        camera(pair4.add(0.0, 3.4, 8.0), pair4.add(0.0, 0.6, 0.0));
        shot("guardian_iv_beside_iii", "Guardian IV (right) beside a Guardian III (left), each on its large web: the"
                + " same creature; IV's own markings - dark heartwood-red plates with"
                + " growth-ring grain, bruise heart veins down its sides, the growth rings "
                + "of"
                + " a cut trunk on its abdomen, heartwood-banded legs");
        camera(four.add(2.8, 2.0, 3.8), four.add(0.0, 0.6, 0.0));
        shot("guardian_iv_close",
                "Guardian IV close from the south-east: the heartwood plates, the bruise"
                        + " veins on its sides, the rings on its abdomen, the heartwood knots");
        camera(four.add(0.3, 5.0, 1.0), four.add(0.0, 0.6, 0.0));
        shot("guardian_iv_top", "Guardian IV from above: the growth-ring grain round the front of its"
                + " thorax, the cut-trunk rings across its abdomen");
        camera(four.add(-1.4, 1.0, 3.4), four.add(0.0, 0.9, 0.0));
        shot("guardian_iv_front",
                "Guardian IV low from the front: the heartwood brow over its eyes, its bone"
                        + " fangs with bruise tips (the stunning bite)");
        camera(fourHidden.add(0.0, 2.4, 5.0), fourHidden.add(0.0, 0.5, 0.0));
        shot("guardian_iv_hidden_close", "Guardian IV hiding on its large web: nearly invisible, the web"
                + " plainly visible (Guardian I's ambush rules)");
        camera(dome.add(2.0, 4.5, 13.0), dome.add(-1.5, 0.8, -1.5));
        shot("guardian_iv_by_the_heart", "Guardian IV at home by the heart, inside the dome (its south half left"
                + " off for the picture): on its large web on the dome's floor beside the"
                + " Core and its heart, a pig pinned on the web, cocooning");
        camera(dome.add(-0.4, 2.4, 3.6), heartHome.add(0.0, 0.6, 0.0));
        shot("guardian_iv_by_the_heart_close", "Guardian IV by the heart, close from the south-east: the heart"
                + " (left), the Guardian IV on its web, the pinned pig's cocoon behind it");

        // Midnight; the row's wide frame first.
        server(server -> Showcase.setDayTime(server, 18_000L));
        camera(row.add(0.0, 5.0, 12.0), row.add(0.0, 0.5, -4.0));
        waitTicks(20);
        shot("guardians_wide_night",
                "The Guardians at midnight: their eyes, pores and the chrysalis cracks glowing"
                        + " dim sickly yellow-green");
        // Each pair together for the glow.
        camera(pair.add(0.0, 3.0, 7.0), pair.add(0.0, 0.6, 0.0));
        // Each pair again at night.
        shot("guardian_ii_night",
                "Guardian I and Guardian II at midnight: the same eyes and pores glowing");
        camera(pair3.add(0.0, 3.0, 7.0), pair3.add(0.0, 0.6, 0.0));
        shot("guardian_iii_night",
                "Guardian II and Guardian III at midnight: the same eyes and pores glowing");
        camera(pair4.add(0.0, 3.0, 7.0), pair4.add(0.0, 0.6, 0.0));
        shot("guardian_iv_night",
                "Guardian III and Guardian IV at midnight: the same eyes and pores glowing");
        // The walker once more at night.
        cameraOnWalkingGuardian(s, new Vec3(0.0, 1.4, 4.6), new Vec3(0.0, 0.7, 0.0));
        waitTicks(2);
        shotNow("guardian_walk_night", "The walker at midnight, close");
    }

    /**
     * Waits up to 60 ticks for a Guardian walking the lane at z=-99.5, then
     * puts the camera at an offset from it, looking at another offset from it.
     * With no Guardian in sight the next shot is taken anyway.
     */
    private static void cameraOnWalkingGuardian(Showcase.Stage stage, Vec3 fromOffset, Vec3 aimOffset) {
        // The search runs on every tick of this step until a Guardian is found.
        steps.add(ticks -> {
            Minecraft mc = Minecraft.getInstance();
            // A box 9 along x, 3 up and down, and 2.5 along z round the lane.
            Vec3 lane = stage.at(47, 0, -99.5);
            List<CoreGuardianEntity> guardians = mc.level == null ? List.of()
                    : mc.level.getEntitiesOfClass(CoreGuardianEntity.class,
                    new AABB(lane, lane).inflate(9, 3, 2.5));
            if (guardians.isEmpty()) {
                // Holds for the first 60 calls while none is found; on the 61st it logs and
                // completes.
                if (ticks < 60) return false;
                ObriRoMod.LOGGER.warn("Showcase: no walking Guardian in sight; the next shot is taken anyway");
                return true;
            }
            // The first Guardian in the list is framed; eye and look are set together.
            Vec3 at = guardians.get(0).position();
            eye = at.add(fromOffset);
            look(eye, at.add(aimOffset));
            return true;
        });
    }

    /**
     * The vines: the row by day and at midnight, each vine up close, the
     * grapple from behind and at night, worm mode at night, then the upgrade,
     * hang and struggle shots.
     */
    private static void planVineShots(Showcase.Stage stage) {
        // The row of five vines; the camera stands 10 north, 3.5 up.
        Vec3 row = stage.at(50.5, 0, -59.5);
        server(s -> Showcase.setDayTime(s, 6000));
        camera(row.add(0, 3.5, -10), row.add(0, 1.0, 0));
        waitTicks(60);
        server(Showcase::placeVines);
        // At least five vines within 14 blocks and every section drawn.
        waitFor("the vines to be seen",
                () -> entitiesNear(row, 14, CoreVineEntity.class) >= 5
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("vines_wide_day", "The Wrapping Vines by day, from the north, left to right as seen:"
                + " withered, worm mode, grappling a husk, whipping, rooted");
        // one close shot per vine from the north; the whip and worm mode are
        // framed further to the side, worm mode lower (it lies along the ground)
        for (int i = 0; i < 5; i++) {
            // Vine i stands at x 40.5 + 5i.
            Vec3 vine = stage.at(40 + i * 5 + 0.5, 0, -59.5);
            String[] names = {"vine_rooted_close", "vine_whip_close", "vine_grapple_close",
                    "vine_worm_mode_close", "vine_withered_close"};
            String[] what = {"Rooted: a thick thorny vine rising out of the veins, its tip curling"
                    + " over in a tightening hook (east, the camera's left)",
                    "The whip at its fullest: the lash thrown low and long toward the east (it pulls"
                            + " what it hits back toward itself)",
                    "The grapple: the vine arcs over and coils round the husk held beside it,"
                            + " from its shoulders to its feet",
                    "Worm mode: a low, fast root-snake, bruise purple banded black, its pointed"
                            + " head east, slithering along the veins",
                    "Withered: grey, slumped, the hook hanging, half its thorns broken short, no glow"};
            // The whip (index 1) is framed 1.6 east, worm mode (index 3) 1.2 east and lower, the
            // others 0.4 east; the aim shifts by 0.6 of that.
            double side = i == 1 ? 1.6 : i == 3 ? 1.2 : 0.4;
            camera(vine.add(side, i == 3 ? 1.3 : 1.6, -3.2), vine.add(side * 0.6, i == 3 ? 0.15 : 1.0, 0));
            shot(names[i], what[i]);
        }
        // the grapple from the south-west
        Vec3 grapple = stage.at(50.5, 0, -59.5);
        // grapple is at x 50.5, the third vine (index 2).
        camera(grapple.add(-2.2, 1.7, 2.4), grapple.add(0.5, 0.9, 0));
        shot("vine_grapple_back_close", "The grapple from the south-west: the coils round the husk's body");
        // midnight: only the sap beads glow
        server(s -> Showcase.setDayTime(s, 18000));
        // Midnight with the row's camera.
        camera(row.add(0, 3.5, -10), row.add(0, 1.0, 0));
        waitTicks(20);
        shot("vines_wide_night", "The Wrapping Vines at midnight: dark, only their sap beads glowing"
                + " dim sickly yellow-green (none on the withered one)");
        camera(grapple.add(0.4, 1.6, -3.0), grapple.add(0.4, 1.0, 0));
        shot("vine_grapple_night", "The grapple at midnight, close");
        // worm is at x 55.5, the fourth vine (index 3).
        Vec3 worm = stage.at(55.5, 0, -59.5);
        camera(worm.add(1.2, 1.3, -3.2), worm.add(0.7, 0.15, 0));
        shot("vine_worm_mode_night", "Worm mode at midnight: the dotted bile line along its back glowing");
        // The upgrade, hang and struggle scenes follow. The hang plan is passed false because
        // placeVines was queued above.
        planVineUpgradeShots(stage);
        planVineHangShots(stage, false);
        planVineStruggleShots(stage);
    }

    /**
     * The struggle on the coils: vines holding pigs after 0, 2 and 3 hits from
     * inside, the row from the north, then each up close from the north-east
     * and from the south-west.
     */
    private static void planVineStruggleShots(Showcase.Stage stage) {
        // Three vines 5 blocks apart from first; row is the middle one.
        Vec3 first = stage.at(110.5, 0, -59.5);
        Vec3 row = first.add(5.0, 0, 0);
        server(s -> Showcase.setDayTime(s, 6000));
        camera(row.add(0.8, 3.0, -8.5), row.add(0.8, 0.8, 0));
        waitTicks(60);
        server(Showcase::placeVineStruggle);
        // Three vines and three pigs within 9 blocks, and all sections drawn.
        waitFor("the struggling pigs to be drawn",
                () -> entitiesNear(row, 9, CoreVineEntity.class) >= 3
                        && entitiesNear(row, 9, Pig.class) >= 3
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(30);
        shot("vine_struggle_row", "The struggle on the coils, from the north, right to left as seen: a"
                + " vine holding a pig after 0 hits from inside (coils tight from shoulders to feet),"
                + " after 2 (looser, standing off the body, slid down it), after 3 (nearly off: wide,"
                + " low, few turns, hanging lopsided)");
        String[] what = {"No hits yet: the coils tight round the pig from its shoulders to its feet, squeezing",
                "After 2 of the 4 hits: the coils looser - standing off the pig's body, slid down it,"
                        + " fewer turns, the far side sagging",
                "After 3 of the 4: nearly off - wide round the pig, slid down to its legs, few turns,"
                        + " hanging lopsided away from the stalk"};
        // VINES_STRUGGLE_HITS gives each vine's hit count, used in the file name; the what array
        // has one entry per vine.
        for (int i = 0; i < Showcase.VINES_STRUGGLE_HITS.length; i++) {
            Vec3 vine = first.add(i * 5.0, 0, 0);
            String name = "vine_struggle_" + Showcase.VINES_STRUGGLE_HITS[i] + "_hits";
            // from the north-east
            camera(vine.add(1.9, 1.5, -2.4), vine.add(0.8, 0.65, 0));
            // From the north-east.
            shot(name, what[i]);
            // from the south-west
            camera(vine.add(-0.6, 1.3, 2.6), vine.add(0.8, 0.65, 0));
            // The same vine from the south-west.
            shot(name + "_back", what[i] + " (from the south-west, the stalk on the left)");
        }
    }

    /**
     * The readouts: the Core Detector held near the stage's Core, then boards
     * of item tooltips.
     */
    private static void planReadoutShots(Showcase.Stage stage) {
        // The Core point 8.5 east of the stage point, half a block up.
        Vec3 core = stage.at(8.5, 0.5, 0.5);
        server(s -> Showcase.setDayTime(s, 6000));
        // creative flight: the camera floats where the photo needs it
        server(s -> s.getPlayerList().getPlayers().forEach(player -> {
            // Creative flight so the camera can float free.
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // the first hotbar slot: the hand holds the detector
            player.getInventory().selected = 0;
            // Slot 0 gets the detector and becomes the selected slot.
            player.getInventory().setItem(0, new ItemStack(ModBlocks.CORE_DETECTOR));
            player.connection.send(new ClientboundSetCarriedItemPacket(0));
        }));
        camera(core.add(10, 4, 10), core);
        waitTicks(40);
        steps.add(ticks -> {
            hud = true;
            return true;
        });
        waitTicks(30);
        shot("readout_detector", "The Core Detector held near the stage's Core: its one-line reading"
                + " (where, the phase, the biomass band), nothing under it");
        steps.add(ticks -> {
            hud = false;
            return true;
        });
        // the tooltip boards: the mod's items, looked up by id
        DefaultedRegistry<Item> registry = BuiltInRegistries.ITEM;
        // Each id is looked up under the mod's namespace at plan time; on this defaulted registry
        // an unknown id yields its default item.
        Function<String, ItemStack> item = id -> new ItemStack(registry.get(ObriRoMod.id(id)));
        // Four boards, each shown on its own screen.
        List<List<ItemStack>> boards = List.of(
                List.of(item.apply("core_detector"), MessageCapsule.note(), item.apply("message_capsule")),
                List.of(item.apply("infested_ground"), ModBlocks.greyInfestedGround(),
                        item.apply("drained_log"), item.apply("core_oak_sapling")),
                List.of(item.apply("gas_mask"), item.apply("gas_mask_filter"),
                        item.apply("herbicide"), item.apply("sap_smoker")),
                List.of(item.apply("mite_husk"), item.apply("sub_core_egg"),
                        item.apply("turret_spawn_egg"), item.apply("large_sap_web")));
        // Each closure captures its own board.
        for (int i = 0; i < boards.size(); i++) {
            List<ItemStack> board = boards.get(i);
            steps.add(ticks -> {
                Minecraft.getInstance().setScreen(new TooltipBoard(board));
                return true;
            });
            shot("readout_tooltips_" + (i + 1), "Item tooltips as the game builds them: the name,"
                    + " then the texts' grey lore line, then the item's own lines");
        }
        steps.add(ticks -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        // Back to spectator after the boards.
        server(Showcase::spectate);
    }

    /**
     * The madness: the overlay far from the Core and near it, each between two
     * heartbeats and at a heartbeat's top, then the effects' tooltips.
     */
    private static void planMadnessShots(Showcase.Stage stage) {
        // The Core point, one block up.
        Vec3 core = stage.at(8.5, 1, 0.5);
        server(s -> Showcase.setDayTime(s, 6000));
        // Madness is switched on by the server for this scene and off again at its end.
        server(s -> Showcase.madden(s, true));
        steps.add(ticks -> {
            // the pulse is driven directly below
            hud = true;
            // The pulse is driven by the steps below, not the game: 0 is between beats, 1 is a
            // beat's top.
            MadnessClient.showcasePulse = 0.0F;
            MadnessClient.showcaseHurting = false;
            return true;
        });
        // 40 blocks out
        camera(core.add(-28, 6, -28), core);
        // 28 blocks west and north of the Core: about 39.6 blocks horizontally.
        waitTicks(60);
        // no chat line may show in the shots
        steps.add(ticks -> {
            // Chat is cleared right before the first shot.
            Minecraft.getInstance().gui.getChat().clearMessages(false);
            return true;
        });
        shot("madness_far_between", "Mad, 40 blocks from the Core between two heartbeats:"
                + " the thralls' green-purple wash over the view, no words");
        // the heartbeat's top
        steps.add(ticks -> {
            // The beat's top, with the camera unchanged.
            MadnessClient.showcasePulse = 1.0F;
            return true;
        });
        shot("madness_far_thump", "The same at a heartbeat's top: the wash swells with the thump"
                + " (the FOV a touch wider in play)");
        // 10 blocks out, inside the Core's reach
        steps.add(ticks -> {
            // Hurting is set before the camera moves in.
            MadnessClient.showcaseHurting = true;
            return true;
        });
        // 7 blocks west and north: about 9.9 blocks horizontally.
        camera(core.add(-7, 2.5, -7), core);
        waitTicks(30);
        shot("madness_near_pulse", "10 blocks from the Core, inside its reach: the red-black"
                + " pulse at a heartbeat's top, the Core's roots creeping in");
        steps.add(ticks -> {
            // Back near the bottom of the beat.
            MadnessClient.showcasePulse = 0.1F;
            return true;
        });
        shot("madness_near_between", "The same between two heartbeats: the red-black eases"
                + " back (in play it swells again 8-14 ticks later)");
        // the effect tooltips: the name, the time, then the description lines
        steps.add(ticks -> {
            // Pulse set to -1 and hurting off when the board opens; the HUD goes off in the same
            // step.
            MadnessClient.showcasePulse = -1.0F;
            MadnessClient.showcaseHurting = false;
            hud = false;
            Minecraft.getInstance().setScreen(new EffectBoard());
            return true;
        });
        shot("madness_descriptions", "The effects' tooltips as the inventory shows them: the"
                + " name, the time, the texts' description line under them");
        steps.add(ticks -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        // Madness off, then spectator.
        server(s -> Showcase.madden(s, false));
        server(Showcase::spectate);
    }

    /**
     * The effect-tooltip board: the effects in two columns, each drawn as the
     * inventory shows it - the name, the time, then the description lines.
     */
    static final class EffectBoard extends Screen {
        EffectBoard() {
            // Literal title; it is not drawn, since render only draws the fill and tooltips.
            super(Component.literal("Effects"));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Opaque dark grey over the whole screen.
            graphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);
            Registry<MobEffect> reg = BuiltInRegistries.MOB_EFFECT;
            record Row(Holder<MobEffect> effect, boolean rooted) {}
            // The Core Must Grow appears twice, once with the rooted flag false and once true, to
            // show both description variants.
            List<Row> rows = List.of(
                    new Row(CoreMustGrow.effect(), false),
                    new Row(CoreMustGrow.effect(), true),
                    new Row(ColonyInsanity.effect(), true),
                    new Row(reg.getHolderOrThrow(CoreInfection.EFFECT), true),
                    new Row(reg.getHolderOrThrow(AcidicSap.STUCK_EFFECT), true),
                    new Row(reg.getHolderOrThrow(Stun.EFFECT), true));
            // The number of rows per column: with six rows, (6 + 1) / 2 = 3. With height 360, rowH
            // is 120 and the rows sit at y 14, 134 and 254.
            int cols = (rows.size() + 1) / 2;
            int rowH = this.height / cols;
            for (int i = 0; i < rows.size(); i++) {
                // 700 ticks at 20 ticks a second, shown as 00:35.
                MobEffectInstance inst = new MobEffectInstance(rows.get(i).effect(), 700);
                List<Component> lines = new ArrayList<>();
                lines.add(inst.getEffect().value().getDisplayName());
                // The multiplier 1.0 and 20 ticks a second are passed in for the duration text.
                lines.add(MobEffectUtil.formatDuration(inst, 1.0f, 20.0f));
                // MadnessClient supplies the description lines for the instance and flag.
                lines.addAll(MadnessClient.descriptionLines(inst, rows.get(i).rooted()));
                // Indices below cols go left at x 6, the rest right at half width plus 2; i modulo
                // cols picks the row.
                graphics.renderTooltip(this.font, lines, Optional.empty(),
                        i < cols ? 6 : this.width / 2 + 2, 14 + (i % cols) * rowH);
            }
        }

        /**
         * Empty, so no background is drawn besides the fill in render.
         */
        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY,
                                     float partialTick) {
        }

        @Override
        public boolean isPauseScreen() {
            // In single player a pause screen stops the integrated server; false keeps the world
            // ticking while the board is up.
            return false;
        }
    }

    /** Draws each stack with its tooltip, one row apiece. */
    private static final class TooltipBoard extends Screen {
        /**
         * One stack per row.
         */
        private final List<ItemStack> stacks;

        TooltipBoard(List<ItemStack> stacks) {
            // Literal title; it is not drawn.
            super(Component.literal("Tooltips"));
            this.stacks = stacks;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Opaque dark grey over the whole screen.
            graphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);
            // max guards an empty list from a division by zero. With four stacks and height 360,
            // rowH is 90 and the rows start at y 8, 98, 188 and 278.
            int rowH = this.height / Math.max(1, this.stacks.size());
            for (int i = 0; i < this.stacks.size(); i++) {
                ItemStack stack = this.stacks.get(i);
                int y = 8 + i * rowH;
                // The item icon at x 8; its tooltip goes to x 18, 12 pixels lower.
                graphics.renderItem(stack, 8, y);
                // The tooltip text is built the way the game builds it for a stack.
                graphics.renderTooltip(this.font, Screen.getTooltipFromItem(this.minecraft, stack),
                        Optional.empty(), 18, y + 12);
            }
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY,
                                     float partialTick) {
        }

        @Override
        public boolean isPauseScreen() {
            // As above, false keeps the world running.
            return false;
        }
    }

    /**
     * The Jade boxes: a Guardian, a vine and a tree side by side, one shot of
     * Jade's box on each.
     */
    private static void planJadeShots(Showcase.Stage stage) {
        // The three bodies stand 6 blocks apart along x round this point.
        Vec3 at = stage.at(40.5, 0, -189.5);
        server(s -> Showcase.setDayTime(s, 6000));
        // creative flight: the camera floats free
        server(s -> s.getPlayerList().getPlayers().forEach(player -> {
            // Creative flight for a free-floating camera.
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // the last hotbar slot
            player.getInventory().selected = 8;
            // Slot 8 is selected on the server and the client told so too.
            player.connection.send(new ClientboundSetCarriedItemPacket(8));
        }));
        camera(at.add(0, 4, 12), at);
        waitTicks(40);
        server(Showcase::placeJadeTrio);
        // One Guardian, one vine and one carcass tree within 12 blocks, and all sections drawn.
        waitFor("the Guardian, the vine and the tree to be drawn",
                () -> entitiesNear(at, 12, CoreGuardianEntity.class) >= 1
                        && entitiesNear(at, 12, CoreVineEntity.class) >= 1
                        && entitiesNear(at, 12, InfectedCarcassEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        // The HUD is on for all three shots, then off.
        steps.add(ticks -> {
            hud = true;
            return true;
        });
        // one shot per body, from 2.8 blocks south, aimed at a height on each body
        String[] names = {"guardian", "vine", "tree"};
        // Height offsets above each body's base for the aim point.
        double[] holds = {0.35, 0.6, 1.3};
        for (int i = 0; i < names.length; i++) {
            // Bodies at -6, 0 and 6 blocks along x; the camera stands 1.8 above the scene point
            // and 2.8 south of the body.
            Vec3 body = at.add((i - 1) * 6, holds[i], 0);
            camera(new Vec3(body.x, at.y + 1.8, body.z + 2.8), body);
            // let Jade's box settle
            waitTicks(100);
            shot("jade_" + names[i], "Jade's box on the " + names[i]
                    + ": its title and lines, and no spawn-egg icon beside them");
        }
        steps.add(ticks -> {
            hud = false;
            return true;
        });
        server(Showcase::spectate);
    }

    /**
     * The named trees: two Ascended Trees, one grown from a named pig and one
     * from the player, with their name tags; then the player's body alone, and
     * both trees at midnight.
     */
    private static void planNamedTreeShots(Showcase.Stage stage) {
        // The pig's tree 3 blocks west, the player's 3 east.
        Vec3 at = stage.at(10.5, 0, -189.5);
        Vec3 pig = at.add(-3, 0, 0);
        Vec3 mine = at.add(3, 0, 0);
        server(s -> Showcase.setDayTime(s, 6000));
        camera(at.add(0, 3.6, 14), at.add(0, 3.2, 0));
        waitTicks(60);
        server(Showcase::placeNamedTrees);
        // Two carcass trees within 10 blocks and all sections drawn.
        waitFor("the named trees to be drawn",
                () -> entitiesNear(at, 10, InfectedCarcassEntity.class) >= 2
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(60);
        shot("named_tree_both", "Two Ascended Trees: left a pig named Wilbur, right the player's"
                + " own; each with its grey name tag over the crown");
        camera(pig.add(0, 5.5, 11), pig.add(0, 3.4, 0));
        shot("named_tree_pig", "The named pig's tree: \"Wilbur\" in grey over it, the pig in its trunk");
        camera(pig.add(0, 6.4, 4.5), pig.add(0, 6.2, 0));
        shot("named_tree_pig_tag", "The name tag close: \"Wilbur\", grey, over the crown");
        camera(mine.add(0, 5.5, 11), mine.add(0, 3.4, 0));
        shot("named_tree_player", "The player's tree: their name in grey over it, the player's body in the trunk");
        camera(mine.add(0, 6.4, 4.5), mine.add(0, 6.2, 0));
        shot("named_tree_player_tag", "The player's tree's name tag close: the player's name, grey");
        camera(mine.add(0.5, 1.9, 2.6), mine.add(0, 1.6, 0));
        shot("named_tree_player_close", "The player's body in the trunk close: the player model in"
                + " the player's own skin (the default skin for an offline profile)");
        // the bodies alone, the trees hidden
        steps.add(ticks -> {
            // The renderer flag hides the trees for the next two shots and is reset right after.
            InfectedCarcassRenderer.showcaseBodiesOnly = true;
            return true;
        });
        camera(mine.add(0, 1.8, 3.0), mine.add(0, 1.5, 0));
        shot("named_tree_player_body", "The player's body alone (tree hidden, showcase only): the"
                + " player model in the skin, slumped as it hangs in the trunk");
        camera(mine.add(0, 1.8, -3.0), mine.add(0, 1.5, 0));
        shot("named_tree_player_body_back", "The player's body alone from the north");
        steps.add(ticks -> {
            InfectedCarcassRenderer.showcaseBodiesOnly = false;
            return true;
        });
        // midnight
        server(s -> Showcase.setDayTime(s, 18000));
        // Midnight, with a 20-tick wait before the camera moves.
        waitTicks(20);
        camera(at.add(0, 3.6, 14), at.add(0, 3.2, 0));
        shot("named_tree_night", "The two named trees at midnight, their name tags");
        server(s -> Showcase.setDayTime(s, 6000));
        // Noon again, then spectator.
        server(Showcase::spectate);
    }

    // --- the plan ---------------------------------------------------------------------

    // === the Message Capsule at a crash site ===========================================

    private static void planCapsuleShots(Showcase.Stage s) {
        // The capsule is shot in its fall and at its crash site, by day and at midnight,
        // then opened for its screen.
        Vec3 crash = s.at(10.5, 0, -139.5);
        // Showcase supplies the fall's start and ground spot from the stage origin.
        MessageCapsule.Spot spot = Showcase.capsuleFallSpot(s.origin());
        // A point on the capsule's path, worked out by pathPoint with 44, lifted 0.4 blocks.
        Vec3 fall = MessageCapsuleEntity.pathPoint(spot.start(), spot.ground().above(), 44)
                .add(0, 0.4, 0);
        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(crash.add(-7, 2.4, -5), crash);
        waitTicks(60);
        server(Showcase::placeCapsule);
        // A capsule within 4 blocks of that point and all sections drawn.
        waitFor("the capsules to be drawn", () ->
                entitiesNear(fall, 4.0, MessageCapsuleEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40); // a while of its flight
        camera(fall.add(-4, -7.5, -8), fall);    // from the ground, looking up at it coming down
        shot("capsule_fall", "A Message Capsule coming down, seen from the ground: a small "
                + "scorched pod tumbling, smoke and sparks trailing back up its line");
        camera(fall.add(2.2, -0.8, -3.2), fall);  // close, from below
        shot("capsule_fall_close", "The falling capsule close: the pod's dented alloy, its "
                + "heat shield, the sap-green window, its trail");
        camera(crash.add(-7, 2.4, -5), crash);    // from the west, up its streak to where it fell
        shot("capsule_crash", "The crash site from the west, up the streak: scorched ground "
                + "(coarse dirt, blackstone under the pod) leading to the capsule half buried "
                + "and tilted, Pod Alloy lying round it, its smoke rising");
        camera(crash.add(-2.4, 1.1, -1.8), crash.add(0, 0.3, 0)); // close, up on it
        shot("capsule_crash_close", "The capsule close: dented and scorched, sunk into the "
                + "ground, its window glowing faintly");
        // and once from above, to see the streak's length and the debris' shape
        camera(crash.add(-1.5, 8.0, 0.6), crash.add(-1.5, 0, 0));
        // The overhead frame sits 1.5 west of the crash, looking straight down at that point.
        shot("capsule_crash_top", "From above: the streak of 4 running back west from the "
                + "capsule, the debris to its sides");
        // and at midnight
        server(srv -> Showcase.setDayTime(srv, 18000));
        // Midnight for the night set.
        waitTicks(20);
        camera(fall.add(-4, -7.5, -8), fall);
        shot("capsule_fall_night", "At midnight: the capsule coming down, its trail and "
                + "sparks against the night sky");
        camera(crash.add(-7, 2.4, -5), crash);
        shot("capsule_crash_night", "The crash site at midnight: the window's faint sap-green "
                + "glow, the smoke");
        camera(crash.add(-2.4, 1.1, -1.8), crash.add(0, 0.3, 0));
        shot("capsule_crash_close_night", "The capsule close at midnight");
        server(srv -> Showcase.setDayTime(srv, 6000));

        // The open capsule's screen: opened by the server, shot, then closed again.
        camera(crash.add(-2.4, 1.6, -1.8), crash); // close on the capsule
        // A short wait after the camera moves before the server opens the capsule.
        waitTicks(10);
        // The server opens the capsule; the wait ends when the client's screen is the capsule
        // screen, up to 200 ticks.
        server(Showcase::openCapsule);
        waitFor("the capsule's GUI", () ->
                Minecraft.getInstance().screen instanceof MessageCapsuleScreen, 200);
        waitTicks(10); // let the screen settle
        shot("capsule_gui", "The capsule opened: its three slots, the note \"What Fell "
                + "Here\" (a written book) and a Core Detector");
        // close the capsule's screen
        steps.add(ticks -> {
            // Closes the capsule screen.
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        server(Showcase::spectate);
    }

    // === the vein kinds =================================================================

    private static void planVeinShots(Showcase.Stage s) {
        // The vein kinds beside their natural blocks, by day and at midnight.
        Vec3 face = s.at(260.5, 3, -249);
        // The camera points are worked out from the face point.
        Vec3 wide = face.add(-15, 9, +17);     // from the south: the face, the top and the front row
        Vec3 close = face.add(-1.5, 1.5, 7.5); // down at the face's middle: both sides of the change
        Vec3 top = face.add(4, 12, 6);         // from above: the top's ragged edge, natural beside it
        Vec3 grey = face.add(13, 7, 6);        // the cut-off patch up close
        Vec3 greyAt = face.add(9.5, 2, -2.5);  // (where it looks to)
        Vec3 front = face.add(0, -3, 4.5);     // the front strip: sand, gravel, infested dirt

        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(wide, face);
        waitTicks(60);
        server(Showcase::placeVeins);
        // 20 ticks after placing before the drawing wait.
        waitTicks(20);
        waitFor("the land to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        // A further 40 ticks for the new land to be meshed.
        waitTicks(40);
        shot("veins_land_day", "The vein kinds by day from the south-west: a terrace cut open, "
                + "its east the colony's (Overgrown Grass on top, Veined Dirt, Rooted Stone, "
                + "Rooted Deepslate in the face), its west natural; in front Veined Sand, Veined "
                + "Gravel and Infested Ground beside the natural sand, gravel, planks, clay and "
                + "terracotta");
        camera(close, face.add(0, 0, -0.5));
        shot("veins_face_close_day", "The cut face close by day where the colony's land meets "
                + "the natural: Veined Dirt under Overgrown Grass beside dirt under grass, "
                + "Rooted Stone beside stone, Rooted Deepslate beside deepslate");
        camera(top, face.add(0, 4, -6));
        shot("veins_top_day", "The terrace's top from above by day: Overgrown Grass (olive, its "
                + "violet veins and sickly tufts) against the natural grass, the ragged edge, the "
                + "grey cut-off patch at the east end");
        camera(grey, greyAt);
        shot("veins_grey_day", "The cut-off (grey) patch close: grey Overgrown Grass, Veined "
                + "Dirt, Rooted Stone and Rooted Deepslate - the dead state of each kind");
        camera(front.add(-4, 3, 5), front.add(0, -1, 0));
        shot("veins_front_day", "The front strip from the south: Veined Sand, Veined Gravel, and "
                + "Infested Ground where the veins took planks, clay and terracotta (no kind), "
                + "beside the natural blocks");
        // and at midnight: every living kind's veins lit, the grey patch dark
        server(srv -> Showcase.setDayTime(srv, 18000));
        // Midnight for the night set.
        waitTicks(20);
        camera(wide, face);
        shot("veins_land_night", "The vein kinds at midnight: every living kind's veins glow and "
                + "pulse violet, the grey patch dark");
        camera(close, face.add(0, 0, -0.5));
        shot("veins_face_close_night", "The cut face close at midnight: the veins of each kind lit");
        server(srv -> Showcase.setDayTime(srv, 6000));
        // Spectator at the end.
        server(Showcase::spectate);
    }

    // === the STALK ======================================================================

    private static void planStalkShots(Showcase.Stage s) {
        // Phase 9 placed at once: the bulb, the stalk and the closed bud on top; then the
        // bulb cut away to show the Core inside.
        Vec3 seat = s.at(380.5, 0, -249.5);
        // base is the stalk's foot above the seat and height its length, so the stalk runs from 10
        // to 110 above the seat.
        double base = 10.0;
        double height = 100.0;

        // middle is 10 + 55 = 65 above the seat; budMiddle is 10 + 100 + 5 = 115.
        Vec3 middle = seat.add(0, base + height * 0.55, 0); // the stalk's middle
        Vec3 budMiddle = seat.add(0, base + height + 5, 0); // the bud's middle
        Vec3 far = seat.add(85, 32, 100);     // well back: stalk, bud and bulb
        Vec3 near = seat.add(5.5, 11.0, 4.5); // just outside the bulb, looking at the stalk
        Vec3 budEye = budMiddle.add(14, 1, 12);         // beside the bud
        Vec3 suspended = seat.add(0, 4.5, 0);           // the Core in the bulb
        Vec3 cut = seat.add(-1.5, 5.4, 6.5); // looking onto the Core through the cut

        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(far, middle);
        waitTicks(60);
        // The stalk is placed after the far camera has 60 ticks to load.
        server(Showcase::placeStalk);
        waitTicks(40);
        waitFor("the stalk to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("stalk_far_day", "Phase 9 from 130 blocks off by day: the dome thickened into the "
                + "bulb, the greenish-brown stalk rising 100 blocks out of its top, knots and side "
                + "tendrils every 6 blocks, tapering from 5 x 5 to 3 x 3, the closed bud on top");
        camera(near, seat.add(0, base + 40, 0));
        waitTicks(20);
        shot("stalk_near_day", "From the bulb's top up the stalk: its bark (the climbable skin) "
                + "with its veins, the knots' rings and the tendrils reaching 3 out as handholds "
                + "and perches");
        camera(budEye, budMiddle);
        waitTicks(20);
        shot("stalk_bud_day", "The bud on the stalk's top: a 9 x 9 x 11 closed mass of Bud "
                + "blocks, scaled and veined, narrow at its foot and pointed");
        // and the cut-away, down to the Core
        server(Showcase::cutAwayBulb);
        // 20 ticks after the cut before the drawing wait.
        waitTicks(20);
        waitFor("the cut-away to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 400);
        camera(cut, suspended);
        waitTicks(30);
        shot("stalk_bulb_cutaway_day", "The bulb cut away from the south: the Core suspended in "
                + "its middle, 4 over its old cell (closed by shell), held by its vein strands "
                + "running out to the shell; its heart floating beside it; the shell two blocks "
                + "thick now");
        server(srv -> Showcase.setDayTime(srv, 18000));
        waitTicks(20);
        shot("stalk_bulb_cutaway_night", "The cut-away at midnight: the strands and the veins "
                + "glow in the dark of the bulb");
        camera(far, middle);
        waitTicks(30);
        shot("stalk_far_night", "The stalk at midnight from far: its veins glow violet up its "
                + "whole length, the bud's faint pulse on top");
        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::spectate);
    }

    // === the FLOWER =====================================================================

    private static void planFlowerShots(Showcase.Stage s) {
        // The flower opened over the stalk's bud, shot from far and near, its eye gazing
        // and darting, half open, and dead.
        Vec3 seat = s.at(380.5, 0, -249.5);
        // Same base and height as the stalk plan.
        double base = 10.0;
        double height = 100.0;

        // anchor is 113 above the seat, the disc 117 and the far shot's middle 70.
        Vec3 anchor = seat.add(0, base + height + 3, 0); // the bud's cup, where the flower's head opens
        Vec3 disc = anchor.add(0, 4, 0);                 // over the cup: the flower's disc
        Vec3 middle = seat.add(0, base + height * 0.6, 0); // the stalk's middle (the far shot's look point)
        Vec3 far = seat.add(85, 32, 100);     // well back
        Vec3 sky = disc.add(25, 80, 30);      // a point in the sky for its face to lift to
        Vec3 onTop = anchor.add(6.5, 0.6, 5); // beside the cup: the flower above the camera
        Vec3 climb = anchor.add(7.5, -10, 5.5); // on the stalk, 10 blocks under the cup
        Vec3 front = disc.add(8, 3, 9);       // the eye, close
        Vec3 mid = seat.add(30, base + height - 10, 34); // from 45 blocks or so

        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(far, middle);
        waitTicks(60);
        server(Showcase::placeStalk);
        waitTicks(40);
        // wait for the bud's top to reach the client, then open the flower; it is opened
        // several times, each waiting for a head to be seen on the client
        BlockPos budTop = BlockPos.containing(anchor.add(0, 7, 0));
        // budTop is 120 above the seat; a Bud block there marks the stalk as synced.
        waitFor("the stalk's top on the client", () ->
                Minecraft.getInstance().level != null
                        && Minecraft.getInstance().level.getBlockState(budTop)
                        .is(ModBlocks.BUD), 900);
        waitTicks(20);
        waitFor("the stalk to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        // The flower is asked to open four times, each followed by up to 100 ticks waiting for a
        // head near the anchor; once a head is seen, each later wait ends on its first tick.
        for (int attempt = 0; attempt < 4; attempt++) {
            server(srv -> Showcase.openFlower(srv, sky, 1.0f));
            waitFor("the flower head", () -> flowerHead(anchor) != null, 100);
        }
        waitTicks(20);
        waitFor("the bud's tearing to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 400);

        // alive and open, from far: the head on the stalk
        shot("flower_far_day", "Phase 9's flower open from 130 blocks off by day: the 100-block "
                + "stalk, the bud torn down to its cup, the flower head on its neck - the "
                + "hexagon eye with only the spike ring of the small octagon base round it, the "
                + "pointed front petals standing up round that, the broad back petals spread "
                + "behind ending in leaf points, long and short in turn, no sky between petals "
                + "near the middle; its outline a flower, NOT an octagon - its face lifted to "
                + "the sky");
        // The far camera stays; the server turns the face toward it.
        server(srv -> Showcase.flowerLooksAt(srv, far, 1.0f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(20); // the neck swings
        shot("flower_far_gaze_day", "The same from far with its face turned to the camera, the "
                + "neck bent toward it: its eye is on you");

        // from the stalk's top, under the open head, its face to the sky
        camera(onTop, disc.add(0, 2, 0));
        // Each close frame asks the server to aim the face somewhere and waits for the neck to
        // swing.
        server(srv -> Showcase.flowerLooksAt(srv, sky, 1.0f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(30);
        shot("flower_top_day", "From the stalk's top, at the bud's cup: the neck rising out of "
                + "the torn cup, the disc's rim and underside, the petals spread over the "
                + "viewer against the sky, its face to the sky");

        // from a climber on the stalk, the face bent down toward it
        camera(climb, disc);
        server(srv -> Showcase.flowerLooksAt(srv, climb, 1.0f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(30);
        shot("flower_climb_day", "Climbing the stalk's last knots, 10 blocks under the cup: the "
                + "flower over the stalk's top, its face bent down toward the climber");
        // the eye close, its face to the camera
        camera(front, disc);
        server(srv -> Showcase.flowerLooksAt(srv, front, 1.0f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(30); // the face turns
        shot("flower_eye_day", "The eye from 12 blocks, the flower's face turned to the camera: "
                + "a flat HEXAGON eye (flat sides top and bottom, a dark band round its edge) "
                + "with only a thin ring of the OCTAGON base round it, bright flesh with bruise "
                + "veins meeting in its middle, its settled pupil a dark upright RECTANGLE; a "
                + "ring of thorn spikes round the eye leaning out; the pointed, jagged front "
                + "petals standing up round that; the broad back petals behind and between them, "
                + "each ending in a drawn-out point, long and short in turn, no sky between "
                + "petals near the eye");
        // and the eye darting: the pupil slid off the middle
        server(srv -> Showcase.flowerLooksAt(srv, front, 1.0f, FlowerHeadEntity.Eye.DART));
        // 7 ticks into the darting before the grab.
        waitTicks(7);
        shot("flower_eye_dart_day", "The eye darting (its awakening's first 20 s): the "
                + "rectangular pupil slid off the middle toward an edge of the hexagon eye "
                + "(never off it), a different size than in flower_eye_day");

        // half open
        camera(mid, disc);
        // 0.35 passed to flowerLooksAt for the half-open frame.
        server(srv -> Showcase.flowerLooksAt(srv, mid, 0.35f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(30);
        shot("flower_opening_day", "Half open from 45 blocks (its petals folding out over a "
                + "minute in the surge): the petals' outer faces still cupped round the disc");

        // and dead
        server(Showcase::flowerDies);
        // The flower dies on the server; a further drawing wait follows.
        waitTicks(30);
        waitFor("the grey stalk to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 400);
        shot("flower_dead_day", "Its heart dead: the flower closed and grey, its eye shut "
                + "(the hexagon's flesh dull with its veins drawn into a closed seam, the "
                + "pupil a thin line, where seen between the closed petals), its face fallen "
                + "back to the sky; the stalk grey and brittle under it");
        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::spectate);
    }

    /** A flower head within a few blocks of the anchor on the client, or null. */
    @Nullable
    private static FlowerHeadEntity flowerHead(Vec3 anchor) {
        // Reads the client level directly, so null before a level exists.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        // The box round the anchor's block grown by 4 blocks; the first head found is returned.
        List<FlowerHeadEntity> heads = level.getEntitiesOfClass(FlowerHeadEntity.class,
                new AABB(BlockPos.containing(anchor)).inflate(4.0));
        return heads.isEmpty() ? null : heads.get(0);
    }

    // === the ROOT =======================================================================

    private static void planRootShots(Showcase.Stage s) {
        // The root down to the bedrock, shown in a cut-away from the south.
        Vec3 face = s.at(300.5, 0, -249);
        // wide works out to the face point plus (-5, 21, 34).
        Vec3 wide = face.add(1.0, 17, 0).add(-6, 4, 34); // from the south, out over the cave
        Vec3 cave = face.add(2, 17.5, 0);                // looking at the cave's roof and wall
        Vec3 bottom = face.add(3, 3, 0);                 // the root's tip, on the bedrock

        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(wide, face.add(1.0, 17, 0));
        waitTicks(60);
        // The cut-away is placed after the camera has loaded the area.
        server(Showcase::placeRootCutaway);
        waitTicks(20);
        waitFor("the cut-away to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("root_cutaway_day", "The root to bedrock in a cut-away from the south by day: "
                + "from the colony's floor on top the root runs down two wide (Rooted Stone in "
                + "the stone, Rooted Deepslate in the deepslate), goes round the cave along its "
                + "roof and down its wall, side roots every 8 blocks, to the bedrock floor");
        camera(cave.add(-2, 1.5, 11), cave);
        shot("root_cave_day", "Closer at the cave: the root meets the cave's roof, creeps along "
                + "it to the wall and goes on down the wall beside the open cave");
        camera(bottom.add(-3, 2, 10), bottom.add(0, -1, 0));
        shot("root_bedrock_day", "The root's tip on the bedrock: it stops there (the colony's "
                + "anchor - while it stands, the rebuild price does not double and the revival "
                + "is 30 s shorter)");
        // and at midnight: the root's living veins glow
        server(srv -> Showcase.setDayTime(srv, 18000));
        // Midnight for the last frame.
        waitTicks(20);
        camera(wide, face.add(1.0, 17, 0));
        shot("root_cutaway_night", "The cut-away at midnight: the root's living veins glow "
                + "violet all the way down");
        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::spectate);
    }

    // === the rain =======================================================================

    private static void planRainShots(Showcase.Stage s) {
        // The miasma before and in the rain: the seeds puffed into the air round the tree,
        // then, in the rain, settled low over the ground.
        Vec3 at = s.at(186.5, 0, 124.5);
        // standing is at eye height 1.62 above ground; low at 0.45.
        Vec3 standing = at.add(2.0, 1.62, 9.0);   // a standing eye in the mist, just off the tree
        Vec3 low = at.add(1.0, 0.45, 6.0);        // about crawl height

        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::placeMiasma);
        server(Showcase::paintMiasmaBiome);
        camera(standing, at.add(-1, 1, -4));
        waitTicks(60);
        waitFor("the miasma scene to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 200);
        // Twelve puffs, each a server step plus a 5-tick wait: 84 ticks of mist before the first
        // shot.
        for (int puff = 0; puff < 12; puff++) {
            server(Showcase::puffMiasmaUnderTheSky);
            waitTicks(5);                         // seeds in the air round the tree
        }
        shot("rain_before_clear_day", "Before the rain, from standing height inside the Miasma "
                + "biome: the seeds drifting in the air round the tree up to head height and "
                + "over, the biome's green fog and rot-mud sky");
        // Rain is switched on by the server for this scene and off again after.
        server(srv -> Showcase.rainForShowcase(srv, true));
        for (int puff = 0; puff < 52; puff++) {
            server(Showcase::puffMiasmaUnderTheSky); // the mist comes down in the rain
            waitTicks(5);
        }
        shot("rain_low_day", "In the rain, the mist come down (12 s on), from standing height: "
                + "the seeds lie thick in the bottom block over the ground - the 'fog on the "
                + "feet' - and none at head height; the air and the sky are the rain's grey, "
                + "not the miasma's green");
        camera(low, at.add(-1, 0.3, -3));
        // Six more puffs at the low camera.
        for (int puff = 0; puff < 6; puff++) {
            server(Showcase::puffMiasmaUnderTheSky); // keep the low block full
            waitTicks(5);
        }
        shot("rain_low_close_day", "Low over the ground in the rain: the dense layer of seeds "
                + "a block deep where a pig or a crawling player breathes");
        camera(standing.add(0, 1, 0), standing.add(-6, 6, -20));
        shot("rain_sky_day", "Looking out over the Miasma biome in the rain: a rain sky, no "
                + "green fog and no rot tint in the upper air ([weather] miasma_colours_in_rain "
                + "false)");
        // Rain off, the biome unpainted, then spectator.
        server(srv -> Showcase.rainForShowcase(srv, false));
        server(Showcase::unpaintMiasmaBiome);
        waitTicks(20);
        server(Showcase::spectate);
    }

    // === the Heart's air wave ===========================================================

    private static void planWaveShots(Showcase.Stage s) {
        // A meteor is called down among pigs; once it has landed, the air wave's ring is
        // shot a few ticks apart at once, without waiting for the frame to be drawn.
        Vec3 landing = s.at(-2.5, 0, -21.5);
        // high is 24 west, 14 up and 22 south of the landing; low is near the ground.
        Vec3 high = landing.add(-24, 14, 22);   // high out over the field
        Vec3 low = landing.add(-14, 1.6, 12);   // the ground-eye view
        Vec3 middle = landing.add(8, 0, 0);     // where the pigs stand
        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(high, middle);
        waitTicks(60);
        waitFor("the land to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        // The pigs are placed before the meteor is called.
        server(Showcase::placeWavePigs);
        waitTicks(20);
        server(Showcase::callMeteor);
        // landed: the meteor gone on the client and the Core in its place
        waitFor("the meteor to reach the client", () -> meteor() != null, 100);
        // Landed means no live meteor on the client and the Core at the landing cell; up to 160
        // ticks.
        waitFor("the meteor to land", () -> meteor() == null
                && Minecraft.getInstance().level.getBlockState(BlockPos.containing(landing))
                .is(ModBlocks.CORE), 160);
        // From here each waitTicks(n) spans n + 1 ticks and each grab one more, so consecutive
        // frames are n + 2 ticks apart.
        waitTicks(1);
        shotNow("wave_ring_2", "About 2 ticks after the impact, from high in the south-west: "
                + "the air wave's first ring of gusts and dust a few blocks out round the new "
                + "Core, the flash and smoke");
        waitTicks(3);
        shotNow("wave_ring_5", "About 5 ticks on: the ring of gusts and dust some 15 blocks out, "
                + "the nearest pig thrown east and up");
        waitTicks(4);
        shotNow("wave_ring_9", "About 9 ticks on: the ring near 27 blocks out and thinning, the "
                + "pigs in the air, the dust it raised behind it");
        waitTicks(5);
        shotNow("wave_ring_14", "About 14 ticks on: the ring at the edge (48), faint; the pigs "
                + "coming down 10-15 blocks east of where they stood");
        camera(low, middle);
        waitTicks(2);
        shotNow("wave_after_low", "From the ground just after: the dust settling, the pigs "
                + "landed far east of their places");
        server(Showcase::spectate);
    }

    private static void planWebShots(Showcase.Stage stage) {
        // The web's centre point; the cameras are offsets from it.
        Vec3 c = stage.at(10.5, 0.0, -99.5);
        Vec3 eye = c.add(0.0, 3.2, 0.0);
        Vec3 fromAhead = c.add(0.0, 1.62, 8.5);
        Vec3 sides = c.add(1.3, 2.6, 4.3);
        Vec3 aside = c.add(6.0, 2.4, 3.6);
        Vec3 below = c.add(-2.2, 0.6, 4.6);

        // The orb web hidden, by day.
        server(s -> Showcase.setDayTime(s, 6000L));
        // The eye stands 8.5 south at 1.62 up, a player's eye height.
        camera(fromAhead, eye);
        waitTicks(60);
        server(Showcase::placeWeb);
        // A Guardian within 4 blocks of the eye point and all sections drawn.
        waitFor("the web's Guardian to be seen", () ->
                entitiesNear(eye, 4.0, CoreGuardianEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("web_orb_hidden_day", "Guardian I's orb web strung between two oak trunks, from 8 blocks by day, a player's eyes: hidden - faint sap-grey threads in the air between the trees, the Guardian hiding at its hub");
        camera(sides, eye);
        shot("web_orb_hidden_close_day", "The hidden orb close, by day: the radials, the spiral and the frame barely there, the Guardian a ghost at the hub");

        // The orb shown, by day.
        server(s -> Showcase.showWeb(true));
        // The web is shown on the server; 20 ticks for it to reach the client.
        waitTicks(20);
        camera(fromAhead, eye);
        shot("web_orb_shown_day", "The orb shown (as after a touch) and its Guardian seen, from 8 blocks by day: a round web of pale sap silk upright between the trunks, moored to them, a guy line to the ground, the orb weaver head down at its hub");
        camera(sides, eye);
        shot("web_orb_shown_close_day", "The shown orb close by day: radials from the hub's knot, the capture spiral with dew beads, the frame; the Guardian spread on the web");
        camera(aside, eye);
        shot("web_orb_shown_side_day", "The shown orb from the side by day: thin threads in a plane in the air, the moorings to the trunks - a real web, not a picture");
        camera(below, eye.add(0.0, 0.4, 0.0));
        shot("web_orb_shown_below_day", "The shown orb from below by day, looking up at the Guardian at its hub against the sky");

        // A pig caught in the orb's foot.
        server(Showcase::placeWebPig);
        // The pig is placed, then taken away after the shot.
        waitTicks(20);
        camera(fromAhead, eye);
        shot("web_orb_pig_day", "A pig caught in the orb's foot by day (it walked into the strands: held, stuck in sap)");
        server(Showcase::takeWebPig);

        // At midnight: shown, then hidden again.
        server(s -> Showcase.setDayTime(s, 18000L));
        // Midnight, shown web first, then hidden again.
        waitTicks(20);
        shot("web_orb_shown_night", "The shown orb from 8 blocks at midnight: the silk glowing faintly");
        camera(sides, eye);
        shot("web_orb_shown_close_night", "The shown orb close at midnight");
        server(s -> Showcase.showWeb(false));
        waitTicks(20);
        camera(fromAhead, eye);
        shot("web_orb_hidden_night", "The hidden orb from 8 blocks at midnight: you would walk into it");

        // A ground sheet over a slope of steps, hidden and then shown.
        Vec3 slope = stage.at(10.5, 1.0, -120.5);
        // The slope scene's camera points.
        Vec3 sw = slope.add(-4.6, 3.4, 5.6);
        Vec3 fromSouth = slope.add(0.4, 1.9, 6.2);
        Vec3 overhead = slope.add(0.3, 7.5, 1.6);
        // Noon again before the slope scene.
        server(s -> Showcase.setDayTime(s, 6000L));
        camera(sw, slope.add(0.5, 0.3, 0.0));
        server(Showcase::placeSheetSlope);
        // A Guardian within 4 blocks of the slope point and all sections drawn.
        waitFor("the slope's Guardian to be seen", () ->
                entitiesNear(slope, 4.0, CoreGuardianEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("web_sheet_slope_hidden_day", "A Guardian I's ground sheet over a slope of steps (no anchors near), hidden, by day from the south-west: faint threads lying on each step");
        server(s -> Showcase.showSlopeWeb(true));
        waitTicks(20);
        shot("web_sheet_slope_shown_day", "The sheet shown by day from the south-west: its strands follow the steps block by block, rising to each step's top edge, guy lines to the ground past its rim");
        camera(fromSouth, slope.add(0.5, 0.4, 0.0));
        shot("web_sheet_slope_shown_low_day", "The shown sheet low from the south: the strands climbing the steps, never a flat picture across them");
        camera(overhead, slope.add(0.4, 0.5, 0.0));
        shot("web_sheet_slope_shown_above_day", "The shown sheet from above: one radial web - hub, radials, spiral, frame - over the 5 x 5");
        server(s -> Showcase.setDayTime(s, 18000L));
        camera(sw, slope.add(0.5, 0.3, 0.0));
        waitTicks(20);
        shot("web_sheet_slope_shown_night", "The shown sheet over the slope at midnight");

    }

    private static void planWebItemShots(Showcase.Stage stage) {
        // The same web point as planWebShots.
        Vec3 c = stage.at(10.5, 0.0, -99.5);
        Vec3 eye = c.add(0.6, 1.62, 5.5);
        Vec3 above = c.add(0.8, 3.6, 4.0);
        Vec3 low = c.add(-1.4, 0.8, 3.0);

        server(s -> Showcase.setDayTime(s, 6000L));

        camera(eye, c);
        waitTicks(60);
        server(Showcase::placeWeb);
        // A Guardian within 4 blocks and all sections drawn.
        waitFor("the web's Guardian to be seen", () ->
                entitiesNear(c, 4.0, CoreGuardianEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);

        // Two items stuck to the hidden web.
        server(Showcase::stickWebItems);
        // The items are stuck on the server; 40 ticks before the first shot.
        waitTicks(40);
        shot("web_items_hidden_eyes_day", "Two items stuck to Guardian I's hidden large web, from 4.5 blocks away by day: a diamond sword and an apple lying flat on its rim");
        camera(above, c);
        shot("web_items_hidden_above_day", "The same from above: the sword on the east rim, the apple on the south rim, flat on the faint threads");

        // A pig on the web shows it.
        server(Showcase::placeWebPigNorthWest);
        // A pig is placed to the north-west; 30 ticks before the shot.
        waitTicks(30);
        shot("web_items_shown_above_day", "A pig on the web (north-west) shows it whole: the two items lying on the silk");
        camera(low, c.add(0.4, 0.05, 0.2));
        shot("web_items_shown_low_day", "Low from the south-west: the sword and the apple on the web's sheet");
        server(Showcase::takeWebPig);

        // A chest the colony claimed, roots over its sides and lid.
        Vec3 chest = c.add(-1.0, 0.4, 5.0);
        // The claimed chest point, a block off the web.
        server(Showcase::placeClaimedChest);
        camera(chest.add(1.6, 1.3, 2.4), chest);
        waitTicks(30);
        shot("claimed_chest_roots_day", "A chest the colony claimed, 3 blocks off by day: roots up its sides and over its lid (no words)");
        camera(chest.add(-0.4, 2.4, 1.2), chest);
        shot("claimed_chest_roots_above_day", "The claimed chest from above: the roots meeting on the lid at the sap node");
        // ...and at midnight.
        server(s -> Showcase.setDayTime(s, 18000L));
        // The chest is placed again after switching to midnight.
        server(Showcase::placeClaimedChest);
        camera(chest.add(1.6, 1.3, 2.4), chest);
        waitTicks(20);
        shot("claimed_chest_roots_night", "The claimed chest at midnight");
    }

    /** Pigs walked at a Guardian's middle stop against its body instead of walking through it. */
    private static void planCollisionShots(Showcase.Stage stage) {
        // The collision scene point.
        Vec3 c = stage.at(70.5, 0.0, -189.5);
        server(s -> Showcase.setDayTime(s, 6000L));

        camera(c.add(5.0, 3.5, 6.0), c.add(0.0, 0.5, 0.0));
        waitTicks(60);
        server(Showcase::placeCollision);
        // One Guardian within 4 blocks, eight pigs within 7 and all sections drawn.
        waitFor("the Guardian and its pigs to be seen", () ->
                entitiesNear(c, 4.0, CoreGuardianEntity.class) >= 1
                        && entitiesNear(c, 7.0, Pig.class) >= 8
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        // Six seconds for the pigs to walk at it.
        waitTicks(120);
        // Grabbed after the 120-tick walk.
        shot("guardian_collision_slant_day", "A Guardian I with eight pigs walked at its middle for 6 s, from 8 blocks at a slant: the pigs crowd against its body all round and stop there, none walks into it or through it; its legs reach out over them");
        camera(c.add(-4.2, 1.6, 3.4), c.add(0.0, 0.6, 0.0));
        shot("guardian_collision_low_day", "The same from a player's height on the other side: pigs pressed to its sides, its body between them");
        camera(c.add(0.2, 9.0, 0.6), c);
        shot("guardian_collision_top_day", "Straight down: the pigs in a ring round its body's box (1.9 across), none inside it");

    }

    /** The four Guardian species side by side, from the front, the side and close. */
    private static void planSpeciesShots(Showcase.Stage stage) {
        Vec3 row = stage.at(100.5, 0.0, -189.5);
        // mid is the x halfway between the first and fourth species slots.
        double mid = (Showcase.SPECIES_AT[0] + Showcase.SPECIES_AT[3]) * 0.5;
        Vec3 centre = row.add(mid, 1.0, 0.0);

        server(s -> Showcase.setDayTime(s, 6000L));

        camera(centre.add(0.0, 4.0, 16.0), centre);
        waitTicks(60);
        // Four Guardians within 20 blocks and all sections drawn.
        server(Showcase::placeSpecies);
        waitFor("the four Guardians to be seen", () ->
                entitiesNear(centre, 20.0, CoreGuardianEntity.class) >= 4
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(60);
        shot("guardian_species_front_day", "The four Guardian spiders by day, facing the camera, left to right: I the orb weaver (1.0), II the trapdoor spider (1.3), III the wolf spider (1.15), IV the tarantula (1.6)");
        // The whole row from about 20 blocks.
        camera(centre.add(0.0, 5.0, 22.0), centre);
        shot("guardian_species_front_far_day", "The same from about 20 blocks: each must read as a different spider from here");
        // Turned a quarter, so their sides show.
        server(s -> Showcase.faceSpecies(s, -90.0F));
        // The server turns the four by -90 degrees; 40 ticks for the turn to reach the client.
        camera(centre.add(0.0, 3.0, 16.0), centre);
        waitTicks(40);
        shot("guardian_species_side_day", "Turned east, their left sides to the camera by day: the round abdomen and long legs of I, the flat low body and heavy front legs of II, the long runner III, the big hairy IV");
        camera(centre.add(0.0, 4.5, 22.0), centre);
        shot("guardian_species_side_far_day", "The side view from about 20 blocks");
        // At midnight.
        server(s -> Showcase.setDayTime(s, 18000L));
        // Midnight for the side view.
        camera(centre.add(0.0, 3.0, 16.0), centre);
        waitTicks(30);
        shot("guardian_species_side_night", "The side view at midnight: their eyes glow");
        // Faced back to 0 degrees for the front view at night.
        server(s -> Showcase.faceSpecies(s, 0.0F));
        camera(centre.add(0.0, 4.0, 16.0), centre);
        waitTicks(40);
        shot("guardian_species_front_night", "The front view at midnight: the eyes of each, the wolf spider's two big ones");
        server(s -> Showcase.setDayTime(s, 6000L));
        server(s -> Showcase.faceSpecies(s, -90.0F));
        waitTicks(60);
        // Each one close by day, the camera's distance scaled to its size.
        String[] slots = {"I_orb_weaver", "II_trapdoor", "III_wolf", "IV_tarantula"};
        // Each spider's scale multiplies its aim height and camera offsets, so larger ones are
        // shot from further away.
        double[] scales = {1.0, 1.3, 1.15, 1.6};
        for (int i = 0; i < 4; i++) {
            // The aim point is 0.9 times the scale above the slot: 1.44 for the 1.6 scale.
            Vec3 spider = row.add(Showcase.SPECIES_AT[i], 0.9 * scales[i], 0.0);
            camera(spider.add(-1.0 * scales[i], 1.6 * scales[i], 5.6 * scales[i]), spider);
            shot("guardian_species_close_side_" + slots[i], "Guardian " + slots[i].replace('_', ' ') + " close from the side, by day");
            camera(spider.add(4.4 * scales[i], 2.0 * scales[i], 3.6 * scales[i]), spider);
            shot("guardian_species_close_front_" + slots[i], "Guardian " + slots[i].replace('_', ' ') + " close, three-quarters from the front");
        }

    }

    /** A Guardian growth on a dome's shell, by day and by night, then split open and the Guardian climbing down. */
    private static void planGuardianGrowthShots(Showcase.Stage stage) {
        Vec3 plot = stage.at(130.5, 12.0, -249.5);
        // The growth on the dome's shell.
        Vec3 sac = plot.add(ColonyGuardianGrowth.middleOffset(0)).add(0.0, 0.5, 0.0);
        // sac is the growth's middle offset from the plot, half a block up.
        server(s -> Showcase.setDayTime(s, 6000L));

        camera(plot.add(20.0, 14.0, 20.0), plot);
        waitTicks(40);
        server(Showcase::placeGuardianGrowth);
        // The growth block at the sac point on the client and all sections drawn.
        waitFor("the dome and the growth to be placed and drawn", () ->
                Minecraft.getInstance().level != null
                        && Minecraft.getInstance().level.getBlockState(BlockPos.containing(sac))
                        .is(ModBlocks.GUARDIAN_GROWTH)
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        Vec3 eye = plot.add(-2.8, 1.7, -2.2);
        Vec3 close = plot.add(0.9, 2.1, 0.3);
        camera(eye, sac);
        waitTicks(60);
        shot("guardian_growth_inside_day",
                "Inside a Phase 8 dome by day, from across it: the Guardian growth on the shell's inside (south-east) - a swollen veined sac about 4 blocks across, pressed into the wall over the floor, holding a forming Guardian for 2.5 minutes");
        camera(close, sac);
        waitTicks(30);
        shot("guardian_growth_close_day",
                "The growth closer by day: bruised membrane, dark sunk veins with a faint sap-green light in them");
        server(s -> Showcase.setDayTime(s, 18000L));
        camera(eye, sac);
        waitTicks(40);
        shot("guardian_growth_inside_night",
                "The same at midnight: the dome lit by its Glow Pods, the growth's veins glowing (their light pulses slowly)");
        camera(close, sac);
        waitTicks(30);
        shot("guardian_growth_close_night", "The growth closer at midnight");
        // Split open, by day.
        server(s -> Showcase.setDayTime(s, 6000L));
        // Noon, then the server opens the growth 20 ticks later.
        camera(eye, sac);
        waitTicks(20);
        server(Showcase::openGuardianGrowth);
        // 8 ticks after opening before the grab.
        waitTicks(8);
        shot("guardian_growth_opened_day",
                "The moment after it split at its time (by day, to see it): the sac gone in a burst of its stuff, drips falling, and the Guardian climbing out on the shell's wall where it hung");
        camera(close, sac);
        waitTicks(20);
        shot("guardian_growth_opened_close_day",
                "The Guardian on the shell's wall just out of its growth, closer: its body along the face, its legs gripping it");
        server(s -> Showcase.setDayTime(s, 18000L));
        waitTicks(10);
        shot("guardian_growth_opened_close_night", "The same at midnight");
        server(s -> Showcase.setDayTime(s, 6000L));
        // Time for it to climb down to the dome's floor.
        waitTicks(190);
        // The aim point lowered 2.5 blocks toward the dome's floor.
        camera(eye, sac.add(0.0, -2.5, 0.0));
        waitTicks(20);
        shot("guardian_growth_down_day",
                "A few seconds later by day: it has climbed down the wall to the dome's floor (being made: it feeds now, then leaves by a gate)");

    }

    /** The advancements screen on our tab: the map, its two ends, and a locked and an earned advancement under the mouse. */
    private static void planAdvancementShots(Showcase.Stage stage) {
        // The GUI is what gets captured; the camera only needs a place.
        server(srv -> Showcase.setDayTime(srv, 6000L));
        // The camera only needs a loaded place; the screen is what is captured.
        camera(stage.at(1.5, 2.4, -7.5), stage.at(1.5, 1.0, 0.5));

        // Set the players' advancements to a known progress, then make them spectators.
        waitTicks(60);
        // Each player's advancements are set with commands run from that player's own source at
        // permission level 4, output suppressed.
        server(srv -> srv.getPlayerList().getPlayers().forEach(player -> {
            CommandSourceStack origin = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
            for (String command : List.of(
                    "advancement revoke @s from core_colony:new_infestation",
                    "advancement grant @s until core_colony:phase_awakening",
                    "advancement grant @s only core_colony:seen_gardener",
                    "advancement grant @s only core_colony:something_from_another_world",
                    "advancement grant @s only core_colony:growth")) {
                // revoke from the root, then grant until a phase and grant three singles: every
                // run starts from the same progress.
                srv.getCommands().performPrefixedCommand(origin, command);
            }
            // Spectator after the commands.
            player.setGameMode(GameType.SPECTATOR);
        }));
        waitTicks(20);

        // Open the advancements screen on our tab.
        steps.add(t -> {
            // With no player the screen is not opened and the waits below time out.
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return true;
            }
            ClientAdvancements advancements = mc.player.connection.getAdvancements();
            mc.setScreen(new AdvancementsScreen(advancements));
            // Selects our tab; true also tells the server which tab is open.
            advancements.setSelectedTab(advancements.get(NaturalArrival.ADVANCEMENT), true);
            return true;
        });
        // mapTab returns non-null once the screen shows our tab.
        waitFor("our advancements tab", () -> mapTab() != null, 100);
        // Keep the mouse off the map.
        mouseAway();
        // The mouse was moved to the corner in the step before, so no tooltip covers the map.
        shot("advancements_map",
                "The advancements screen on our tab as it opens: on Offerings (the furthest phase earned); the spine of phases left to right, earned ones lit (sap-green rims, their icons, lit veins up to them), the rest locked (dim frames, a lock, dormant purple veins), on the vein-and-bark backdrop");
        // The map's far end.
        mapScroll(-2000.0, 0.0);
        // A pan of 2,000 to the left takes the map to its far end.
        shot("advancements_far_end",
                "Dragged to the map's far end: Saplings, Fog and Where there's a web... with their branches, all locked");
        // Back to the root.
        mapScroll(2000.0, 0.0);
        // And 2,000 back to the root.
        shot("advancements_root_end",
                "The root's end: The New Infestation with its branches on both sides (Something From Another World and Growth earned, the rest locked), That was NOT an Invitation and Eggshell earned");

        // A locked one and an earned one under the mouse.
        hoverOn("shields_up");
        // Hovering a locked advancement.
        shot("advancements_locked_hover",
                "The mouse over a locked one (Shields Up): a short bar that says only ???, no title, no description");
        hoverOn("seen_gardener");
        shot("advancements_earned_hover",
                "The mouse over an earned one (Plant People?): its title and its line");

        steps.add(t -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
    }

    /** The advancements tab selected on screen if it is our tab, otherwise null. */
    private static AdvancementTab mapTab() {
        // Null unless the advancements screen is the current screen.
        if (!(Minecraft.getInstance().screen instanceof AdvancementsScreen screen)) {
            return null;
        }
        try {
            // The selected tab is private, so it is read by reflection each call.
            Field selected = AdvancementsScreen.class.getDeclaredField("selectedTab");
            selected.setAccessible(true);
            AdvancementTab tab = (AdvancementTab) selected.get(screen);
            // Only our tab counts, matched by its root's id.
            return tab != null && tab.getRootNode().holder().id()
                    .equals(NaturalArrival.ADVANCEMENT) ? tab : null;
        } catch (ReflectiveOperationException e) {
            // Any reflection error is treated as no tab.
            return null;
        }
    }

    /** Pans our tab's map by the given amounts. */
    private static void mapScroll(double x, double y) {
        // The tab is looked up when the step runs; with no tab nothing scrolls.
        steps.add(t -> {
            AdvancementTab tab = mapTab();
            if (tab != null) {
                tab.scroll(x, y);
            }
            return true;
        });
    }

    /** Moves the mouse to the window's corner. */
    private static void mouseAway() {
        // Sets the mouse handler's private position fields to 0, 0, the window's top-left corner.
        steps.add(t -> {
            Minecraft mc = Minecraft.getInstance();
            try {
                Field xpos = MouseHandler.class.getDeclaredField("xpos");
                Field ypos = MouseHandler.class.getDeclaredField("ypos");
                xpos.setAccessible(true);
                ypos.setAccessible(true);
                xpos.set(mc.mouseHandler, 0.0);
                ypos.set(mc.mouseHandler, 0.0);
            } catch (ReflectiveOperationException e) {
                // A reflection failure only logs.
                ObriRoMod.LOGGER.warn("Showcase: could not move the mouse away", e);
            }
            return true;
        });
    }

    /**
     * Puts the mouse over the widget of the named advancement on our tab,
     * from its GUI position to window pixels.
     */
    private static void hoverOn(String path) {
        steps.add(t -> {
            Minecraft mc = Minecraft.getInstance();
            // With no tab or no player the step completes without moving the mouse.
            AdvancementTab tab = mapTab();
            AdvancementHolder holder = tab == null || mc.player == null ? null :
                    mc.player.connection.getAdvancements().get(ColonyAdvancements.id(path));
            // getWidget returns the widget for that advancement on our tab.
            AdvancementWidget widget = holder == null ? null : tab.getWidget(holder);
            if (widget == null || mc.screen == null) {
                return true;
            }
            try {
                Field scrollX = AdvancementTab.class.getDeclaredField("scrollX");
                Field scrollY = AdvancementTab.class.getDeclaredField("scrollY");
                scrollX.setAccessible(true);
                scrollY.setAccessible(true);
                // (width - 252) / 2 centres a 252-wide area: with a GUI-scaled width of 640,
                // windowX is 194.
                int windowX = (mc.screen.width - 252) / 2;
                int windowY = (mc.screen.height - 140) / 2;
                // The widget's GUI position: windowX plus 9, the tab's floored scroll, the
                // widget's x and 13 more; the same on y with 18.
                double guiX = windowX + 9 + Mth.floor((double) scrollX.get(tab)) + widget.getX() + 13;
                double guiY = windowY + 18 + Mth.floor((double) scrollY.get(tab)) + widget.getY() + 13;
                Window window = mc.getWindow();
                Field xpos = MouseHandler.class.getDeclaredField("xpos");
                Field ypos = MouseHandler.class.getDeclaredField("ypos");
                xpos.setAccessible(true);
                ypos.setAccessible(true);
                // The mouse handler works in window pixels.
                xpos.set(mc.mouseHandler, guiX * window.getScreenWidth() / window.getGuiScaledWidth());
                // GUI units times screen pixels per GUI unit: with a 1,280-pixel window and a
                // 640-unit GUI, a guiX of 300 becomes 600 pixels.
                ypos.set(mc.mouseHandler, guiY * window.getScreenHeight() / window.getGuiScaledHeight());
            } catch (ReflectiveOperationException e) {
                // A reflection failure only logs.
                ObriRoMod.LOGGER.warn("Showcase: could not hold the mouse over {}", path, e);
            }
            return true;
        });
    }

    /**
     * Guardian III resting at an Ascended Tree's foot, then walking the vein trail to a second tree,
     * each by day and at midnight.
     */
    private static void planNomadShots(Showcase.Stage showcase) {
        // rest is 3 blocks east of the origin, mid 8 east.
        Vec3 origin = showcase.at(10.5, 0.0, -189.5);
        Vec3 rest = origin.add(3.0, 0.6, 0.0);
        Vec3 mid = origin.add(8.0, 0.8, 0.0);
        Vec3 restEye = rest.add(5.5, 1.8, 6.5);
        Vec3 restClose = rest.add(2.8, 1.2, 3.4);
        Vec3 roadEye = mid.add(-0.5, 4.5, 14.0);
        Vec3 roadLow = mid.add(2.5, 1.5, 7.5);

        // Resting at the nearer tree's foot, by day.
        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(restEye, rest.add(-1.5, 0.0, 0.0));
        waitTicks(60);
        server(Showcase::placeNomad);
        // A Guardian within 4 blocks of the rest point and all sections drawn.
        waitFor("the nomad to be seen", () -> entitiesNear(rest, 4.0, CoreGuardianEntity.class) >= 1
                && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("guardian_nomad_rest_day", "Guardian III resting at an Ascended Tree's foot by day, from 8 blocks: no web under it, the colony's veins round the tree, a second tree 16 blocks east");

        camera(restClose, rest.add(-1.2, 0.2, 0.0));
        shot("guardian_nomad_rest_close_day", "The resting Guardian III close by day: its body 3 blocks from the trunk, legs on the bare veins");

        // The same at midnight.
        server(srv -> Showcase.setDayTime(srv, 18000L));
        // Midnight with the same two frames.
        waitTicks(20);
        camera(restEye, rest.add(-1.5, 0.0, 0.0));
        shot("guardian_nomad_rest_night", "Guardian III resting at the tree's foot at midnight");
        camera(restClose, rest.add(-1.2, 0.2, 0.0));
        shot("guardian_nomad_rest_close_night", "The resting Guardian III close at midnight");

        // On the road between the two trees, at midnight and then by day.
        server(Showcase::nomadOnTheRoad);
        // The server sends the Guardian down the road; 50 ticks before the shot.
        waitTicks(50);
        camera(roadEye, mid);
        shot("guardian_nomad_road_night", "Guardian III on the road between the two trees at midnight, walking along the vein trail");
        camera(roadLow, mid);
        shot("guardian_nomad_road_low_night", "On the road, low and closer, at midnight: its legs stepping");

        server(srv -> Showcase.setDayTime(srv, 6000L));
        waitTicks(20);
        camera(roadEye, mid);
        shot("guardian_nomad_road_day", "Guardian III on the road between the two trees by day");
        camera(roadLow, mid);
        shot("guardian_nomad_road_low_day", "On the road, low and closer, by day");
    }

    /**
     * Guardian II's lair mouth: the silk lid over the pit, then sprung by a pig with the Stalker
     * coming up the ramp, by day and at midnight.
     */
    private static void planPitShots(Showcase.Stage showcase) {
        // The lid's corner; the eyes stand 4 south at 1.62 up.
        Vec3 lid = showcase.at(10.0, 6.0, -149.0);
        Vec3 eyes = lid.add(0.4, 1.62, 4.0);     // 4 blocks out, eye level
        Vec3 above = lid.add(0.6, 5.5, 3.2);

        Vec3 into = lid.add(3.3, 4.3, 2.0);
        Vec3 down = lid.add(0.3, 6.5, 1.4);

        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(eyes, lid.add(0.0, 0.0, -0.5));
        waitTicks(60);
        // The pit is placed after the camera has 60 ticks to load.
        server(Showcase::placePit);
        waitTicks(20);
        waitFor("the lair mouth to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("guardian_pit_lid_day",
                "Guardian II's lair mouth from 4 blocks away by day, a player's eyes: the silk lid over the 2 x 2 pit in front of the ramp passes for the grass round it (faint silk threads, a seam round its edge)");
        camera(above, lid.add(0.0, 0.0, -0.8));
        shot("guardian_pit_lid_above_day",
                "The lid and the lair's mouth from above by day: the ramp going down north into the mound, the lid on the ground at its top (left two columns)");
        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(eyes, lid.add(0.0, 0.0, -0.5));
        waitTicks(20);
        shot("guardian_pit_lid_night", "The lid from 4 blocks away at midnight: ground");
        // A pig springs the lid, then the Stalker comes for it.
        server(Showcase::dropPitPig);
        // 30 ticks for the pig to fall, then the Stalker is sent.
        waitTicks(30);
        server(Showcase::pitStalkerComes);
        waitTicks(30);
        camera(into, lid.add(-0.6, -2.6, -0.9));
        shot("guardian_pit_sprung_night", "A pig walked onto the lid: it gave way, the pig is down in the pit (3 deep), and the Stalker comes up the ramp for it - at midnight, from the east");
        camera(down, lid.add(0.0, -3.0, -0.6));
        shot("guardian_pit_sprung_above_night", "Straight down into the sprung pit at midnight: the pig at its bottom, the Stalker's legs on the ramp beside it");
        camera(eyes, lid.add(0.0, -0.8, -0.8));
        shot("guardian_pit_sprung_eyes_night", "The sprung pit from 4 blocks away at midnight: the hole where the lid was, the Stalker at the ramp's top");
        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(into, lid.add(-0.6, -2.6, -0.9));
        waitTicks(20);
        shot("guardian_pit_sprung_day", "The sprung pit by day: the pig in the 2 x 2 hole, the Stalker coming up the ramp beside it");
        camera(down, lid.add(0.0, -3.0, -0.6));
        shot("guardian_pit_sprung_above_day", "Straight down into the sprung pit by day");
        camera(eyes, lid.add(0.0, -0.8, -0.8));
        shot("guardian_pit_sprung_eyes_day", "The sprung pit from 4 blocks away by day");
    }

    // A vine at a hole's edge holding a pig out over the drop; the vines are placed only when asked.
    private static void planVineHangShots(Showcase.Stage showcase, boolean place) {
        // The vine at the hole's edge; the pig is searched for 1.3 east of it.
        Vec3 vine = showcase.at(95.5, 0.0, -59.5);
        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(vine.add(2.6, 2.7, -3.6), vine.add(1.1, -0.2, 0.0));
        // Only when placing: a 60-tick wait and the vines placed by the server. From planVineShots
        // they already exist.
        if (place) {
            waitTicks(60);
            server(Showcase::placeVines);
        }
        // A vine within 4 blocks, a pig within 2 of the point 1.3 east, and all sections drawn.
        waitFor("the hanging pig to be drawn", () -> entitiesNear(vine, 4.0, CoreVineEntity.class) >= 1
                && entitiesNear(vine.add(1.3, 0.0, 0.0), 2.0, Pig.class) >= 1
                && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(30);
        shot("vine_hang", "The hold as a tether: a vine at the edge of a hole 3 deep holds a pig out over it - nothing under the pig, it hangs where the vine holds it (a little lower than over ground, swung a little to one side), the stalk arched over and coiled round it, the pig facing away from the vine");
        camera(vine.add(1.1, 1.6, 4.4), vine.add(1.0, -0.1, 0.0));
        shot("vine_hang_side", "The hang from the south: the vine on its root at the hole's edge (left), its stalk arched over to the coils round the pig held out over the drop (right)");
        camera(vine.add(1.2, 3.8, -1.8), vine.add(1.4, -0.8, 0.1));
        shot("vine_hang_above", "The hang from above: the hole under the pig, its walls going down three blocks");
        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(vine.add(2.6, 2.7, -3.6), vine.add(1.1, -0.2, 0.0));
        waitTicks(20);
        shot("vine_hang_night", "The hang at midnight: the vine's sap beads glowing dim over the hole");
    }

    // The vine upgrade as a trio in a row: a plain vine, one in its cocoon and an upgraded one.
    private static void planVineUpgradeShots(Showcase.Stage showcase) {
        // plain, cocoon and upgraded stand 5 blocks apart.
        Vec3 plain = showcase.at(70.5, 0.0, -59.5);
        Vec3 cocoon = plain.add(5.0, 0.0, 0.0);
        Vec3 upgraded = plain.add(10.0, 0.0, 0.0);
        server(srv -> Showcase.setDayTime(srv, 6000L));

        // This plan places nothing; it is called only from planVineShots after placeVines was
        // queued, and it waits for three vines within 7 blocks of the cocoon.
        camera(cocoon.add(0.0, 2.6, -8.5), cocoon.add(0.0, 0.8, 0.0));
        waitFor("the vine upgrade's trio to be drawn", () -> entitiesNear(cocoon, 7.0, CoreVineEntity.class) >= 3
                && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(20);
        shot("vine_upgrade_trio_day",
                "The upgrade, from the north, left to right as seen: upgraded (lower, reaching along the ground, see-through), in its cocoon, a plain rooted vine to compare");
        camera(cocoon.add(0.4, 1.4, -3.0), cocoon.add(0.0, 0.9, 0.0));
        shot("vine_cocoon_close_day",
                "In its cocoon (15 s when idle once the colony has 35 Ascended Trees): the vine wound tight round itself into an upright pod, breathing");

        camera(upgraded.add(0.9, 1.3, -3.2), upgraded.add(0.6, 0.6, 0.0));
        shot("vine_upgraded_close_day",
                "Upgraded: the stalk lower, the hook reaching out along the ground, wider, the whole vine see-through (alpha 0.6, the glow dimmed)");
        camera(upgraded.add(-2.6, 1.0, 2.0), upgraded.add(0.6, 0.5, 0.0));
        shot("vine_upgraded_back_day",
                "Upgraded from the south-west, low: the Infested Ground showing through it");

        // Midnight for the night set.
        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(cocoon.add(0.0, 2.6, -8.5), cocoon.add(0.0, 0.8, 0.0));
        waitTicks(20);
        shot("vine_upgrade_trio_night",
                "The upgrade's trio at midnight: the upgraded vine's sap beads dimmer than the plain one's");
        camera(cocoon.add(0.4, 1.4, -3.0), cocoon.add(0.0, 0.9, 0.0));
        shot("vine_cocoon_close_night", "The cocoon at midnight, close");
        camera(upgraded.add(0.9, 1.3, -3.2), upgraded.add(0.6, 0.6, 0.0));
        shot("vine_upgraded_close_night", "The upgraded vine at midnight, close");
    }

    /**
     * The Gas Mask scene: the items in frames on a wall, and the masks worn by two armour stands
     * and a zombie in front of it.
     */
    private static void planGasMaskShots(Showcase.Stage showcase) {
        // The wall and the front row 5 blocks south of it.
        Vec3 wall = showcase.at(43.5, 0.0, -129.5);
        Vec3 front = showcase.at(43.5, 0.0, -124.5);
        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(front.add(0.0, 2.4, 6.5), wall.add(0.0, 1.0, 0.0));
        waitTicks(40);
        server(Showcase::placeGasMasks);
        // Three living entities within 4 of the front, six item frames within 4 of the wall, and
        // all sections drawn.
        waitFor("the masks to be seen", () -> entitiesNear(front, 4.0, LivingEntity.class) >= 3
                && entitiesNear(wall, 4.0, ItemFrame.class) >= 6
                && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(40);
        shot("gasmask_wide_day",
                "The Gas Mask by day from the south: the frames on the wall (below: Gas Mask, Empty Gas Mask, Infested Sponge, Wet Infested Sponge; above: the Wrapping Vine and Guardian spawn eggs), in front an armour stand in the Gas Mask, a zombie in it, an armour stand in the Empty Gas Mask");
        camera(wall.add(0.0, 1.6, 2.6), wall.add(0.0, 1.5, 0.0));
        shot("gasmask_items_close_day",
                "The items close: the Gas Mask and the Empty Gas Mask (left), the Infested Sponge and the Wet one (right), the two new spawn eggs above");

        // Each wearer close from the front; the zombie (index 1) from slightly to its right.
        for (int i = 0; i < Showcase.MASKS_WORN_X.length; i++) {
            // MASKS_WORN_X gives each wearer's x; the names and descriptions have one entry per
            // wearer.
            Vec3 worn = showcase.at(40.0 + Showcase.MASKS_WORN_X[i], 0.0, -124.5);
            String[] name = {"gasmask_worn_stand_close_day", "gasmask_worn_zombie_close_day",
                    "gasmask_empty_worn_close_day"};
            String[] what = {"The Gas Mask worn, on an armour stand, close from the front",
                    "The Gas Mask worn by a zombie (a player's shape), close from the front-right",
                    "The Empty Gas Mask worn, on an armour stand, close from the front"};
            // The zombie (index 1) is shot from 0.7 east of its front.
            camera(worn.add(i == 1 ? 0.7 : 0.0, 1.85, 1.5), worn.add(0.0, 1.7, 0.0));
            shot(name[i], what[i]);
        }
        // The zombie's mask from its left side.
        Vec3 zombie = showcase.at(40.0 + Showcase.MASKS_WORN_X[1], 0.0, -124.5);
        // From 1.5 east, at head height.
        camera(zombie.add(1.5, 1.8, 0.0), zombie.add(0.0, 1.7, 0.0));
        shot("gasmask_worn_zombie_side_day",
                "The Gas Mask worn by the zombie, from its left side (east): the filter and the strap");

        // Midnight with the wide frame.
        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(front.add(0.0, 2.4, 6.5), wall.add(0.0, 1.0, 0.0));
        waitTicks(20);
        shot("gasmask_wide_night", "The Gas Mask scene at midnight");
    }

    /**
     * A row of carcass trees whose bodies should all hang head up, shot with the trees and
     * chrysalises, then again with the bodies alone.
     */
    private static void planUprightShots(Showcase.Stage showcase) {
        server(srv -> Showcase.setDayTime(srv, 6000L));
        Vec3 cocoonRow = cocoonRow(showcase);
        // kinds is the number of upright kinds; half is its integer half, widened.
        int kinds = Showcase.UPRIGHT_KINDS.size();
        double treeStep = 8.0;
        double half = (kinds / 2);
        Vec3 rowMiddle = cocoonRow.add(-0.5 * treeStep, 0.0, 0.0);
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));

        waitTicks(60);
        server(Showcase::placeUprightRow);
        // At least one carcass tree per kind within 30 blocks.
        waitFor("the carcass trees to reach the client",
                () -> cocoonsNear(cocoonRow, 30.0) >= kinds, 300);
        waitFor("the trees to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(40);
        shot("row_day",
                "The carcass trees from the south, left to right a sea turtle's, a cow's, a spider's, a villager's, a rabbit's, a pig's: every body the right way up");

        // Close-ups with the trees drawn, named without a prefix.
        uprightCloseUps(cocoonRow, "", "chrysalis");
        // The same shots with only the bodies drawn, switched back off afterwards.
        steps.add((Step) frame -> { InfectedCarcassRenderer.showcaseBodiesOnly = true; return true; });
        // The renderer flag hides the trees for the bodies-only shots; reset right after the last
        // one.
        camera(rowMiddle.add(0.0, 3.0, 14.0), rowMiddle.add(0.0, 2.0, 0.0));
        shot("bodies_row_day",
                "The same row with the trees and chrysalises hidden (showcase only): the bodies alone, each where it hangs in its cocoon, every one head up");
        uprightCloseUps(cocoonRow, "bodies_", "body alone (tree and chrysalis hidden)");
        steps.add((Step) frame -> { InfectedCarcassRenderer.showcaseBodiesOnly = false; return true; });
    }

    private static void uprightCloseUps(Vec3 cocoonRow, String prefix, String what) {
        // Each tree close from the front, then from its right front, framed by the tree's height.
        int kinds = Showcase.UPRIGHT_KINDS.size();
        // The same spacing and halving as the row plan.
        double treeStep = 8.0;
        double half = (kinds / 2);
        for (int i = 0; i < kinds; i++) {
            // The entity type's id path names the file and the description.
            String name = EntityType
                    .getKey(Showcase.UPRIGHT_KINDS.get(i)).getPath();
            // The tree height for the kind's size class, used to frame the camera.
            float high = ColonyCarcasses.treeHeight(ColonyCarcasses.sizeOfKind(name));
            Vec3 at = cocoonRow.add((i - half) * treeStep, 0.0, 0.0);
            Vec3 middle = at.add(0.0, high * 0.47, 0.0);
            // For a 5-tall tree: eye 2.5 up and 5.1 south, aim 2.35 up.
            camera(at.add(0.0, high * 0.5, high * 0.7 + 1.6), middle);
            shot(prefix + name + "_front_day",
                    "The " + name + "'s " + what + " close from the front ("
                            + high + " tall tree): the right way up, head toward the top");
            // Right front: 3.75 east, 2.5 up, 3.25 south for the same tree.
            camera(at.add(high * 0.55 + 1.0, high * 0.5, high * 0.45 + 1.0), middle);
            shot(prefix + name + "_side_day",
                    "The " + name + "'s " + what + " from its right front: which way the body faces (its back to the trunk)");
        }
    }

    /**
     * The carcass trees by size, their crowns from above, then the SubCore beside a SubCore tree,
     * by day and at midnight.
     */
    private static void planTreeShots(Showcase.Stage showcase) {
        server(srv -> Showcase.setDayTime(srv, 6000L));
        Vec3 cocoonRow = cocoonRow(showcase);
        double treeStep = 8.0;
        // Integer halving, as in the full tour's row.
        double half = (Showcase.COCOON_KINDS.size() / 2);
        Vec3 rowMiddle = cocoonRow.add(-0.5 * treeStep, 0.0, 0.0);
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));

        waitTicks(60);
        server(Showcase::placeCocoons);
        // One tree per kind plus the grey one.
        waitFor("the carcass trees to reach the client",
                () -> cocoonsNear(cocoonRow, 30.0) >= Showcase.COCOON_KINDS.size() + 1, 300);
        // A drawing wait after the count.
        waitFor("the trees to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(40);
        shot("row_day",
                "The carcass trees from the south (small, medium, large, a grey one in front): branches of different lengths and forks, crowns full");

        Vec3 small = cocoonRow.add((0.5 - half) * treeStep, 0.0, 0.0);
        Vec3 medium = cocoonRow.add((2.5 - half) * treeStep, 0.0, 0.0);
        Vec3 large = cocoonRow.add((4.5 - half) * treeStep, 0.0, 0.0);

        camera(small.add(0.0, 2.0, 6.5), small.add(0.0, 1.3, 0.0));
        shot("small_day", "Small carcass trees (rabbit, chicken)");

        camera(medium.add(0.0, 3.0, 9.5), medium.add(0.0, 2.3, 0.0));
        shot("medium_day",
                "Medium carcass trees (pig, villager): since L2 grown - a thick trunk (1.2+ across at its flared foot) on buttress roots, the chrysalis IN the trunk between bark lips, a full crown");

        camera(large.add(0.0, 4.0, 12.5), large.add(0.0, 3.2, 0.0));
        shot("large_day", "Large carcass trees (iron golem, ravager)");

        camera(rowMiddle.add(0.0, 16.0, 8.0), rowMiddle.add(0.0, 4.0, 0.0));
        shot("crowns_above_day", "The crowns from high above: leaf masses over the whole top, no bald spot");

        // The SubCore and the SubCore tree.
        Vec3 at = showcase.at(200.5, 0.0, 124.5);
        // The camera is placed before the SubCores arrive.
        camera(at.add(-0.5, 3.6, 13.0), at.add(-0.5, 3.0, 0.0));

        waitTicks(20);
        server(Showcase::placeTrees);
        // Two SubCores within the box.
        waitFor("the SubCores to reach the client", () -> subCoresNear(at) >= 2, 300);
        waitFor("the SubCore scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(40);
        shot("subcore_tree_day",
                "Left the SubCore (its root cage), right a SubCore tree: trunk 1.8 across, the caged seed its slightly wider midsection, thinner above, an uneven full crown");

        Vec3 pod = at.add(-3.0, 0.0, 0.0);
        Vec3 tree = at.add(2.0, 0.0, 0.0);
        camera(pod.add(0.9, 1.2, 2.2), pod.add(0.0, 0.55, 0.0));
        shot("subcore_cage_day", "The SubCore close: roots climbing out of the ground weave a cage round its seed");
        camera(tree.add(0.0, 3.4, 5.5), tree.add(0.0, 3.0, 0.0));
        shot("subcore_trunk_day",
                "The SubCore tree's trunk close: since L2 thick buttresses run up the bottom third, bulge out round the caged seed and back into the trunk over it; widest at the foot");

        // The same scenes at midnight.
        server(srv -> Showcase.setDayTime(srv, 18000L));
        // Midnight with the same frames.
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));
        waitTicks(30);
        shot("row_night", "The carcass trees at midnight");
        camera(at.add(-0.5, 3.6, 13.0), at.add(-0.5, 3.0, 0.0));
        shot("subcore_tree_night", "The SubCore and the SubCore tree at midnight: the seeds' glow between the roots");
        camera(pod.add(0.9, 1.2, 2.2), pod.add(0.0, 0.55, 0.0));
        shot("subcore_cage_night", "The SubCore's root cage at midnight, close");
    }

    /** Advances the dome to the given clock and waits until it has got there. */
    private static void domeAt(long clock) {
        // The server moves the dome's clock; the wait checks the client sees at least that value,
        // up to 600 ticks.
        server(srv -> Showcase.advanceDome(srv, clock));
        waitFor("the dome's clock to reach " + clock, () -> Showcase.domeClock() >= clock, 600);
    }

    /** Whether the client already shows the dome's Core and the chest beside it. */
    private static boolean domeSiteShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        // The Core block and a chest 2 east, 1 south of it.
        BlockPos core = BlockPos.containing(stage.at(-56.0, 0.0, 56.0));
        return mc.level.getBlockState(core).is(ModBlocks.CORE)
                && mc.level.getBlockState(core.offset(2, 0, 1)).is(Blocks.CHEST);
    }

    /** How the egg looks at each stage, for the shot descriptions. */
    private static final String[] EGG_LOOKS = {"",   // index 0 unused: stages count from 1

            "whole, no cracks and no glow (Phase 1, Development)",

            "one crack from the pit over the south edge, a hairline over the west edge, a dim ember in the pit (Phase 2, Incubation)",

            "longer cracks with branches and two chips knocked out (Phase 3, Awakening)",

            "cracks to the ground, the Core's eye looking out of the pit, a faint hatch line where Stage 5 breaks open (Phase 4, Revelation)",

            "broken open: a ragged shell with a violet lining, its outside cracks gone dark, only the floor inside glowing (Stage 5, used later)"};

    /** Where the egg of the given stage stands; the eggs are 4 blocks apart. */
    private static Vec3 egg(Showcase.Stage dome, int condition) {
        // Stage n stands at x 50.5 + 4(n - 1): stage 1 at 50.5, stage 5 at 66.5.
        return dome.at(50 + (condition - 1) * 4 + 0.5, 0.5, -7.5);
    }

    private static Vec3 looks(Showcase.Stage pods) {
        // Scene anchors shared by the plan's cameras and the readiness checks, so both look at the
        // same point.
        return pods.at(84.5, 0.0, 18.5);
    }

    private static Vec3 subCore(Showcase.Stage other) {
        return other.at(150.5, 44.0, 70.5);
    }

    private static Vec3 subCoreEggs(Showcase.Stage other) {
        return other.at(164.5, 0.0, 92.5);
    }

    private static Vec3 carcass(Showcase.Stage other) {
        return other.at(186.5, 0.0, 100.5);
    }

    private static Vec3 cocoonRow(Showcase.Stage other) {
        return other.at(186.5, 0.0, 108.5);
    }

    private static Vec3 greyCocoon(Showcase.Stage other) {
        return other.at(176.5, 0.0, 115.5);
    }

    private static Vec3 developingCocoon(Showcase.Stage other) {
        return other.at(196.5, 0.0, 115.5);
    }

    private static int cocoonsNear(Vec3 at, double reach) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        // A box reach out horizontally and 3 vertically round the point.
        return mc.level.getEntitiesOfClass(InfectedCarcassEntity.class,
                new AABB(at, at).inflate(reach, 3.0, reach)).size();
    }

    private static boolean carcassShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // A vein under the carcass and another 11 blocks east of that.
        BlockPos pos = BlockPos.containing(carcass(stage));
        return cocoonsNear(carcass(stage), 0.8) >= 1
                && mc.level.getBlockState(pos.below()).is(ColonyVeins.TAG)
                && mc.level.getBlockState(pos.below().east(11)).is(ColonyVeins.TAG);
    }

    private static boolean subCoreShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // The SubCore egg block 6 east of the eggs point, and a vein block under the SubCore.
        BlockPos egg = BlockPos.containing(subCoreEggs(stage)).east(6);
        BlockPos root = BlockPos.containing(subCore(stage)).below();
        return mc.level.getBlockState(egg).is(ModBlocks.SUB_CORE_EGG)
                && mc.level.getBlockState(root).is(ColonyVeins.TAG);
    }

    /** Where the grown core stands on the stage. */
    private static Vec3 grown(Showcase.Stage s) {
        return s.at(140.5, 0.0, 10.5);
    }

    /** The grown core is shown once a glow pod sits twelve blocks above its base. */
    private static boolean grownShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // 12 blocks above the grown structure's base.
        BlockPos tip = BlockPos.containing(grown(stage)).above(12);
        return mc.level.getBlockState(tip).is(ModBlocks.GLOW_POD);
    }

    private static boolean looksShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // The block at the looks point grown by 12 in every direction.
        AABB box = new AABB(BlockPos.containing(looks(stage))).inflate(12.0);
        return !mc.level.getEntitiesOfClass(OfferingTendrilEntity.class, box).isEmpty()
                && mc.level.getEntitiesOfClass(CoreBoltEntity.class, box).size() >= 2;
    }

    /** Where the stage-5 core with its heart stands. */
    private static Vec3 heart(Showcase.Stage s) {
        return s.at(84.5, 0.0, -7.5);
    }

    private static boolean heartShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        Vec3 at = heart(stage);
        // A stage-5 Core block and a Heart entity within 2 blocks.
        BlockState state = mc.level.getBlockState(BlockPos.containing(at));
        return state.is(ModBlocks.CORE) && state.getValue(CoreBlock.STAGE) == 5
                && !mc.level.getEntitiesOfClass(CoreHeartEntity.class, new AABB(at, at).inflate(2.0)).isEmpty();
    }

    /** Each of the five eggs is a core at its own stage, 1 to 5. */
    private static boolean eggsShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // Each egg's block must be a Core with its own stage value; the first mismatch fails the
        // check.
        for (int n = 1; n <= 5; n++) {
            BlockState state = mc.level.getBlockState(BlockPos.containing(egg(stage, n)));
            if (!state.is(ModBlocks.CORE) || state.getValue(CoreBlock.STAGE) != n) return false;
        }
        return true;
    }

    /** Every living actor of the withering scene is loaded and every withered one is withering. */
    private static boolean witheringShown() {
        Showcase.WitherStage scene = Showcase.witherStage();
        if (scene == null) return false;
        // Every living id known, then every withered id reported as withering.
        for (int id : scene.living()) if (!known(id)) return false;
        for (int id : scene.withered()) if (!ColonyWithering.withering(entity(id))) return false;
        return true;
    }

    /** No living entity is left in the withering scene. */
    private static boolean witheringGone() {
        Minecraft mc = Minecraft.getInstance();
        // No level counts as gone.
        if (mc.level == null) return true;
        // The box runs from 2 west of the first slot to 2 east of the last, from y -1 to 3 and z
        // 12.5 to 20.5.
        Vec3 from = stage.at(Showcase.witherX(1, 0) - 2.0, -1.0, 12.5);
        Vec3 to = stage.at(Showcase.witherX(1, 4) + 2.0, 3.0, 20.5);
        return mc.level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to)).isEmpty();
    }

    /** The first living meteor in the client level, or null. */
    private static MeteorEntity meteor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // Scans every rendered entity on each call; the first live meteor is returned.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof MeteorEntity meteor && meteor.isAlive()) return meteor;
        }
        return null;
    }

    /** Height of the meteor above {@code landing}, or Double.MAX_VALUE while there is none. */
    private static double meteorHeight(Vec3 landing) {
        MeteorEntity meteor = meteor();
        // Double.MAX_VALUE keeps any height wait false while there is no meteor.
        return meteor == null ? Double.MAX_VALUE : meteor.getY() - landing.y;
    }

    /** Horizontal unit direction from the meteor to {@code landing}; south when there is no meteor
     *  or it is straight above. */
    private static Vec3 awayFromMeteor(Vec3 landing) {
        MeteorEntity meteor = meteor();
        // South with no meteor.
        if (meteor == null) return new Vec3(0.0, 0.0, 1.0);
        Vec3 away = new Vec3(landing.x - meteor.getX(), 0.0, landing.z - meteor.getZ());
        // A squared horizontal distance below 0.0001, within 0.01 blocks, also gives south.
        return away.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : away.normalize();
    }

    /** Turn the camera to the meteor's center while a camera position or chase offset is set. */
    private static void aimAtMeteor() {
        MeteorEntity meteor = meteor();
        // Aims only while a camera position or a chase is set.
        if (meteor == null || (eye == null && chaseOffset == null)) return;
        // The bounding box's centre is used as the rock's position.
        Vec3 rock = meteor.getBoundingBox().getCenter();
        // A chase keeps the camera at a fixed offset from the falling meteor.
        if (chaseOffset != null) eye = rock.add(chaseOffset);
        // look writes yaw and pitch for the eye just set.
        look(eye, rock);
    }

    /** Queue moving the camera to {@code from}, looking at {@code lookAt}. */
    private static void camera(Vec3 from, Vec3 lookAt) {
        // The position and angles are set when the step runs; holdCamera applies them from the
        // next hold on.
        steps.add(ticks -> {
            eye = from;
            look(from, lookAt);
            return true;
        });
    }

    private static int entitiesNear(Vec3 at, double reach, Class<? extends Entity> type) {
        Minecraft mc = Minecraft.getInstance();
        // A cube reach blocks out from the point in every direction; 0 with no level.
        return mc.level == null ? 0
                : mc.level.getEntitiesOfClass(type, new AABB(at, at).inflate(reach)).size();
    }

    /** Queue framing a Brute walking the lane, waiting up to 60 ticks for one to show up. */
    private static void cameraOnWalkingBrute(Showcase.Stage s) {
        steps.add(ticks -> {
            Minecraft mc = Minecraft.getInstance();
            // A box 2.5 along x, 3 vertically and 7 along z round the lane.
            Vec3 lane = s.at(-18.5, 0.0, 0.5);
            List<CoreBruteEntity> brutes = mc.level == null ? List.of()
                    : mc.level.getEntitiesOfClass(CoreBruteEntity.class,
                    new AABB(lane, lane).inflate(2.5, 3.0, 7.0));
            if (brutes.isEmpty()) {
                // Holds for the first 60 calls while none is found, then logs and completes.
                if (ticks < 60) return false;
                ObriRoMod.LOGGER.warn("Showcase: no walking Brute in sight; the next shot is taken anyway");
                return true;
            }
            Vec3 at = brutes.get(0).position();
            // 3.4 blocks east and 1.3 up, aiming a block above the Brute's base.
            eye = at.add(3.4, 1.3, 0.0);
            look(eye, at.add(0.0, 1.0, 0.0));
            return true;
        });
    }

    /** Aim the camera: the direction becomes yaw and pitch in degrees. */
    private static void look(Vec3 from, Vec3 lookAt) {
        double dx = lookAt.x - from.x;
        double dy = lookAt.y - from.y;
        double dz = lookAt.z - from.z;
        // 57.2957763671875 turns radians into degrees, and subtracting 90 gives the game's yaw. A
        // target due south (+z) gives 90 - 90 = 0; due east (+x) gives 0 - 90 = -90.
        yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        // Negated so a target above the eye gives a negative pitch, which looks up.
        pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
    }

    private static void waitTicks(int count) {
        // Completes on the call passed count, its (count + 1)th tick: waitTicks(10) holds 11 ticks
        // and waitTicks(0) one.
        steps.add(ticks -> ticks >= count);
    }

    /** Hold until the condition holds; after {@code timeout} ticks warn and go on. */
    private static void waitFor(String what, BooleanSupplier condition, int timeout) {
        steps.add(ticks -> {
            // The condition is tested first, so a condition true on the timeout tick still counts
            // as met.
            if (condition.getAsBoolean()) return true;
            if (ticks < timeout) return false;
            ObriRoMod.LOGGER.warn("Showcase: gave up waiting for {} after {} s; the next shot is taken anyway",
                    what, timeout / 20);
            return true;
        });
    }

    /** Queue running {@code action} on the integrated server's thread. */
    private static void server(Consumer<MinecraftServer> action) {
        steps.add(ticks -> {
            // With no integrated server the action is dropped, but the step still completes.
            IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
            // execute queues the action on the server thread and does not wait, so later steps
            // must wait for the result on the client.
            if (server != null) server.execute(() -> action.accept(server));
            return true;
        });
    }

    /** Wait ten ticks, then grab a screenshot. */
    private static void shot(String name, String description) {
        // Every shot waits 11 ticks before grabbing.
        waitTicks(10);
        shotNow(name, description);
    }

    /** Grab a screenshot right away; the pending write is counted so {@link #finish} can wait for it. */
    private static void shotNow(String name, String description) {
        steps.add(ticks -> {
            Minecraft mc = Minecraft.getInstance();
            // worldName, a two-digit running count and the name: the third shot of cc_showcase_1
            // named front_day is cc_showcase_1_03_front_day.png.
            String file = String.format("%s_%02d_%s.png", worldName, ++shots, name);
            // Counted before the grab so finish sees the pending write.
            writing.incrementAndGet();
            Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(), message -> {
                // A translatable message with the success key means the file was written; any
                // other message is logged as not saved.
                if (message.getContents() instanceof TranslatableContents text
                        && "screenshot.success".equals(text.getKey())) {
                    ObriRoMod.LOGGER.info("Showcase shot: {} = {}", file, description);
                } else {
                    ObriRoMod.LOGGER.warn("Showcase shot {} was not saved: {}", file, message.getString());
                }
                // Decremented on both outcomes.
                writing.decrementAndGet();
            });
            return true;
        });
    }

    /** Ready once all sections are drawn and the stage's actors are known for 20 ticks running,
     *  after at least 60 ticks; gives up after 600 ticks. */
    private static Step settle() {
        // A one-element array lets the closure keep a count between calls; each settle() call gets
        // its own.
        int[] steady = {0};
        return ticks -> {
            Minecraft mc = Minecraft.getInstance();
            boolean ready = mc.levelRenderer.hasRenderedAllSections()
                    && known(stage.worker()) && known(stage.brute()) && known(stage.barge())
                    && known(stage.turret()) && known(stage.walkingWorker())
                    && known(stage.walkingBrute());
            // Any tick that is not ready resets the count: ready from tick 100 on passes at tick
            // 119.
            steady[0] = ready ? steady[0] + 1 : 0;
            if (ticks >= 60 && steady[0] >= 20) return true;
            // Gives up at 600 calls, 30 seconds.
            if (ticks < 600) return false;
            ObriRoMod.LOGGER.warn("Showcase: the world was still not fully drawn after 30 s; shooting anyway");
            return true;
        };
    }

    /** The client level's entity with this id, or null. */
    private static Entity entity(int id) {
        Minecraft mc = Minecraft.getInstance();
        // The client level's entity with this id; null with no level.
        return mc.level == null ? null : mc.level.getEntity(id);
    }

    /** Whether the client level has the entity with this id yet. */
    private static boolean known(int id) {
        return entity(id) != null;
    }

    /** The stage's turret, or null while it is not loaded. */
    private static CoreTurretEntity turret() {
        // Null while the turret is not loaded or the id is another kind.
        return entity(stage.turret()) instanceof CoreTurretEntity turret ? turret : null;
    }

    /** The turret's extension, or 0 without a turret. */
    private static float turretRise() {
        CoreTurretEntity turret = turret();
        // 0 while there is no turret.
        return turret == null ? 0.0F : turret.extension();
    }

    /** An entity crossing the scene: moved since its last tick. */
    private static boolean walking(int id) {
        Entity walker = entity(id);
        if (walker == null) return false;
        double dx = walker.getX() - walker.xo;
        double dz = walker.getZ() - walker.zo;
        // 0.0025 is 0.05 squared: moving more than 0.05 blocks a tick, one block a second.
        return dx * dx + dz * dz > 0.0025;
    }

    /** The walker is moving and within a block of the stage's middle lane along z. */
    private static boolean passing(int id) {
        Entity walker = entity(id);
        // Within one block of the origin's centre line on z.
        return walker != null && walking(id)
                && Math.abs(walker.getZ() - (stage.origin().getZ() + 0.5)) < 1.0;
    }

    private static void finish(Minecraft mc) {
        // Screenshots are written in the background; wait up to 200 ticks for them before quitting.
        if (writing.get() > 0 && ++finishTicks < 200) return;
        if (writing.get() > 0) {
            // After that the run quits anyway, logging how many writes were still open.
            ObriRoMod.LOGGER.warn("Showcase: {} screenshots were still being written", writing.get());
        }
        ObriRoMod.LOGGER.info("Showcase: done, {} screenshots in {}; quitting the game", shots,
                new File(mc.gameDirectory, "screenshots").getAbsolutePath());
        quit(mc);
    }

    private static void quit(Minecraft mc) {
        // DONE first, so no later tick runs more steps.
        phase = Phase.DONE;
        eye = null;
        trackMeteor = false;
        mc.getEntityRenderDispatcher().setRenderHitBoxes(false);
        // The player's focus setting from before the run; true when no world was ever created.
        mc.options.pauseOnLostFocus = pauseOnLostFocus;
        mc.options.hideGui = false;
        // Asks the client to stop.
        mc.stop();
    }
}
