/*
 * Builds a debug scene set for recording the colony's looks, and does nothing unless the JVM
 * property core_colony.showcase is true. When it is on, common setup hooks three game-bus
 * listeners. A player joining a world whose name starts with WORLD_PREFIX schedules setUp 20 ticks
 * later. setUp builds the front stage at the world spawn and stores level and origin, which every
 * later scene reads. The public place methods build further scenes at fixed offsets from that
 * origin and keep the entities they need in static fields. Each server tick then steps the dome
 * and tendrils toward their targets, drives the walkers, the drag walk and the collision pigs, and
 * every 20 ticks sweeps untagged colony mobs off the stage. All static state is cleared when the
 * server stops.
 */
package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.CoreSaplingBlock;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.LightPodBlock;
import dev.obriro.block.SubCoreEggBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.block.entity.MessageCapsuleBlockEntity;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyDeepRoot;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyFossilCore;
import dev.obriro.colony.ColonyGlowPods;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyMiasmaBiome;
import dev.obriro.colony.ColonyOffering;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyTreeStage;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.ColonyWorms;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.GrownRoomShapes;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.colony.RoomMaterialPalette;
import dev.obriro.colony.RoomPlacement;
import dev.obriro.colony.WorkerRole;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBoltEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.entity.FlowerHeadEntity;
import dev.obriro.entity.GuardianWeb;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.entity.OfferingTendrilEntity;
import dev.obriro.entity.SapGlobEntity;
import dev.obriro.entity.VineHold;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.FillBiomeCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Registered on the mod bus only so common setup reaches this class. The game-bus listeners are
 * added by hand in onCommonSetup, so with the property off no join, tick or stop handler ever
 * runs.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {

    /**
     * The worker that tickDragWalk moves every tick. It is null until placeDragWalk runs, and it
     * is cleared once the mob is no longer alive. A non-null value also stops placeDragWalk from
     * placing a second one.
     */
    private static Mob dragWorker;

    /**
     * Counts the ticks since placeDragWalk. tickDragWalk reads it modulo DRAG_LOOP, so the
     * scripted walk repeats every 320 ticks.
     */
    private static int dragTick;

    /**
     * The grove scene's Core, set by placeGrove. While it is non-null, placeGrove returns at once
     * and groveSpots reads its planned spots.
     */
    @Nullable
    private static CoreBlockEntity groveCore;

    /**
     * The three phase-stage Cores in order: Phase 1 at index 0, Phase 2 at 1, Phase 3 at 2.
     * placeStages runs only while this list is empty, and stageWorms reads index 2 only once all
     * three are present.
     */
    private static final List<CoreBlockEntity> stageCores = new ArrayList<>();

    /**
     * The glow-pod scene's Core. A non-null value blocks a second placeGlowPods and lets
     * glowArmPods return the arm list.
     */
    @Nullable
    private static CoreBlockEntity glowCore;

    /**
     * The light-pod cells set on the tendril arms, stored as an immutable copy. The field is
     * volatile, so a reader on another thread sees the latest whole list.
     */
    private static volatile List<BlockPos> glowArms = List.of();

    /**
     * The pigs of the collision scene that tickCollision keeps sending at the Guardian. The list
     * is cleared before each placeCollision fills it.
     */
    private static final List<Mob> collidePigs = new ArrayList<>();

    /**
     * A non-null value switches on tickCollision in onServerTick.
     */
    @Nullable
    private static CoreGuardianEntity collideGuardian;

    /**
     * Read once, when the class loads. Boolean.getBoolean is true only when the property's value
     * is the word true in any case, so a missing or other value leaves the showcase off.
     */
    public static final boolean ENABLED = Boolean.getBoolean("core_colony.showcase");

    /**
     * setUp runs only in worlds whose level name starts with this prefix. Any other world is left
     * untouched even with the property on.
     */
    public static final String WORLD_PREFIX = "cc_showcase_";

    /** The tag that lets the sweep keep the stage and drop everything else. */
    private static final String TAG = "core_colony_showcase";

    /**
     * X offsets of the three still front-row mobs from the stage origin. ROW_Z of 0.5 puts each of
     * them on the centre of a block.
     */
    public static final double WORKER_X = -5.0;
    public static final double BRUTE_X = -0.5;
    public static final double BARGE_X = 4.0;
    public static final double ROW_Z = 0.5;

    /**
     * The Core block sits 8 blocks east of the origin. setUp checks this cell to tell an already
     * built stage.
     */
    public static final int CORE_X = 8;

    /**
     * 8.5 is the centre of the Core's block. The turret stands one block up, on the Core's top.
     */
    public static final double TURRET_X = 8.5;
    public static final double TURRET_Y = 1.0;

    /**
     * The zombie target sits 15.5 east and 3.5 north of the origin. spawnTarget turns it toward
     * the Core's centre at (8.5, 0.5).
     */
    public static final double TARGET_X = 15.5;
    public static final double TARGET_Z = -3.5;

    /** The walkers' columns and the two ends of their stroll. */
    public static final double WALK_WORKER_X = -15.5;
    public static final double WALK_BRUTE_X = -18.5;
    /**
     * The walkers go back and forth along z between -3.5 and 4.5, 8 blocks apart, on their own x
     * columns.
     */
    public static final double WALK_FROM_Z = -3.5;
    public static final double WALK_TO_Z = 4.5;

    /** Facing the camera, which stands north of the stage and looks south. */
    public static final float FACING_CAMERA = 180.0F;

    /**
     * The meteor lands 3 west and 22 north of the origin. placeWavePigs lines its pigs up east of
     * this same point.
     */
    public static final int METEOR_X = -3;

    public static final int METEOR_Z = -22;

    /**
     * Slot n of growth row r sits at x = GROWTH_X + n × GROWTH_STEP and z = GROWTH_Z + r ×
     * GROWTH_ROW_GAP. For example, slot 2 of row 1 is at x 29.5, z 13.5.
     */
    public static final double GROWTH_X = 24.5;
    public static final double GROWTH_Z = 10.5;
    public static final double GROWTH_STEP = 2.5;

    /** How far the second row of growths sits behind the first. */
    public static final double GROWTH_ROW_GAP = 3.0;
    /** The slot of the extra growths (the Barge, and the turret on its block). */
    public static final double GROWTH_EXTRA_N = 4.0;
    /** The slot of the growth that bursts. */
    public static final double GROWTH_BURST_N = 6.0;
    /**
     * The progress each column of the two growth rows is held at.
     */
    public static final int[] GROWTH_STAGES = { 20, 600, 1160 };

    /**
     * The five egg stages stand in a row starting 50 blocks east and 8 north of the origin,
     * EGG_STEP apart (see eggPos).
     */
    public static final int EGG_X = 50;

    public static final int EGG_Z = -8;

    public static final int EGG_STEP = 4;

    /**
     * Front-row withering slots start at x 50.5 and run 3 apart. The back row is 4 blocks further
     * south and spread wider by witherX.
     */
    public static final double WITHER_X = 50.5;
    public static final double WITHER_Z = 14.5;
    public static final double WITHER_STEP = 3.0;
    public static final double WITHER_ROW_GAP = 4.0;
    public static final double WITHER_EYE_BACK = 7.5;

    public static final double WITHER_EYE_UP = 4.2;

    /**
     * The dome scene's Core offset from the origin. domePos adds it.
     */
    public static final int DOME_X = -56;
    public static final int DOME_Z = 56;

    /**
     * The offset of placeHeart's Core block.
     */
    public static final int HEART_X = 84;
    public static final int HEART_Z = -8;

    /**
     * The tendrils' Core sits 96 west, 96 north and 46 above the origin. It stands on a 40-block
     * half-width grass square.
     */
    public static final int TENDRILS_X = -96;
    public static final int TENDRILS_Z = -96;

    public static final int TENDRILS_UP = 46;
    public static final int TENDRILS_PLATFORM = 40;

    /**
     * The half-width of the stone column under the tendrils' platform: 23 by 23 columns.
     * cutAwayRoot later clears this same column.
     */
    public static final int TENDRILS_ROOT_STONE = 11;

    /**
     * The most extra tendril ticks run per server tick. This spreads a long clock jump over many
     * ticks.
     */
    public static final int TENDRILS_BOOST = 20;

    /**
     * The house's corner offset from the dome's Core.
     */
    public static final int HOUSE_X = 4;

    public static final int HOUSE_Z = 4;

    /**
     * The most extra dome ticks run per server tick.
     */
    public static final int DOME_BOOST = 20;

    /**
     * Published by placeWithering and cleared by clearWithering. It is volatile so readers on
     * other threads see the latest record.
     */
    private static volatile WitherStage witherStage;

    /**
     * A fixed x for the middle of the back row. witherX spreads the back-row slots about it.
     */
    public static double witherCentreX() {
        return 57.25;
    }

    /**
     * The x of slot {@code n} in row {@code row}: row 0 in order, row 1 spread out about the centre.
     */
    public static double witherX(int row, int n) {
        // The front row is spaced evenly: slots 0 to 4 give x 50.5, 53.5, 56.5, 59.5 and 62.5.
        double front = WITHER_X + n * WITHER_STEP;
        if (row == 0) {
            return front;
        }
        // Each back-row slot is first moved half a step east, then pushed away from the centre by
        // this factor. Slot 0: 52 − 57.25 = −5.25, times about 1.533 gives −8.05, so x ≈ 49.2.
        // Slot 4: 64 gives x ≈ 67.6. The back row therefore spans about 49.2 to 67.6, against 50.5
        // to 62.5 in front.
        double spread = 1.5333333333333334;
        return witherCentreX() + spread * (front + WITHER_STEP * 0.5 - witherCentreX());
    }

    /** The entity ids of the withered and the living bodies of the withering scene. */
    public record WitherStage(List<Integer> withered, List<Integer> living) {

    }

    /** The bodies placed by the withering scene, discarded by {@link #clearWithering}. */
    private static final List<Entity> witherBodies = new ArrayList<>();

    /**
     * The ids of the planted growths, published once by plantGrowths. A non-null value stops it
     * from planting again until reset.
     */
    private static volatile GrowthStage growthStage;

    /** The held growth that burstGrowth releases. */
    private static CoreGrowthEntity bursting;

    /**
     * The dome scene's Core. A non-null value makes onServerTick call tickDome and stops placeDome
     * from running twice.
     */
    private static CoreBlockEntity domeCore;

    /**
     * The dome clock tickDome steps toward. advanceDome sets it, and it is 0 after a reset.
     */
    private static long domeTarget;

    /** The dome's clock as last ticked, or -1 while no dome is growing. */
    private static volatile long domeClock = -1L;

    /**
     * The id of the growth that burstGrowth releases, and the ids of all the others held in place.
     */
    public record GrowthStage(int bursting, List<Integer> held) {}
    // The Stage 4 Core that placeTendrils sets up; null until it stands.
    private static CoreBlockEntity tendrilCore;

    // The clock the tendrils are told to reach, and the clock they have reached (-1 while they
    // have not started). tickTendrils steps at most 20 ticks a call toward the target, so a long
    // jump is spread over many server ticks.
    private static long tendrilTarget;

    /**
     * Written only by tickTendrils, and read through tendrilClock().
     */
    private static volatile long tendrilClock = -1L;

    /**
     * Set as the last step of setUp. It is null before that and after a reset, and madden does
     * nothing while it is null.
     */
    private static volatile Stage stage;

    /** The player waiting on his join, and the server tick to set up at. */
    private static UUID waitingPlayer;

    /**
     * The server tick count at or after which the waiting player's stage is built.
     */
    private static int setUpAt;

    /**
     * Every public scene method returns at once while this is null. onServerTick also skips all
     * per-tick work until it is set.
     */
    private static ServerLevel level;
	/**
	 * The ground block above the world spawn. Every scene offset is measured from this point.
	 */
	private static BlockPos origin;

    /**
     * The posed front-row mobs, kept so spawnTarget, removeTarget and turnPosed can turn them and
     * set them aggressive.
     */
    private static CoreWorkerEntity worker;
    private static CoreBruteEntity brute;

    /**
     * The barge is turned to aim at target. The zombie reference lets spawnTarget skip when one is
     * still alive.
     */
    private static CoreBargeEntity barge;
    private static Zombie target;

    /**
     * A snapshot of the stage: the world name, the origin and the entity ids of the six showcase
     * mobs, in the order setUp fills them.
     */
    public record Stage(String world, BlockPos origin, int worker, int brute, int barge, int turret, int walkingWorker,
            int walkingBrute) {

        /** A point offset from the stage's origin. */
        public Vec3 at(double x, double y, double z) {
            // Adds the offsets to the origin's block corner, without any half-block centring.
            return new Vec3(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
        }
    }

    /**
     * A mob walking back and forth between two points.
     */
    private static final class Walker {
        /**
         * a is the start, where the mob is spawned. b is the far end of its stroll.
         */
        final Mob mob;
        final Vec3 a, b;
        /**
         * Starts false, so the first order issued by walk flips it to true and sends the mob
         * toward b.
         */
        boolean towardB;

        /** Earliest game tick for the next order. */
        int nextOrder;

        /**
         * nextOrder starts at 0, so the first call to walk can send the mob at once.
         */
        Walker(Mob mob, Vec3 a, Vec3 b) {
            this.mob = mob;
            this.a = a;
            this.b = b;
        }
    }

    /**
     * Walkers added by walker(). walk iterates over all of them each tick.
     */
    private static final List<Walker> walkers = new ArrayList<>();

    /**
     * The looks scene's frozen egg stands 84 east and 18 south of the origin. The PLANTS_ and ROT_
     * offsets below are measured from that egg.
     */
    public static final int LOOKS_X = 84;
    public static final int LOOKS_Z = 18;
    public static final int PLANTS_Z = 41;
    public static final int PLANTS_MITES_X = -7;
    public static final int PLANTS_BURST_X = 3;
    public static final int PLANTS_BURST_Z = 48;
    public static final double PLANTS_BURST_UP = 1.2;
    public static final double PLANTS_MITES_UP = 1.4;
    public static final int ROT_WALL_Z = 16;
    public static final int ROT_ROW_Z = 19;
    public static final int ROT_FIELD_Z = 29;
    public static final int ROT_FIELD_SIZE = 7;
    /**
     * The grown storage room sits 140 east and 10 south of the origin. Its egg is GROWN_CORE_BACK
     * blocks west of it.
     */
    public static final int GROWN_X = 140;
    public static final int GROWN_Z = 10;
    public static final int GROWN_CORE_BACK = 14;
    /**
     * The SubCore floats 44 blocks up, with its Core SUBCORE_CORD (36) blocks west. The egg row
     * sits 14 east and 22 south of the SubCore.
     */
    public static final int SUBCORE_X = 150;
    public static final int SUBCORE_Z = 70;
    public static final int SUBCORE_UP = 44;
    public static final int SUBCORE_CORD = 36;
    public static final int SUBCORE_EGGS_X = 14;
    public static final int SUBCORE_EGGS_Z = 22;
    /**
     * The carcass's trail is aimed 40 east and 16 north of it and laid in 12 steps.
     */
    public static final int CARCASS_X = 186;
    public static final int CARCASS_Z = 100;
    public static final int TRAIL_TOWARD_X = 40;
    public static final int TRAIL_TOWARD_Z = -16;
    public static final int TRAIL_STEPS = 12;
    /**
     * The cocoon row runs along z 108, 8 blocks apart. The grey and the developing cocoons stand
     * 10 blocks either side of the carcass's x at z 115.
     */
    public static final int COCOON_ROW_Z = 108;
    public static final int COCOON_STEP = 8;
    public static final int COCOON_FRONT_Z = 115;
    public static final int COCOON_FRONT_X = 10;

    /**
     * Static members only; there are no instances.
     */
    private Showcase() {
    }

    /**
     * Null until setUp has finished.
     */
    public static Stage stage() {
        return stage;
    }

    public static GrowthStage growthStage() {
        return growthStage;
    }

    public static WitherStage witherStage() {
        return witherStage;
    }

    /**
     * -1 while no dome is growing, otherwise the clock as of the last tickDome call.
     */
    public static long domeClock() {
        return domeClock;
    }

    public static long tendrilClock() {
        return tendrilClock;
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // With the property off, no listener is added and the class does nothing.
        if (!ENABLED) {
            return;
        }
        // The join, tick and stop handlers go onto the NeoForge game bus here, not through
        // annotations, so they exist only when ENABLED is true.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedInEvent.class,
                Showcase::onPlayerJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerTickEvent.Post.class, Showcase::onServerTick);
        // Clearing every static field on stop means a later world in the same JVM starts from a
        // clean state instead of holding entities from the old level.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class, stopped -> reset());
        ObriRoMod.LOGGER.info("Showcase: on (core_colony.showcase=true); it stages only worlds named {}<n>",
                WORLD_PREFIX);
    }

    /**
     * Only server-side players count. The world-name check keeps the showcase out of ordinary
     * saves.
     */
    private static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null
                || !server.getWorldData().getLevelName().startsWith(WORLD_PREFIX)) {
            return;
        }
        // Only the latest joiner is remembered. A second join before the delay runs out replaces
        // the first and pushes the setup time back.
        waitingPlayer = player.getUUID();
        // A 20-tick delay, one second at the normal tick rate.
        setUpAt = server.getTickCount() + 20;
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // waitingPlayer is cleared before setUp runs, so a setUp that throws is not retried on
        // every following tick.
        if (waitingPlayer != null && server.getTickCount() >= setUpAt) {
            ServerPlayer player = server.getPlayerList().getPlayer(waitingPlayer);
            waitingPlayer = null;
            // The player may have left during the delay. In that case nothing is built.
            if (player != null) {
                try {
                    setUp(server, player);
                } catch (RuntimeException e) {
                    ObriRoMod.LOGGER.error("Showcase: building the stage failed", e);
                }
            }
        }
        // Everything below works on the built stage, so it waits until setUp has stored the level.
        if (level == null) {
            return;
        }
        // The dome and the tendrils are each stepped only once their scene has been placed.
        if (domeCore != null) {
            tickDome();
        }
        if (tendrilCore != null) {
            tickTendrils();
        }
        // Walkers are checked every tick. walk itself limits how often each one gets a new order.
        walk(server.getTickCount());
        if (dragWorker != null) {
            tickDragWalk();
        }
        if (collideGuardian != null) {
            tickCollision(server.getTickCount());
        }
        // The sweep runs once every 20 ticks, not every tick, because it scans a large box of
        // entities.
        if (server.getTickCount() % 20 == 0) {
            sweep();
        }
    }

    /** Forgets all stage state once the server has stopped. */
    private static void reset() {
        // Every static field goes back to the value it had when the class loaded, including the
        // lists, which are cleared.
        stage = null;
        growthStage = null;
        witherStage = null;
        witherBodies.clear();
        bursting = null;
        domeCore = null;
        domeTarget = 0L;
        domeClock = -1L;
        tendrilCore = null;
        collideGuardian = null;
        collidePigs.clear();
        groveCore = null;
        glowCore = null;
        stageCores.clear();
        glowArms = List.of();
        tendrilTarget = 0L;
        tendrilClock = -1L;
        waitingPlayer = null;
        level = null;
        origin = null;
        worker = null;
        brute = null;
        barge = null;
        target = null;
        walkers.clear();
        dragWorker = null;
        dragTick = 0;
    }

    /**
     * The stage is built around the world spawn, on the top of the ground there.
     */
    private static void setUp(MinecraftServer server, ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        BlockPos spawn = world.getSharedSpawnPos();
        // The motion-blocking heightmap gives the y one above the highest solid block. The
        // front-row mobs therefore stand on the ground instead of inside it.
        BlockPos base = new BlockPos(spawn.getX(),
                world.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ()),
                spawn.getZ());
        BlockPos corePos = base.offset(CORE_X, 0, 0);

        // Skip a stage already built.
        if (world.getBlockState(corePos).is(ModBlocks.CORE)) {
            // A Core block already at corePos means this world's stage was built earlier. The
            // method returns before changing any game rule.
            ObriRoMod.LOGGER.info("Showcase: {} already has its stage; leaving it as it is",
                    server.getWorldData().getLevelName());
            return;
        }

        // Day/night and weather cycles are turned off so every take has the same light.
        GameRules rules = world.getGameRules();
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);

        // Natural, trader and patrol spawns and mob loot are turned off, so nothing unplanned
        // walks into the scenes.
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DO_TRADER_SPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DO_PATROL_SPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DOMOBLOOT).set(false, server);

        // 6000 is noon on the day clock. The weather call holds a clear sky for a million ticks.
        world.setDayTime(6000L);
        world.setWeatherParameters(1_000_000, 0, false, false);

        // level and origin are stored before any mob is posed, because sweep and the later scene
        // methods read them.
        level = world;
        origin = base;
        // Spectator mode lets the camera pass through blocks. It is placed 8.5 blocks north of the
        // origin, with yaw 0 (looking south) and a pitch of 10 (tilted slightly down).
        player.setGameMode(GameType.SPECTATOR);
        player.teleportTo(world, base.getX() + 1.0, base.getY() + 1.0, base.getZ() - 8.5, 0.0F, 10.0F);

        // Each posed mob faces the camera. Only the barge carries a bow.
        worker = pose(world, ModEntities.WORKER, base, WORKER_X, ItemStack.EMPTY);
        brute = pose(world, ModEntities.BRUTE, base, BRUTE_X, ItemStack.EMPTY);
        barge = pose(world, ModEntities.BARGE, base, BARGE_X, new ItemStack(Items.BOW));

        // Both walkers start at the north end of their columns.
        Mob walkingWorker = walker(world, ModEntities.WORKER, base, WALK_WORKER_X);
        Mob walkingBrute = walker(world, ModEntities.BRUTE, base, WALK_BRUTE_X);

        // Flag 3 updates the neighbouring blocks and sends the change to clients.
        world.setBlock(corePos, ModBlocks.CORE.defaultBlockState(), 3);
        if (world.getBlockEntity(corePos) instanceof CoreBlockEntity core) {
            // Only this stage Core is set up as a colony. The other scenes' Cores are loaded from
            // edited save data instead.
            core.initializeColony();
        }

        // Reuse the turret standing on the Core, or place one there.
        CoreTurretEntity turret = world.getEntitiesOfClass(CoreTurretEntity.class,
                new AABB(corePos.above()).inflate(0.5), Entity::isAlive).stream().findFirst().orElse(null);
        // With no turret found, a new one is spawned on the Core's centre and linked to that
        // Core's position.
        if (turret == null) {
            turret = ModEntities.TURRET.create(world);
            turret.moveTo(corePos.getX() + 0.5, corePos.getY() + TURRET_Y, corePos.getZ() + 0.5, 0.0F, 0.0F);
            turret.obriRo$setCorePos(corePos);
            world.addFreshEntity(turret);
        }
        // The tag keeps the turret out of the sweep. The sweep then runs at once instead of
        // waiting for the next 20-tick pass.
        turret.addTag(TAG);
        sweep();

        // Ids, not entity references, go into the record, together with the world name and the
        // origin.
        stage = new Stage(server.getWorldData().getLevelName(), base, worker.getId(), brute.getId(), barge.getId(),
                turret.getId(), walkingWorker.getId(), walkingBrute.getId());
        ObriRoMod.LOGGER.info(
                "Showcase: stage built at {} (Core at {}, turret stowed in its slot, walkers to the west)",
                base, corePos);
    }

    /** A still mob in the front row, facing the camera. */
    private static <T extends Mob> T pose(ServerLevel world, EntityType<T> type, BlockPos base, double x,
            ItemStack mainHand) {
        // The mob stands on the block centre in the front row, rotated toward the camera.
        T mob = type.create(world);
        mob.moveTo(base.getX() + x, base.getY(), base.getZ() + ROW_Z, FACING_CAMERA, 0.0F);
        face(mob, FACING_CAMERA, 0.0F);
        // With no AI the mob never turns or walks, so its pose holds.
        mob.setNoAi(true);
        if (!mainHand.isEmpty()) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, mainHand);
        }
        // Persistence stops it from despawning, and the tag keeps sweep from discarding it.
        mob.setPersistenceRequired();
        mob.addTag(TAG);
        world.addFreshEntity(mob);
        return mob;
    }

    /** A mob that strolls back and forth along its column. */
    private static Mob walker(ServerLevel world, EntityType<? extends Mob> type, BlockPos base, double x) {
        // The two ends of the stroll share the column's x and the ground height, and differ only
        // in z.
        Mob mob = type.create(world);
        Vec3 a = new Vec3(base.getX() + x, base.getY(), base.getZ() + WALK_FROM_Z);
        Vec3 b = new Vec3(base.getX() + x, base.getY(), base.getZ() + WALK_TO_Z);
        mob.moveTo(a.x, a.y, a.z, 0.0F, 0.0F);
        // Yaw 0 faces south, which is toward b, the end the first order sends it to.
        face(mob, 0.0F, 0.0F);
        mob.setPersistenceRequired();
        mob.addTag(TAG);
        world.addFreshEntity(mob);
        walkers.add(new Walker(mob, a, b));
        return mob;
    }

    /** Sends each walker that has arrived back toward its other end. */
    private static void walk(int tick) {
        // A walker gets a new order only when it is alive, its cooldown has passed and its current
        // path is done. A walker still walking is left alone.
        for (Walker walker : walkers) {
            if (walker.mob.isAlive() && tick >= walker.nextOrder && walker.mob.getNavigation().isDone()) {
                // Flipping towardB first sends the mob to the opposite end from the one it last
                // headed for.
                walker.towardB = !walker.towardB;
                Vec3 to = walker.towardB ? walker.b : walker.a;
                walker.mob.getNavigation().moveTo(to.x, to.y, to.z, 1.0);
                // At least 10 ticks pass between orders, so a path that ends at once changes
                // direction at most twice a second instead of every tick.
                walker.nextOrder = tick + 10;
            }
        }
    }

    /** Discards colony mobs and growths around the stage that are not part of it. */
    private static void sweep() {
        // Returns until setUp has stored a level and an origin.
        if (level == null || origin == null) {
            return;
        }
        // The box reaches 48 blocks out horizontally and 24 vertically from the origin block. Only
        // colony-linked mobs without the showcase tag are discarded, so ordinary animals and the
        // stage's own mobs stay.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(origin).inflate(48.0, 24.0, 48.0),
                other -> other instanceof CoreLinked && !other.getTags().contains(TAG))) {
            mob.discard();
        }
        // Growths are not mobs, so they are scanned separately. Here every untagged growth in the
        // box goes, colony-linked or not.
        for (CoreGrowthEntity growth : level.getEntitiesOfClass(CoreGrowthEntity.class,
                new AABB(origin).inflate(48.0, 24.0, 48.0), other -> !other.getTags().contains(TAG))) {
            growth.discard();
        }
    }

    /** Plants the held growths east of the Core, once per stage. */
    public static void plantGrowths(MinecraftServer server) {
        // Runs only once per stage, because growthStage stays set until a reset.
        if (level == null || growthStage != null) {
            return;
        }
        List<Integer> held = new ArrayList<>();
        // Row 0 holds workers and row 1 brutes. Each row has one growth per entry of
        // GROWTH_STAGES.
        EntityType<?>[] rows = { ModEntities.WORKER, ModEntities.BRUTE };
        for (int row = 0; row < rows.length; row++) {
            for (int n = 0; n < GROWTH_STAGES.length; n++) {
                // For example, row 1, slot 2 is a brute at x 29.5, z 13.5, held at progress 1160.
                held.add(growth(rows[row], GROWTH_X + n * GROWTH_STEP, GROWTH_Z + row * GROWTH_ROW_GAP, 0,
                        GROWTH_STAGES[n], true).getId());
            }
        }
        // The barge fills slot 4 of the front row at x 34.5, held at progress 600.
        held.add(growth(ModEntities.BARGE, GROWTH_X + GROWTH_EXTRA_N * GROWTH_STEP, GROWTH_Z, 0, 600, true).getId());
        // Slot 4 of the back row becomes an obsidian block at x 34.5, z 13.5. BlockPos.containing
        // floors these to a block.
        BlockPos turretRoof = BlockPos.containing(origin.getX() + GROWTH_X + GROWTH_EXTRA_N * GROWTH_STEP,
                origin.getY(), origin.getZ() + GROWTH_Z + GROWTH_ROW_GAP);
        level.setBlock(turretRoof, Blocks.OBSIDIAN.defaultBlockState(), 3);
        // The turret growth sits one block up, on the obsidian. Its position is turned back into
        // an offset from the origin because growth adds the origin again.
        held.add(growth(ModEntities.TURRET, turretRoof.getX() + 0.5 - origin.getX(),
                turretRoof.getZ() + 0.5 - origin.getZ(), 1, GROWTH_STAGES[2], true).getId());

        // The brute to burst sits in slot 6 at x 39.5, between the two rows at z 12. It is held at
        // 1170, just past the last column's 1160.
        bursting = growth(ModEntities.BRUTE, GROWTH_X + GROWTH_BURST_N * GROWTH_STEP, GROWTH_Z + 1.5, 0,
                1170, true);
        // The held list is copied, so the published record cannot change afterwards.
        growthStage = new GrowthStage(bursting.getId(), List.copyOf(held));

        // held holds eight ids: six row growths, the barge and the turret. With the bursting one,
        // the log reports nine.
        ObriRoMod.LOGGER.info(
                "Showcase: {} growths planted east of the Core; the Brute's at {} waits to burst",
                held.size() + 1, bursting.blockPosition());
    }

    /**
     * Releases the held growth so it bursts. A no-op until the growths are planted.
     */
    public static void burstGrowth(MinecraftServer server) {
        // Does nothing before plantGrowths, or once the growth has been removed.
        if (bursting != null && bursting.isAlive()) {
            // Releases the hold at the progress it has reached.
            bursting.hold(bursting.progress(), false);
        }
    }

    /** One mob enclosed in a growth, held at {@code progress}. */
    private static CoreGrowthEntity growth(EntityType<?> type, double x, double z,
            int up, int progress, boolean held) {
        // The type is cast to Mob, so only mob types can be passed.
        Mob mob = (Mob) type.create(level);
        mob.moveTo(origin.getX() + x, origin.getY() + up, origin.getZ() + z, FACING_CAMERA, 0.0F);
        ((CoreLinked) mob).obriRo$setCoreId(UUID.randomUUID());
        // The enclosed mob gets a fresh random Core id that matches no placed Core, no AI and
        // persistence. The growth gets its own separate random id.
        mob.setNoAi(true);
        mob.setPersistenceRequired();
        mob.addTag(TAG);
        // The growth is built around the mob. Only the growth is then added with addFreshEntity.
        CoreGrowthEntity growth = CoreGrowthEntity.enclose(level, mob, null);
        growth.obriRo$setCoreId(UUID.randomUUID());
        // held true keeps the growth at the given progress. burstGrowth later calls hold again
        // with false.
        growth.hold(progress, held);
        growth.addTag(TAG);
        level.addFreshEntity(growth);
        return growth;
    }

    /**
     * Stages 1 to 5 are set at x 50, 54, 58, 62 and 66 along z -8. Each Core is then held still so
     * the egg does not advance.
     */
    public static void placeEggs(MinecraftServer server) {
        if (level == null) {
            return;
        }
        for (int stage = 1; stage <= 5; stage++) {
            BlockPos pos = eggPos(stage);
            level.setBlock(pos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, stage), 3);
            if (level.getBlockEntity(pos) instanceof CoreBlockEntity core) {
                core.standStillForShowcase();
            }
        }
        ObriRoMod.LOGGER.info("Showcase: the five egg stages placed from {} to {}",
                eggPos(1).toShortString(), eggPos(5).toShortString());
    }

    /** A frozen egg with the looks laid out round it: an offering tendril, two bolts,
     *  the chests, the sapling row, a grown tree and the art wall. */
    public static void placeLooks(MinecraftServer server) {
        // The scene is built around a stage 2 Core 84 east and 18 south of the origin.
        if (level == null) return;
        BlockPos at = origin.offset(LOOKS_X, 0, LOOKS_Z);
        level.setBlock(at, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 2), Block.UPDATE_ALL);
        // A posed worker with a tendril reaching to take its bread, held in place.
        if (level.getBlockEntity(at) instanceof CoreBlockEntity core) {
            core.standStillForShowcase();
            // The worker stands at (84.5, 20.6), about 2.1 blocks south of the egg's centre. It
            // faces south, like every mob from posedAt.
            Mob host = posedAt(ModEntities.WORKER, 84.5, 20.6, 0, ItemStack.EMPTY);
            // The tendril reaches from the Core toward the worker's three loaves of bread and is
            // held at 13.
            OfferingTendrilEntity tendril = OfferingTendrilEntity.reachFor(level, core,
                    ColonyOffering.source(core), host, new ItemStack(Items.BREAD, 3));
            tendril.holdForShowcase(13);
            tendril.addTag("core_colony_showcase");
            level.addFreshEntity(tendril);
            // two bolts beside the egg, the second with its flag set
            for (int n = 0; n < 2; n++) {
                // The two bolts sit about 4 blocks west of the egg at 1.4 blocks height, 1.4
                // blocks apart along z. Both point at yaw 180, and only the second has its flag
                // set.
                CoreBoltEntity bolt = CoreBoltEntity.forShowcase(level,
                        new Vec3(at.getX() - 4.5, at.getY() + 1.4, at.getZ() + 0.5 + n * 1.4),
                        180.0F, n == 1);
                bolt.addTag("core_colony_showcase");
                level.addFreshEntity(bolt);
            }
            // The chests: a single infested one shown open, a double one from its two
            // halves, and a plain chest beside them.
            BlockPos chest = at.offset(4, 0, 0);
            // Block event 1 with value 1 sets a chest's open count to one, so clients draw its lid
            // raised.
            level.setBlock(chest, ModBlocks.INFESTED_CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
            level.blockEvent(chest, ModBlocks.INFESTED_CHEST, 1, 1);
            // The two cells get opposite chest types, so they join into one double chest facing
            // south.
            level.setBlock(at.offset(6, 0, 0), ModBlocks.INFESTED_CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, Direction.SOUTH)
                    .setValue(ChestBlock.TYPE, ChestType.RIGHT), Block.UPDATE_ALL);
            level.setBlock(at.offset(7, 0, 0), ModBlocks.INFESTED_CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, Direction.SOUTH)
                    .setValue(ChestBlock.TYPE, ChestType.LEFT), Block.UPDATE_ALL);
            level.setBlock(at.offset(9, 0, 0), Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
            // A strip of infested ground with every core sapling in a row on it.
            for (int n = 0; n < ModBlocks.CORE_SAPLINGS.size() + 4; n++) {
                // The ground strip is four cells longer than the sapling row. Its far end covers
                // the extra sapling placed two cells past the row.
                level.setBlock(at.offset(3 + n, -1, 6), ModBlocks.INFESTED_GROUND.defaultBlockState(),
                        Block.UPDATE_ALL);
            }
            for (int n = 0; n < ModBlocks.CORE_SAPLINGS.size(); n++) {
                level.setBlock(at.offset(3 + n, 0, 6), ModBlocks.CORE_SAPLINGS.get(n).defaultBlockState(),
                        Block.UPDATE_ALL);
            }
            // One more sapling past the row, advanced until it has become a tree
            // (at most twelve tries, each with its own fixed seed).
            BlockPos tree = at.offset(3 + ModBlocks.CORE_SAPLINGS.size() + 2, 0, 6);
            // The extra sapling uses the first core sapling block, cast to CoreSaplingBlock to
            // reach advanceTree.
            CoreSaplingBlock tendrilSapling = (CoreSaplingBlock) ModBlocks.CORE_SAPLINGS.get(0);
            level.setBlock(tree, tendrilSapling.defaultBlockState(), Block.UPDATE_ALL);
            // The loop stops as soon as the block is no longer that sapling, or after 12 tries.
            // The seeds run 1014 to 1025, so the outcome is the same on every run.
            for (int tries = 0; tries < 12 && level.getBlockState(tree).getBlock() == tendrilSapling; tries++) {
                tendrilSapling.advanceTree(level, tree, level.getBlockState(tree), RandomSource.create(1014L + tries));
            }
            placeRotArt(at);
            ObriRoMod.LOGGER.info("Showcase: the Oct 14 looks placed round {}", at.toShortString());
        }
    }

    /** The Plant branch's visuals: a live and a dead strip of ground south of the egg,
     *  a worm crawling each, and the Mites off to the side. */
    public static void placePlantShots(MinecraftServer server) {
        // The strips, the worms and the Mites are all measured from the looks egg.
        if (level == null) return;
        BlockPos at = origin.offset(LOOKS_X, 0, LOOKS_Z);
        // a 7-long, 3-wide strip of live ground, and a dead one just east of it
        for (int x = 0; x < 7; x++) {
            // The live strip covers x 0 to 6 and the dead strip x 8 to 14 from the egg, each 3
            // cells wide around z PLANTS_Z, one block down.
            for (int z = -1; z <= 1; z++) {
                level.setBlock(at.offset(x, -1, PLANTS_Z + z),
                        ModBlocks.INFESTED_GROUND.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(at.offset(8 + x, -1, PLANTS_Z + z), ModBlocks.INFESTED_GROUND
                        .defaultBlockState().setValue(InfestedGroundBlock.DEAD, true), Block.UPDATE_ALL);
            }
        }
        // two worms on wavy paths along +x, one over each strip
        for (int n = 0; n < 2; n++) {
            // Each path has seven points, one block apart along +x. z swings by up to 0.55 as
            // sin(i × 1.15), and y sits 0.26 above the ground top.
            List<Vec3> path = new ArrayList<>();
            for (int i = 0; i <= 6; i++) {
                path.add(new Vec3(at.getX() + 8 * n + 0.5 + i, at.getY() + 0.26,
                        at.getZ() + PLANTS_Z + 0.5 + 0.55 * Math.sin(i * 1.15)));
            }
            // The second worm, over the dead strip, gets the flag.
            CoreWormEntity worm = CoreWormEntity.forShowcase(level, path, n == 1);
            worm.addTag("core_colony_showcase");
            level.addFreshEntity(worm);
        }
        // The Mites are placed as part of this scene, so a separate placePlantMites call would add
        // a second set.
        placePlantMites(server);
        ObriRoMod.LOGGER.info("Showcase: the plant shots (worms, Mites) placed south of {}", at.toShortString());
    }

    /** Three Mites held in the air off to the side, the middle one a little further south. */
    public static void placePlantMites(MinecraftServer server) {
        // The Mites hover 7 blocks west of the egg's x, on the strips' z line.
        if (level == null) return;
        BlockPos at = origin.offset(LOOKS_X + PLANTS_MITES_X, 0, LOOKS_Z + PLANTS_Z);
        for (int i = 0; i < 3; i++) {
            // The x offsets are −1.2, 0 and +1.2 from the block centre, 1.4 blocks up. The middle
            // one is pushed 0.4 further south.
            CoreMiteEntity mite = CoreMiteEntity.heldForShowcase(level, new Vec3(
                    at.getX() + 0.5 + (i - 1) * 1.2, at.getY() + PLANTS_MITES_UP, at.getZ() + 0.5 + (i == 1 ? 0.4 : 0.0)));
            // A null from heldForShowcase is skipped, so fewer than three Mites may appear.
            if (mite != null) {
                mite.addTag("core_colony_showcase");
                level.addFreshEntity(mite);
            }
        }
    }

    /** Fires the spike burst over the plant shots' ground. */
    public static void plantBurst(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = origin.offset(LOOKS_X, 0, LOOKS_Z);
        // The burst centre is 3.5 east, 1.2 up and 48.5 south of the egg's block corner.
        CoreBoltEntity.spikeBurst(level, at.getX() + PLANTS_BURST_X + 0.5, at.getY() + PLANTS_BURST_UP, at.getZ() + PLANTS_BURST_Z + 0.5);
    }

    /** The art wall of framed items, the blocks along the floor and the ground patches behind. */
    private static void placeRotArt(BlockPos at) {
        // a shell wall fifteen wide and three tall for the frames to hang on
        for (int x = 0; x < 15; x++) {
            // The shell wall runs 15 wide and 3 tall along z 16 from the egg. The frames at z 17
            // hang on its south face.
            for (int y = 0; y < 3; y++) {
                level.setBlock(at.offset(x, y, ROT_WALL_Z), ModBlocks.CORE_SHELL.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // low and high both hold ten items. The loop below indexes high by low's length, so the
        // two arrays must stay the same length.
        Item[] low = {
            ModEntities.WORKER_SPAWN_EGG, ModEntities.BRUTE_SPAWN_EGG, ModEntities.BARGE_SPAWN_EGG,
            ModEntities.TURRET_SPAWN_EGG, ModEntities.WORM_SPAWN_EGG, ModEntities.MITE_SPAWN_EGG,
            ModEntities.SUB_CORE_SPAWN_EGG, ModEntities.HEART_SPAWN_EGG, ModEntities.INFECTED_CARCASS_SPAWN_EGG,
            ModEntities.GROWTH_SPAWN_EGG};
        Item[] high = {
            ModBlocks.COLONY_LENS, ModBlocks.CORE_DETECTOR, ModEntities.TURRET_DEPLOYMENT,
            ModBlocks.DEAD_SUB_CORE_EGG, ModBlocks.SUB_CORE_EGG_ITEM, ModBlocks.CORE_ITEM,
            ModBlocks.CORE_SAPLING_ITEMS.get(0), ModBlocks.CORE_SAPLING_ITEMS.get(5),
            ModBlocks.INFESTED_GROUND_ITEM, ModBlocks.GLOW_POD_ITEM};
        // The frames run from x 2 to 11, at heights 1 and 2.
        for (int n = 0; n < low.length; n++) {
            rotFrame(at.offset(2 + n, 1, 17), low[n]);
            // the row above
            rotFrame(at.offset(2 + n, 2, 17), high[n]);
        }
        // the colony's blocks along the floor: shell, mesh, glow pod, crafter, a live
        // ground tile, a dead one and the stairs
        BlockState[] row = {
            ModBlocks.CORE_SHELL.defaultBlockState(), ModBlocks.CORE_MESH.defaultBlockState(),
            ModBlocks.GLOW_POD.defaultBlockState(), ModBlocks.CORE_CRAFTER.defaultBlockState(),
            ModBlocks.INFESTED_GROUND.defaultBlockState(),
            ModBlocks.INFESTED_GROUND.defaultBlockState().setValue(InfestedGroundBlock.DEAD, true),
            ModBlocks.INFESTED_GROUND_STAIRS.defaultBlockState()};
        // One block every two cells, x 0 to 12, along z 19.
        for (int n = 0; n < row.length; n++) {
            level.setBlock(at.offset(2 * n, 0, ROT_ROW_Z), row[n], Block.UPDATE_ALL);
        }
        // Two 7 by 7 fields one block down from z 29: live at x 0 to 6 and dead at x 8 to 14.
        for (int x = 0; x < ROT_FIELD_SIZE; x++) {
            for (int z = 0; z < ROT_FIELD_SIZE; z++) {
                level.setBlock(at.offset(x, -1, ROT_FIELD_Z + z),
                        ModBlocks.INFESTED_GROUND.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(at.offset(8 + x, -1, ROT_FIELD_Z + z),
                        ModBlocks.INFESTED_GROUND.defaultBlockState()
                        .setValue(InfestedGroundBlock.DEAD, true), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * The frame hangs facing south. It is made invulnerable and tagged for the showcase.
     */
    private static void rotFrame(BlockPos at, Item item) {
        ItemFrame frame = new ItemFrame(level, at, Direction.SOUTH);
        frame.setItem(new ItemStack(item), false);
        frame.setInvulnerable(true);
        frame.addTag("core_colony_showcase");
        level.addFreshEntity(frame);
    }

    /** Where the looks' frozen egg stands. */
    public static BlockPos looksAt() {
        // Throws if called before setUp, since origin is then null.
        return origin.offset(LOOKS_X, 0, LOOKS_Z);
    }

    /** Where the grown storage room is placed. */
    public static BlockPos grownAt() {
        return origin.offset(GROWN_X, 0, GROWN_Z);
    }

    /** A frozen egg and a grown storage room beside it, the room's gate toward the egg. */
    public static void placeGrownRooms(MinecraftServer server) {
        // The egg is a stage 4 Core held still, standing 14 blocks west of the room's centre.
        if (level == null) return;
        BlockPos at = grownAt();
        // the egg stands fourteen blocks west of the room
        BlockPos eggPos = at.west(GROWN_CORE_BACK);
        // The egg's position also goes to GrownRoomShapes.placements, which is how the room's gate
        // ends up facing it.
        level.setBlock(eggPos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), Block.UPDATE_ALL);
        if (level.getBlockEntity(eggPos) instanceof CoreBlockEntity core) {
            core.standStillForShowcase();
        }
        growShape(GrownRoomShapes.placements(ColonyRoomType.STORAGE, at, eggPos));
        ObriRoMod.LOGGER.info("Showcase: the grown rooms placed: the bulb storage room at {} (its gate toward the egg at {})",
                at.toShortString(), eggPos.toShortString());
    }

    /** Sets each placement, skipping the cells its policy does not allow: terrain
     *  support only into air or replaceable blocks, ground only over grass or dirt. */
    private static void growShape(java.util.List<RoomPlacement> placements) {
        // Placements are set in list order. A cell that fails its policy is skipped, not replaced.
        for (RoomPlacement placement : placements) {
            BlockState here = level.getBlockState(placement.pos());
            boolean ok = switch (placement.policy()) {
                case TERRAIN_SUPPORT -> here.isAir() || here.canBeReplaced();
                case GROUND -> here.is(Blocks.GRASS_BLOCK) || here.is(Blocks.DIRT);
                default -> true;
            };
            if (ok) level.setBlock(placement.pos(), placement.state(), Block.UPDATE_ALL);
        }
    }

    /** Where the SubCore floats. */
    public static BlockPos subCoreAt() {
        // Floats 44 blocks above the origin's height, with no block under it except the grass pad.
        return origin.offset(SUBCORE_X, SUBCORE_UP, SUBCORE_Z);
    }

    /** Where the row of SubCore eggs starts. */
    public static BlockPos subCoreEggsAt() {
        return origin.offset(SUBCORE_X + SUBCORE_EGGS_X, 0, SUBCORE_Z + SUBCORE_EGGS_Z);
    }

    /** A SubCore with its Core 36 blocks west: both on grass pads, the roots and the cord
     *  between them, its circling Mites, its eggs at every crack and a worker carrying one. */
    public static void placeSubCore(MinecraftServer server) {
        // The SubCore and its Core share one height. The Core stands 36 blocks west.
        if (level == null) return;
        BlockPos sub = subCoreAt();
        BlockPos corePos = sub.west(SUBCORE_CORD);
        // a 9x9 grass pad over dirt under each of the two
        for (BlockPos middle : List.of(sub, corePos)) {
            // Each pad is 9 by 9: grass at one block down and dirt at two and three down, around
            // both centres.
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    level.setBlock(middle.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(middle.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(middle.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // A stage 5 Core. Everything from the roots to the carrier is placed only if its block
        // entity is a CoreBlockEntity.
        level.setBlock(corePos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 5), Block.UPDATE_ALL);
        if (level.getBlockEntity(corePos) instanceof CoreBlockEntity core) {
            core.standStillForShowcase();
            BlockState vein = ModBlocks.INFESTED_GROUND.defaultBlockState();
            // the Core's own roots, then the roots toward the SubCore
            for (int k = 1; k <= ColonyTendrils.rootDepth(); k++) {
                // The Core's own roots come layer by layer down to rootDepth. Each layer's cells
                // come from its position and colony id.
                for (BlockPos cell : ColonyTendrils.rootLayer(corePos, core.coreId(), k)) {
                    level.setBlock(cell, vein, Block.UPDATE_ALL);
                }
            }
            // The roots toward the SubCore are laid from the Core toward the SubCore position,
            // again layer by layer.
            for (int k = 1; k <= ColonySubCores.rootDepth(); k++) {
                for (BlockPos cell : ColonySubCores.rootLayer(corePos, sub, k)) {
                    level.setBlock(cell, vein, Block.UPDATE_ALL);
                }
            }
            // the cord joining the two root systems, filled only where there is air
            List<BlockPos> cord = ColonySubCores.openCord(
                    ColonySubCores.rootAxis(corePos, sub, ColonySubCores.cordFrom()),
                    ColonyTendrils.rootAxis(corePos, core.coreId(), ColonySubCores.cordTo()));
            // The cord runs between the point at cordFrom on the SubCore's root axis and the point
            // at cordTo on the Core's root axis. Each middle cell is widened by slice, and only
            // air cells are filled, so existing roots and dirt stay.
            for (BlockPos middle : cord) {
                for (BlockPos cell : ColonySubCores.slice(middle)) {
                    if (level.getBlockState(cell).isAir()) {
                        level.setBlock(cell, vein, Block.UPDATE_ALL);
                    }
                }
            }
            // A null SubCore is skipped, and the Mites are still placed around its spot.
            CoreSubCoreEntity subCore = ModEntities.SUB_CORE.create(level);
            if (subCore != null) {
                subCore.moveTo(sub.getX() + 0.5, sub.getY(), sub.getZ() + 0.5, 0.0F, 0.0F);
                subCore.addTag("core_colony_showcase");
                level.addFreshEntity(subCore);
            }
            // ColonySubCores.mites() sets the count. Each Mite gets its own index, presumably to
            // place it on the circle.
            for (int i = 0; i < ColonySubCores.mites(); i++) {
                CoreMiteEntity mite = CoreMiteEntity.circlingForShowcase(level, sub, i);
                if (mite != null) {
                    mite.addTag("core_colony_showcase");
                    level.addFreshEntity(mite);
                }
            }
            // one egg for each crack stage, two blocks apart
            BlockPos eggs = subCoreEggsAt();
            // Crack values 0 to 3 are laid two blocks apart, at 0, 2, 4 and 6 blocks east of the
            // row start.
            for (int crack = 0; crack <= 3; crack++) {
                level.setBlock(eggs.east(2 * crack),
                        ModBlocks.SUB_CORE_EGG.defaultBlockState().setValue(SubCoreEggBlock.CRACK, crack),
                        Block.UPDATE_ALL);
            }
            // The carrier stands at (161.5, 92.5), 2.5 blocks west of the first egg's block. It
            // holds the egg item.
            Mob carrier = posedAt(ModEntities.WORKER, 161.5, 92.5, 0, new ItemStack(ModBlocks.SUB_CORE_EGG_ITEM));
            // posedAt turned it south to 180. This turns it to yaw 0.
            face(carrier, 0.0F, 0.0F);
            ObriRoMod.LOGGER.info("Showcase: the SubCore placed at {} (its Core at {}, the cord {} long), its eggs from {}",
                    sub.toShortString(), corePos.toShortString(), cord.size(), eggs.toShortString());
        }
    }

    /** Where the Infected Carcass lies. */
    public static BlockPos carcassAt() {
        // Lies 186 east and 100 south of the origin.
        return origin.offset(CARCASS_X, 0, CARCASS_Z);
    }

    /** A villager's carcass with the veins round it and, when the SubCore's Core stands,
     *  its worms and trail. */
    public static void placeCarcass(MinecraftServer server) {
        // The villager carcass is placed whether or not the SubCore's Core exists.
        if (level == null) return;
        BlockPos carcass = carcassAt();
        // Aged 200 ticks, so it shows the grown look instead of starting to form.
        InfectedCarcassEntity cocoon = InfectedCarcassEntity.ofKind(level, carcass, EntityType.VILLAGER, false, null);
        cocoon.bornTicksAgoForShowcase(200);
        level.addFreshEntity(cocoon);
        // infested ground on each column's surface, with the block above it cleared
        int veins = 0;
        // A column with no ground found is skipped, so veins counts only the columns actually
        // turned.
        for (ColonyCarcasses.Column column : ColonyCarcasses.columns()) {
            BlockPos ground = ColonyCarcasses.groundOf(level, carcass, carcass.getX() + column.dx(),
                    carcass.getZ() + column.dz());
            if (ground == null) {
                continue;
            }
            // The cell above the vein is cleared first, so grass or plants do not cover the new
            // ground.
            if (!level.getBlockState(ground.above()).isAir()) {
                level.setBlock(ground.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            level.setBlock(ground, ModBlocks.INFESTED_GROUND.defaultBlockState(), Block.UPDATE_ALL);
            veins++;
        }
        int worms = 0;
        // The worms and the trail need placeSubCore's Core at subCoreAt() minus 36 on x. Without
        // it, both counts stay 0.
        if (level.getBlockEntity(subCoreAt().west(SUBCORE_CORD)) instanceof CoreBlockEntity core) {
            // Forms 3 worms and a trail of 12 steps toward a point 40 east and 16 north of the
            // carcass.
            core.carcasses().formForShowcase(core, level, carcass, cocoon, 3, carcass.offset(TRAIL_TOWARD_X, 0, TRAIL_TOWARD_Z), TRAIL_STEPS);
            worms = core.carcasses().at(carcass) == null ? 0 : core.carcasses().at(carcass).wormIds().size();
        }
        // The trail length is read again from the Core's record for this carcass. It is 0 if that
        // Core or record is missing.
        int trail = level.getBlockEntity(subCoreAt().west(SUBCORE_CORD)) instanceof CoreBlockEntity core1
                && core1.carcasses().at(carcass) != null ? core1.carcasses().at(carcass).trail().size() : 0;
        ObriRoMod.LOGGER.info("Showcase: the Infected Carcass placed at {}, {} veins round it, {} worms, its trail {} blocks",
                carcass.toShortString(), veins, worms, trail);
    }

    /**
     * Six kinds, so cocoonRowAt centres the row around index 3.
     */
    public static final List<EntityType<?>> COCOON_KINDS = List.of(EntityType.RABBIT, EntityType.CHICKEN,
            EntityType.PIG, EntityType.VILLAGER, EntityType.IRON_GOLEM, EntityType.RAVAGER);

    /** The i-th spot of the carcass row, eight blocks apart and centred on the carcass's x. */
    public static BlockPos cocoonRowAt(int i) {
        // COCOON_KINDS.size() / 2 is 3. Index 0 lands at x 186 − 24 = 162, index 3 at the
        // carcass's own x 186, and index 5 at 202.
        return origin.offset(CARCASS_X + (i - COCOON_KINDS.size() / 2) * COCOON_STEP, 0, COCOON_ROW_Z);
    }

    /**
     * 10 west of the carcass's x, at z 115.
     */
    public static BlockPos greyCocoonAt() {
        return origin.offset(CARCASS_X - COCOON_FRONT_X, 0, COCOON_FRONT_Z);
    }

    /**
     * 10 east of the carcass's x, at z 115, across from the grey one.
     */
    public static BlockPos developingCocoonAt() {
        return origin.offset(CARCASS_X + COCOON_FRONT_X, 0, COCOON_FRONT_Z);
    }

    /** A grown carcass of each kind in a row, and a villager's held grey. */
    public static void placeCocoons(MinecraftServer server) {
        // Each carcass is aged 200 ticks so the row shows grown trees.
        if (level == null) return;
        for (int i = 0; i < COCOON_KINDS.size(); i++) {
            InfectedCarcassEntity cocoon = InfectedCarcassEntity.ofKind(level, cocoonRowAt(i), COCOON_KINDS.get(i),
                    false, null);
            cocoon.bornTicksAgoForShowcase(200);
            level.addFreshEntity(cocoon);
        }
        InfectedCarcassEntity grey = InfectedCarcassEntity.ofKind(level, greyCocoonAt(), EntityType.VILLAGER, false,
                null);
        grey.bornTicksAgoForShowcase(200);
        // The grey one is aged like the others, then held grey.
        grey.holdGreyForShowcase();
        level.addFreshEntity(grey);
        ObriRoMod.LOGGER.info("Showcase: {} carcass trees in a row from {}, a grey one at {}",
                COCOON_KINDS.size(), cocoonRowAt(0).toShortString(), greyCocoonAt().toShortString());
    }

    /**
     * Six kinds, so placeUprightRow uses exactly the six cocoonRowAt spots that placeCocoons
     * fills.
     */
    public static final List<EntityType<?>> UPRIGHT_KINDS = List.of(EntityType.TURTLE, EntityType.COW,
            EntityType.SPIDER, EntityType.VILLAGER, EntityType.RABBIT, EntityType.PIG);
    /**
     * The miasma carcass stands 186 east and 124 south of the origin, the same x as the infected
     * carcass.
     */
    public static final int MIASMA_X = 186;
    public static final int MIASMA_Z = 124;
    /**
     * The biome at the miasma centre before painting. unpaintMiasmaBiome paints it back and does
     * nothing while it is null.
     */
    private static Holder<Biome> beforeMiasmaBiome;
    public static final int CAPTURED_X = 168;
    public static final int CAPTURED_Z = 124;
    /**
     * The drag walk starts 164 east and 131 south of the origin.
     */
    public static final int DRAG_X = 164;
    public static final int DRAG_Z = 131;
    /**
     * One loop of the drag script takes 320 ticks. It begins with a 30-tick wait.
     */
    public static final int DRAG_LOOP = 320;
    public static final int DRAG_WAIT = 30;
    /**
     * The walk goes 6.5 blocks east, a quarter turn of radius 1.5, then 5 blocks south, at 0.11
     * blocks a tick. It ends with a 0.6-block step back.
     */
    public static final double DRAG_LANE = 6.5;
    public static final double DRAG_TURN_RADIUS = 1.5;
    public static final double DRAG_DOWN = 5.0;
    public static final double DRAG_SPEED = 0.11;
    public static final double DRAG_BACK = 0.6;
    /**
     * The tree and fossil scenes stand 24 blocks apart on the z 124 line.
     */
    public static final int TREES_X = 200;
    public static final int TREES_Z = 124;
    public static final int FOSSIL_X = 224;
    public static final int FOSSIL_Z = 124;
    /**
     * The plant Hearts row, 104 east and 32 north of the origin.
     */
    public static final int PLANT_HEARTS_X = 104;
    public static final int PLANT_HEARTS_Z = -32;
    /**
     * Vine slots are 5 blocks apart from x 40. Slot 6 is x 70 from the origin, slot 11 is x 95 and
     * slot 14 is x 110.
     */
    public static final int VINES_X = 40;
    public static final int VINES_Z = -60;
    public static final int VINES_STEP = 5;
    public static final int VINES_UPGRADE_AT = 6;
    public static final int VINES_HANG_AT = 11;
    public static final int VINES_STRUGGLE_AT = 14;

    /** A grown carcass of each upright kind, on the same row spots as the cocoons. */
    public static void placeUprightRow(MinecraftServer server) {
        // The kinds go onto the same six row spots as placeCocoons, so running both stacks
        // carcasses on one spot.
        if (level == null) return;
        for (int i = 0; i < UPRIGHT_KINDS.size(); i++) {
            InfectedCarcassEntity cocoon = InfectedCarcassEntity.ofKind(level, cocoonRowAt(i), UPRIGHT_KINDS.get(i),
                    false, null);
            cocoon.bornTicksAgoForShowcase(200);
            level.addFreshEntity(cocoon);
        }
        ObriRoMod.LOGGER.info("Showcase: {} carcass trees (turtle, cow, spider, villager, rabbit, pig) in a row from {}",
                UPRIGHT_KINDS.size(), cocoonRowAt(0).toShortString());
    }

    /** A villager's carcass fresh from forming, so its tree grows in front of the camera. */
    public static void placeDevelopingCocoon(MinecraftServer server) {
        // Not aged, so its tree starts from the beginning. The log says it grows over 10 seconds.
        if (level == null) return;
        level.addFreshEntity(InfectedCarcassEntity.ofKind(level, developingCocoonAt(), EntityType.VILLAGER, false, null));
        ObriRoMod.LOGGER.info("Showcase: a villager's carcass just formed at {} (its tree grows over 10 s)",
                developingCocoonAt().toShortString());
    }

    /**
     * Throws before setUp, since origin is then null.
     */
    public static BlockPos miasmaAt() {
        return origin.offset(MIASMA_X, 0, MIASMA_Z);
    }

	public static void placeMiasma(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = miasmaAt();

		// A pig carcass aged 200 ticks at the centre.
		InfectedCarcassEntity tree = InfectedCarcassEntity.ofKind(level, at, EntityType.PIG, false, null);
		tree.bornTicksAgoForShowcase(200);
		level.addFreshEntity(tree);

		// Villager, villager, pig, pig, placed at x −3, −1, 1 and 3 from the centre, 4 blocks
		// south, all facing south with no AI.
		List<EntityType<? extends Mob>> kinds = List.of(
				EntityType.VILLAGER, EntityType.VILLAGER, EntityType.PIG, EntityType.PIG);
		for (int i = 0; i < kinds.size(); i++) {
			Mob mob = kinds.get(i).create(level);
			if (mob == null) continue;
			BlockPos cell = at.offset(-3 + 2 * i, 0, 4);
			mob.moveTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, 0, 0);
			mob.setYHeadRot(0);
			mob.setYBodyRot(0);
			mob.setNoAi(true);
			mob.setPersistenceRequired();
			level.addFreshEntity(mob);
			// Every other mob is made a thrall, so one villager and one pig of each kind.
			if (i % 2 == 0) {
				// Even indices 0 and 2 become thralls, one villager and one pig.
				mob.setData(ColonyThralls.THRALL, new ColonyThralls.Thrall(
						Long.MAX_VALUE, Optional.empty(), Optional.empty()));
			}
		}
		ObriRoMod.LOGGER.info("Showcase: a breathing carcass tree at {}, two thralls and two plain mobs in front",
				at.toShortString());
	}

	/**
	 * Paints the Miasma biome in a box round the carcass tree, remembering the biome that stood there
	 * so it can be painted back.
	 */
	public static void paintMiasmaBiome(MinecraftServer server) {
		// The miasma box is 25 by 25 around the centre, from 4 below to 12 above, or 25 × 17 × 25
		// blocks.
		if (level == null) return;
		BlockPos at = miasmaAt();
		// Only the biome at the centre is saved. unpainting writes that one biome over the whole
		// box.
		beforeMiasmaBiome = level.getBiome(at);
		// getHolderOrThrow throws if the Miasma biome key is missing from the registry.
		Holder.Reference<Biome> miasma = level.registryAccess().registryOrThrow(Registries.BIOME)
				.getHolderOrThrow(ColonyMiasmaBiome.KEY);
		FillBiomeCommand.fill(level, at.offset(-12, -4, -12), at.offset(12, 12, 12), miasma);
		ObriRoMod.LOGGER.info("Showcase: the Miasma biome painted round {}", at.toShortString());
	}

	public static void unpaintMiasmaBiome(MinecraftServer server) {
		// Does nothing before paintMiasmaBiome has saved a biome.
		if (level == null || beforeMiasmaBiome == null) return;
		BlockPos at = miasmaAt();
		FillBiomeCommand.fill(level, at.offset(-12, -4, -12), at.offset(12, 12, 12), beforeMiasmaBiome);
	}

	public static void puffMiasma(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = miasmaAt();
		// The seeds come from one block above the carcass's centre, with the radius that
		// miasmaRadius gives for 1.
		ColonyCarcasses.seeds(level, new Vec3(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5), ColonyCarcasses.miasmaRadius(1));
	}

	/**
	 * Captured Units: a Brute, a Worker and a Barge, each with a Core id, no AI and an iron-helmeted,
	 * invulnerable skeleton riding it.
	 */
	public static BlockPos capturedAt() {
		// The offset of placeCaptured's three units.
		return origin.offset(CAPTURED_X, 0, CAPTURED_Z);
	}

	/**
	 * The units stand at x −3, 0 and 3 from capturedAt, all facing south.
	 */
	public static void placeCaptured(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = capturedAt();
		List<EntityType<? extends Mob>> carriers = List.of(ModEntities.BRUTE, ModEntities.WORKER, ModEntities.BARGE);
		for (int i = 0; i < carriers.size(); i++) {
			Mob unit = carriers.get(i).create(level);
			Mob skeleton = EntityType.SKELETON.create(level);
			// If either the unit or the skeleton cannot be created, both are dropped for that
			// slot.
			if (unit == null || skeleton == null) continue;
			BlockPos cell = at.offset(-3 + 3 * i, 0, 0);
			unit.moveTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, 0, 0);
			face(unit, 0, 0);
			((CoreLinked) unit).obriRo$setCoreId(UUID.randomUUID());
			// Each unit gets a random Core id, no AI, persistence and the showcase tag before it
			// is added.
			unit.setNoAi(true);
			unit.setPersistenceRequired();
			unit.addTag("core_colony_showcase");
			level.addFreshEntity(unit);

			// Only the worker's skeleton starts north of it, at −1.45. The others start 1.5 south.
			// The skeleton is added, then made to ride the unit.
			skeleton.moveTo(cell.getX() + 0.5, cell.getY(),
					cell.getZ() + (carriers.get(i) == ModEntities.WORKER ? -1.45 : 1.5), 0, 0);
			ItemStack helmet = new ItemStack(Items.IRON_HELMET);
			// Unbreakable with showInTooltip false: the helmet never wears out and shows no
			// tooltip line for it.
			helmet.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
			skeleton.setItemSlot(EquipmentSlot.HEAD, helmet);
			skeleton.setNoAi(true);
			skeleton.setInvulnerable(true);
			skeleton.setPersistenceRequired();
			skeleton.addTag("core_colony_tied");
			skeleton.addTag("core_colony_showcase");
			level.addFreshEntity(skeleton);
			// force is true, so the skeleton mounts even where the usual riding checks would
			// refuse.
			skeleton.startRiding(unit, true);
		}
		ObriRoMod.LOGGER.info("Showcase: a Brute, a Worker and a Barge each carrying a captured skeleton at {}",
				at.toShortString());
	}

	public static BlockPos dragAt() {
		return origin.offset(DRAG_X, 0, DRAG_Z);
	}

	/**
	 * The drag walk's script for tick t: a wait, a leg east along x, a quarter turn, a leg south along z,
	 * then a pause, a half turn and a short step back. Returns the x and z offsets and the yaw;
	 * 0 = south, -90 = east.
	 */
	public static double[] dragScript(int t) {
		// arc is the length of a quarter circle of radius 1.5, about 2.356. The whole path is 6.5
		// + 2.356 + 5, about 13.86 blocks.
		double speed = DRAG_SPEED, arc = DRAG_TURN_RADIUS * Math.PI / 2, leg0 = DRAG_LANE, leg2 = DRAG_DOWN;
		double length = leg0 + arc + leg2;
		// ceil(13.86 / 0.11) is 126 walking ticks. With the 30-tick wait, the walk ends at tick
		// 156.
		int walk = (int) Math.ceil(length / speed);
		int end = DRAG_WAIT + walk;
		double endX = 8, endZ = leg0;
		if (t < DRAG_WAIT) return new double[]{0, 0, -90};
		if (t < end) {
			double along = (t - DRAG_WAIT) * speed;
			if (along < leg0) return new double[]{along, 0, -90};
			// In the turn, the angle grows from 0 to π/2. x goes 6.5 to 8 and z goes 0 to 1.5. The
			// yaw atan2(−cos, sin) moves from −90 (east) to 0 (south).
			if (along < leg0 + arc) {
				double turned = (along - leg0) / DRAG_TURN_RADIUS;
				return new double[]{leg0 + Math.sin(turned) * DRAG_TURN_RADIUS, DRAG_TURN_RADIUS - Math.cos(turned) * DRAG_TURN_RADIUS,
						Math.toDegrees(Math.atan2(-Math.cos(turned), Math.sin(turned)))};
			}
			// The south leg starts at z 1.5 and is capped 5 blocks later, at z 6.5, which equals
			// endZ.
			return new double[]{endX, DRAG_TURN_RADIUS + Math.min(leg2, along - leg0 - arc), 0};
		}
		// From tick 156 the worker stands at (8, 6.5) facing south for 15 ticks.
		if (t < end + 15) return new double[]{endX, endZ, 0};
		// From tick 171 the yaw rises 10 degrees a tick. It reaches 170 at tick 187.
		if (t < end + 33) return new double[]{endX, endZ, (t - end - 15) * 10.0};
		// From tick 188 the worker faces north (180) and steps back 0.06 a tick, 0.6 in all by
		// tick 198. It then holds there until the loop restarts at 320.
		if (t < end + 43) return new double[]{endX, endZ - DRAG_BACK * (t - end - 33) / 10.0, 180};
		return new double[]{endX, endZ - DRAG_BACK, 180};
	}

	/**
	 * Placed once. While the dragging worker is alive, another call returns.
	 */
	public static void placeDragWalk(MinecraftServer server) {
		// Also guards against a second drag walk while dragWorker is set.
		if (level == null || dragWorker != null) return;
		BlockPos at = dragAt();
		Mob worker = ModEntities.WORKER.create(level);
		Mob skeleton = EntityType.SKELETON.create(level);
		if (worker == null || skeleton == null) return;
		worker.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, -90, 0);
		face(worker, -90, 0);
		((CoreLinked) worker).obriRo$setCoreId(UUID.randomUUID());
		worker.setNoAi(true);
		worker.setPersistenceRequired();
		worker.addTag("core_colony_showcase");
		level.addFreshEntity(worker);
		// The skeleton starts two blocks west, then rides the worker, so it moves with it.
		skeleton.moveTo(at.getX() + 0.5 - 2, at.getY(), at.getZ() + 0.5, 0, 0);
		ItemStack helmet = new ItemStack(Items.IRON_HELMET);
		helmet.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
		skeleton.setItemSlot(EquipmentSlot.HEAD, helmet);
		skeleton.setNoAi(true);
		skeleton.setInvulnerable(true);
		skeleton.setPersistenceRequired();
		skeleton.addTag("core_colony_tied");
		skeleton.addTag("core_colony_showcase");
		level.addFreshEntity(skeleton);
		skeleton.startRiding(worker, true);
		dragWorker = worker;
		dragTick = 0;
		ObriRoMod.LOGGER.info("Showcase: a Worker dragging a captured skeleton round its walk from {}",
				at.toShortString());
	}

	/**
	 * An AI-less worker moved by moveTo every tick. Its position comes straight from dragScript,
	 * not from pathfinding.
	 */
	private static void tickDragWalk() {
		if (!dragWorker.isAlive()) { dragWorker = null; return; }
		// The post-increment reads the tick before counting it, so the first call plays tick 0 of
		// the script.
		double[] at = dragScript((dragTick++) % DRAG_LOOP);
		BlockPos base = dragAt();
		dragWorker.moveTo(base.getX() + 0.5 + at[0], base.getY(), base.getZ() + 0.5 + at[1], (float) at[2], 0);
		face(dragWorker, (float) at[2], 0);
	}

	public static BlockPos treesAt() {
		return origin.offset(TREES_X, 0, TREES_Z);
	}

	/** A SubCore pod next to a grown SubCore tree, each with its own Core id. */
	public static void placeTrees(MinecraftServer server) {
		// Both SubCores stand on the same row: a pod 3 west and a tree 2 east of the centre.
		if (level == null) return;
		BlockPos at = treesAt();
		for (int i = 0; i < 2; i++) {
			CoreSubCoreEntity sub = ModEntities.SUB_CORE.create(level);
			if (sub == null) continue;
			sub.moveTo(at.getX() + 0.5 + (i == 0 ? -3.0 : 2.0), at.getY(), at.getZ() + 0.5, 0, 0);
			sub.obriRo$setCoreId(UUID.randomUUID());
			// Only the second gets the full tree height, which makes it the grown tree.
			if (i == 1) sub.setTreeHeight(ColonyTreeStage.treeHeight());
			level.addFreshEntity(sub);
		}
		ObriRoMod.LOGGER.info("Showcase: a SubCore pod and a SubCore tree at {}", at.toShortString());
	}

	/** A puff of seeds from the grown tree's crown and a full mist round every player. */
	public static void puffTrees(MinecraftServer server) {
		// Seeds come from the tree's crown.
		if (level == null) return;
		BlockPos at = treesAt();
		// x + 2.5 is the centre of the tree's block. The height is 85% of the tree height.
		ColonyCarcasses.seeds(level, new Vec3(at.getX() + 2.5, at.getY() + ColonyTreeStage.treeHeight() * 0.85, at.getZ() + 0.5), 5.0);
		// A constant function of 1.0 gives every player in the level the full mist, whatever their
		// distance.
		for (ServerPlayer player : level.players()) ColonyTreeStage.mistAround(level, player, d -> 1.0);
	}

	/**
	 * One block below the origin's height, so the ruin's floor sits in the ground.
	 */
	public static BlockPos fossilCorner() {
		return origin.offset(FOSSIL_X, -1, FOSSIL_Z);
	}

	/** The Fossil Core ruin from its structure template, run through its processor list. */
	public static void placeFossilCore(MinecraftServer server) {
		// Missing template: a warning is logged and nothing is placed.
		if (level == null) return;
		Optional<StructureTemplate> template = level.getStructureManager().get(ColonyFossilCore.TEMPLATE);
		if (template.isEmpty()) {
			ObriRoMod.LOGGER.warn("Showcase: no template {}", ColonyFossilCore.TEMPLATE);
			return;
		}
		StructurePlaceSettings settings = new StructurePlaceSettings();
		// If the processor list is not registered, the settings stay empty and the template is
		// placed without processors.
		level.registryAccess().registryOrThrow(Registries.PROCESSOR_LIST)
				.getHolder(ResourceKey.create(Registries.PROCESSOR_LIST, ColonyFossilCore.ID))
				.ifPresent(list -> list.value().list().forEach(settings::addProcessor));
		BlockPos corner = fossilCorner();
		// The corner serves as both the placement position and the pivot, with the level's own
		// random. Flag 3 sends the blocks to clients with neighbour updates.
		template.get().placeInWorld(level, corner, corner, settings, level.getRandom(), 3);
		ObriRoMod.LOGGER.info("Showcase: the Fossil Core ruin at {}", corner.toShortString());
	}

	/** Clears the 11 by 11 roof layer six blocks above the ruin's corner. */
	public static void openFossilRoof(MinecraftServer server) {
		// Clears an 11 by 11 layer six blocks above the corner, with no check of what was there.
		if (level == null) return;
		BlockPos corner = fossilCorner();
		for (int x = 0; x < 11; x++) for (int z = 0; z < 11; z++)
			level.setBlock(corner.offset(x, 6, z), Blocks.AIR.defaultBlockState(), 3);
	}

	/** A Core block at full stage, held still, with its heart held still inside it. */
	public static void placeHeart(MinecraftServer server) {
		// A stage 5 Core held still, with its heart at the block's centre.
		if (level == null) return;
		BlockPos pos = origin.offset(HEART_X, 0, HEART_Z);
		level.setBlock(pos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 5), 3);
		if (level.getBlockEntity(pos) instanceof CoreBlockEntity core) core.standStillForShowcase();
		CoreHeartEntity heart = ModEntities.HEART.create(level);
		if (heart == null) return;
		heart.moveTo(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0);
		// The previous-tick rotations are zeroed along with the current ones, so the first frame
		// does not swing from another angle.
		heart.yHeadRotO = 0;
		heart.yHeadRot = 0;
		heart.yBodyRotO = 0;
		heart.yBodyRot = 0;
		heart.obriRo$setCoreId(UUID.randomUUID());
		heart.holdForShowcase();
		heart.addTag("core_colony_showcase");
		level.addFreshEntity(heart);

		ObriRoMod.LOGGER.info("Showcase: the heart placed in its shell at {}", pos.toShortString());
	}

	/**
	 * Two hearts in Core blocks, the second withered; two SubCores, the second withered; and four turrets
	 * on shells, the first three posed and the last withered.
	 */
	public static void placePlantHearts(MinecraftServer server) {
		// Hearts stand in Cores at x 0 and 5, SubCores at x 10 and 13, and turrets on shell blocks
		// 7 blocks south.
		if (level == null) return;
		BlockPos at = origin.offset(PLANT_HEARTS_X, 0, PLANT_HEARTS_Z);
		// The second heart also gets its wither hold.
		for (int i = 0; i < 2; i++) {
			BlockPos pos = at.offset(i * 5, 0, 0);
			level.setBlock(pos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 5), 3);
			if (level.getBlockEntity(pos) instanceof CoreBlockEntity core) core.standStillForShowcase();
			CoreHeartEntity heart = ModEntities.HEART.create(level);
			if (heart == null) continue;
			heart.moveTo(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0);
			heart.yHeadRotO = 0;
			heart.yHeadRot = 0;
			heart.yBodyRotO = 0;
			heart.yBodyRot = 0;
			heart.obriRo$setCoreId(UUID.randomUUID());
			heart.holdForShowcase();
			if (i == 1) heart.obriRo$wither().holdForShowcase();
			heart.addTag("core_colony_showcase");
			level.addFreshEntity(heart);
		}
		// The second SubCore is the withered one.
		for (int i = 0; i < 2; i++) {
			CoreSubCoreEntity sub = ModEntities.SUB_CORE.create(level);
			if (sub == null) continue;
			sub.moveTo(at.getX() + 0.5 + 10.0 + i * 3, at.getY(), at.getZ() + 0.5, 0, 0);
			sub.obriRo$setCoreId(UUID.randomUUID());
			if (i == 1) sub.obriRo$wither().holdForShowcase();
			sub.addTag("core_colony_showcase");
			level.addFreshEntity(sub);
		}

		// The perches are at x 0, 3, 6 and 9 from the row start, z +7.
		for (int k = 0; k < 4; k++) {
			BlockPos perch = at.offset(3 * k, 0, 7);
			level.setBlock(perch, ModBlocks.CORE_SHELL.defaultBlockState(), 3);
			// posedAt takes offsets from the origin: x 104 + 3k + 0.5, and z −24.5, the centre of
			// the perch's z of −25, one block up. The cast relies on the TURRET type creating a
			// CoreTurretEntity.
			CoreTurretEntity turret = (CoreTurretEntity) posedAt(ModEntities.TURRET, PLANT_HEARTS_X + 3 * k + 0.5, -24.5, 1, ItemStack.EMPTY);
			// Only the fourth turret is withered. The others hold the pose values given, which
			// differ for k = 1 and k = 2.
			if (k == 3) turret.obriRo$wither().holdForShowcase();
			else turret.holdPoseForShowcase(k * 0.5f, k == 2 ? 35f : 0f, k == 2 ? 8f : 0f);
		}

		ObriRoMod.LOGGER.info("Showcase: the plant Hearts, SubCores and turrets placed at {}", at.toShortString());
	}

    /** The struggle hits given to each vine of {@link #placeVineStruggle}. */
    public static final int[] VINES_STRUGGLE_HITS = { 0, 2, 3 };

	/**
	 * The Guardians scene is centred 40 east and 100 north of the origin. The walker strolls 13
	 * blocks east from there.
	 */
	public static final int GUARDS_X = 40;
	public static final int GUARDS_Z = -100;

	public static final int GUARDS_WALK = 13;

	/**
	 * The rows lie 11, 20 and 29 blocks south of the scene centre, at z −89, −80 and −71. The
	 * climber is held 22 blocks east.
	 */
	public static final int GUARDS_ROW_Z = -89;
	public static final int GUARDS_CLIMB_X = 22;

    /**
     * X offsets of the first row of guardians: one pinning a pig, one among
     * scattered sap webs, a chrysalis, and four downed ones at rising values.
     */
    public static final int[] GUARDS_ROW_X = {0, 8, 15, 22, 31, 40, 49};

	/**
	 * The second row and its extension both run along z −80.
	 */
	public static final int GUARDS_ROW2_Z = -80;

    /**
     * X offsets of the second row: home guardians, the first three on web
     * sheets, the last on a dirt cutting instead.
     */
    public static final int[] GUARDS_ROW2_X = {0, 7, 16, 26};

    /** X offsets further along the second row's line: home guardians on web sheets. */
    public static final int[] GUARDS_ROW3_X = {36, 43, 52, 72, 80};

	/**
	 * Spitting targets stand 7 blocks to the side their Guardian faces.
	 */
	public static final int GUARDS_SPIT_GAP = 7;

	public static final int GUARDS_ROW4_Z = -71;

    /** X offsets of the last row of guardians. */
    public static final int[] GUARDS_ROW4_X = {0, 7, 16};

	/**
	 * The dome Guardian's home Core sits 80 east and 116 north of the origin.
	 */
	public static final int GUARDS_DOME_X = 80;
	public static final int GUARDS_DOME_Z = -116;

    /** X and Z offset of the dome guardian's home from the core. */
    public static final int[] GUARDS_DOME_HOME = {-3, -2};

	/**
	 * The web's hub is 10 east and 100 north. Its two oaks stand 4 blocks either side, with
	 * 8-block trunks.
	 */
	public static final int WEB_X = 10;
	public static final int WEB_Z = -100;

	public static final int WEB_GAP = 4;

	public static final int WEB_TRUNK = 8;

	/**
	 * The pig placed by placeWebPig, removed by takeWebPig.
	 */
	@Nullable
	private static Entity webPig;

	/**
	 * The web-spinning Guardian kept for showWeb and stickWebItems.
	 */
	@Nullable
	private static CoreGuardianEntity webGuardian;

	/**
	 * The slope centre, 10 east and 121 north.
	 */
	public static final int SLOPE_X = 10;
	public static final int SLOPE_Z = -121;

	/**
	 * The Guardian kept for showSlopeWeb.
	 */
	@Nullable
	private static CoreGuardianEntity slopeGuardian;

	/**
	 * The nomad's road starts at the same offset as NAMED_X and NAMED_Z. The trees on it are 16
	 * apart, and the Guardian rests 3 blocks from the first.
	 */
	public static final int NOMAD_X = 10;
	public static final int NOMAD_Z = -190;

	/**
	 * NOMAD_FOOT sets both where the nomad rests and how far short of the second tree its walk
	 * ends.
	 */
	public static final int NOMAD_GAP = 16;
	public static final int NOMAD_FOOT = 3;

    /**
     * The Guardian resting by the trees, walked along the road by {@link #nomadOnTheRoad}.
     */
    @Nullable
    private static CoreGuardianEntity nomad;

	/**
	 * The pit scene's centre, 10 east and 150 north.
	 */
	public static final int PIT_X = 10;
	public static final int PIT_Z = -150;

	/**
	 * The mound's top is 6 blocks up, and its half-width is 12.
	 */
	public static final int PIT_UP = 6;

	/**
	 * Used as the mound's half-width in x.
	 */
	public static final int PIT_MOUND = 12;

    /**
     * The Guardian in the pit's lair, brought up by {@link #pitStalkerComes}.
     */
    @Nullable
    private static CoreGuardianEntity pitStalker;

	/**
	 * The gas-mask wall starts 40 east and 130 north.
	 */
	public static final int MASKS_X = 40;
	public static final int MASKS_Z = -130;

	/**
	 * The wearers stand 5 blocks south of the wall.
	 */
	public static final int MASKS_FRONT = 5;

    // ------------------------------------------------------------- the Guardians

    public static void placeGuardians(MinecraftServer server) {
        // Every part of the scene is laid relative to the scene centre.
        if (level == null) return;
        BlockPos at = origin.offset(GUARDS_X, 0, GUARDS_Z);

        // A mossy wall behind the walker and the climber, higher at its east end.
        for (int x = -4; x <= 26; x++)
            for (int dy = 0; dy < (x > 17 ? 5 : 3); dy++)
                level.setBlock(at.offset(x, dy, -2),
                        Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
        // A strip of coarse dirt and two strips of moss across the walker's path.
        for (int z = -1; z <= 2; z++) {
            // A coarse-dirt strip at x 5 and moss at x 9 and 10, each 4 cells long across the
            // walker's path (z −1 to 2).
            level.setBlock(at.offset(5, 0, z),
                    Blocks.COARSE_DIRT.defaultBlockState(), 3);
            // The moss replaces the ground at the Guardian's own height, not one below.
            for (int x = 9; x <= 10; x++)
                level.setBlock(at.offset(x, 0, z),
                        Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        }
        // The walker gets its walk after being added, strolling from the centre to 13 blocks east.
        var g = ModEntities.GUARDIAN.create(level);
        if (g != null) {
            g.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, -90F, 0F);
            g.obriRo$setCoreId(UUID.randomUUID());
            g.addTag("core_colony_showcase");
            level.addFreshEntity(g);
            // Walks back and forth along the wall.
            g.walkForShowcase(new Vec3(
                    at.getX() + 0.5, at.getY(), at.getZ() + 0.5),
                    new Vec3(
                            at.getX() + GUARDS_WALK + 0.5, at.getY(), at.getZ() + 0.5));
        }
        // The climber: held against the high end of the wall, facing north.
        var climber = ModEntities.GUARDIAN.create(level);
        // The climber's x of 22.5 falls in the wall's higher part, past x 17.
        if (climber != null) {
            // The centre is 1.2 up and 0.96 south of the wall's south face. Yaw 180 faces north,
            // into the wall.
            climber.moveTo(at.getX() + GUARDS_CLIMB_X + 0.5, at.getY() + 1.2,
                    at.getZ() - 1.0 + 0.95F + 0.01, 180F, 0F);
            climber.yHeadRotO = 180F; climber.yHeadRot = 180F;
            climber.yBodyRotO = 180F; climber.yBodyRot = 180F;
            climber.obriRo$setCoreId(UUID.randomUUID());
            climber.addTag("core_colony_showcase");
            level.addFreshEntity(climber);
            climber.climbForShowcase(Direction.NORTH);
        }

        // The first row: each guardian on its own spot.
        BlockPos row = origin.offset(GUARDS_X, 0, GUARDS_ROW_Z);
        // Seven spots along z −89. Only the first two get a web sheet, since the sheet predicate
        // accepts every cell.
        for (int i = 0; i < GUARDS_ROW_X.length; i++) {
            var spot = row.offset(GUARDS_ROW_X[i], 0, 0);
            // The sheet is laid before the Guardian is added, so it is already there when the
            // Guardian appears.
            if (i < 2) GuardianWeb.sheetAlone(level, spot, p -> true);
            var x = ModEntities.GUARDIAN.create(level);
            if (x == null) continue;
            x.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0F, 0F);
            x.yHeadRotO = 0F; x.yHeadRot = 0F; x.yBodyRotO = 0F; x.yBodyRot = 0F;
            x.obriRo$setCoreId(UUID.randomUUID());
            x.addTag("core_colony_showcase");
            level.addFreshEntity(x);
            // 0 pins a pig; 1 sits among scattered webs; 2 is a chrysalis; 3 to 6 are downed with
            // values 0, 0.5, 1.5 and 2.
            switch (i) {
                case 0 -> {
                    // A frozen pig pinned in front of the guardian.
                    x.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, true);
                    // The pig is held 0.05 above the ground, 1.5 blocks east of the Guardian's
                    // centre, with no AI and no gravity, so it stays where pinned.
                    Pig pig = EntityType.PIG.create(level);
                    if (pig != null) {
                        pig.moveTo(spot.getX() + 2.0, spot.getY() + 0.05,
                                spot.getZ() + 0.5, 90F, 0F);
                        pig.setNoAi(true); pig.setNoGravity(true);
                        pig.setPersistenceRequired();
                        pig.addTag("core_colony_showcase");
                        level.addFreshEntity(pig);
                        // The pig must be in the level before the pin, since pinForShowcase
                        // receives the live entity.
                        x.pinForShowcase(pig, 0.7f);
                    }
                }
                case 1 -> {
                    // Sap webs scattered around the guardian.
                    x.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, false);
                    // Ten web cells spread 3 to 6 blocks from the Guardian in every direction, at
                    // its own height.
                    int[][] sheet = {{-5,-1},{-4,3},{4,-3},{5,2},{-3,-4},{3,4},{0,-5},{6,0},{-6,1},{1,5}};
                    for (int[] c : sheet)
                        level.setBlock(spot.offset(c[0], 0, c[1]),
                                ModBlocks.SAP_WEB.defaultBlockState(), 3);
                }
                case 2 -> x.holdForShowcase(CoreGuardianEntity.State.CHRYSALIS, 1, -1F, false);
                // The downed Guardians differ only in this value.
                case 3 -> x.holdForShowcase(CoreGuardianEntity.State.DOWNED, 1, 0f, false);
                case 4 -> x.holdForShowcase(CoreGuardianEntity.State.DOWNED, 1, 0.5f, false);
                case 5 -> x.holdForShowcase(CoreGuardianEntity.State.DOWNED, 1, 1.5f, false);
                default -> x.holdForShowcase(CoreGuardianEntity.State.DOWNED, 1, 2f, false);
            }
        }

        // The second row: three on web sheets of their own, the last without.
        BlockPos row2 = origin.offset(GUARDS_X, 0, GUARDS_ROW2_Z);
        // Four spots along z −80. The first three get a web sheet, the fourth dirt walls.
        for (int i = 0; i < GUARDS_ROW2_X.length; i++) {
            var spot = row2.offset(GUARDS_ROW2_X[i], 0, 0);
            // The dirt wall runs north–south through the spot, z −4 to 4, 4 high. Only cells with
            // |dz| ≤ 1 and dy ≤ 1 are left open: 36 − 6 = 30 dirt blocks around a 3-wide, 2-high
            // gap.
            if (i < 3) {
                GuardianWeb.sheetAlone(level, spot, p -> true);
            } else {
                // No web: dirt walls on both sides, with a gap two blocks high
                // and three wide around the spot.
                for (int dz = -4; dz <= 4; dz++)
                    for (int dy = 0; dy < 4; dy++)
                        if (Math.abs(dz) > 1 || dy > 1)
                            level.setBlock(spot.offset(0, dy, dz),
                                    Blocks.DIRT.defaultBlockState(), 3);
            }
            // A null Guardian skips the slot, but its web or walls are already placed.
            var x = ModEntities.GUARDIAN.create(level);
            if (x == null) continue;
            // Only the fourth Guardian turns east, toward its gap. The others face south.
            float yaw = (i == 3) ? -90F : 0F;
            x.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw, 0F);
            x.yHeadRotO = yaw; x.yHeadRot = yaw; x.yBodyRotO = yaw; x.yBodyRot = yaw;
            x.obriRo$setCoreId(UUID.randomUUID());
            x.addTag("core_colony_showcase");
            level.addFreshEntity(x);
            // The first gets value 1 and the others 2. Only the third has the flag.
            x.holdForShowcase(CoreGuardianEntity.State.HOME,
                    i == 0 ? 1 : 2, -1F, i == 2);
        }
        // Further along the second row's line, each on a web sheet.
        for (int i = 0; i < GUARDS_ROW3_X.length; i++) {
            // Five more spots on the same line, at x 36 to 80, all on web sheets.
            var spot = row2.offset(GUARDS_ROW3_X[i], 0, 0);
            GuardianWeb.sheetAlone(level, spot, p -> true);
            var x = ModEntities.GUARDIAN.create(level);
            if (x == null) continue;
            // The third faces east (−90) and the fourth west (90). They are the two given targets.
            float yaw = i == 2 ? -90F : i == 3 ? 90F : 0F;
            x.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw, 0F);
            x.yHeadRotO = yaw; x.yHeadRot = yaw; x.yBodyRotO = yaw; x.yBodyRot = yaw;
            x.obriRo$setCoreId(UUID.randomUUID());
            x.addTag("core_colony_showcase");
            level.addFreshEntity(x);
            // The first gets value 2, the rest 3. Only the last has the flag.
            x.holdForShowcase(CoreGuardianEntity.State.HOME,
                    i == 0 ? 2 : 3, -1F, i == 4);

            // Only the east- and west-facing Guardians get a target and a frozen glob.
            if (i == 2 || i == 3) {
                // A target seven blocks off to the side the guardian faces:
                // an infected pig carcass for one, a frozen brute for the other.
                int way = i == 2 ? 1 : -1;
                // way is +1 for the east-facing one and −1 for the west-facing one, so the target
                // lands 7 blocks ahead of the face.
                var at2 = spot.offset(way * GUARDS_SPIT_GAP, 0, 0);
                Entity patient;
                if (i == 2) {
                    patient = InfectedCarcassEntity
                            .ofKind(level, at2, EntityType.PIG, false, null);
                    ((InfectedCarcassEntity) patient)
                            .bornTicksAgoForShowcase(200);
                    patient.addTag("core_colony_showcase");
                    level.addFreshEntity(patient);
                } else {
                    var brute = ModEntities.BRUTE.create(level);
                    // A failed brute skips the glob for this Guardian as well.
                    if (brute == null) continue;
                    brute.moveTo(at2.getX() + 0.5, at2.getY(),
                            at2.getZ() + 0.5, -90F, 0F);
                    Showcase.face(brute, -90F, 0F);
                    ((CoreLinked) brute)
                            .obriRo$setCoreId(UUID.randomUUID());
                    brute.setNoAi(true);
                    brute.setPersistenceRequired();
                    brute.addTag("core_colony_showcase");
                    level.addFreshEntity(brute);
                    patient = brute;
                }
                // A sap glob frozen part way along its arc from the guardian's
                // mouth to the target.
                Vec3 mouth = x.position().add(way * 1.0, 0.9, 0),
                    aim = patient.position().add(0, patient.getBbHeight() * 0.5, 0);
                // The glob sits 45% of the way. rise grows with the gap: for 7 blocks it is 1.2 +
                // 0.84 = 2.04.
                double flight = 0.45, rise = 1.2 + 0.12 * mouth.distanceTo(aim);
                SapGlobEntity b = ModEntities.SAP_GLOB.create(level);
                if (b != null) {
                    // 4f(1 − f) is 1 at the middle of the arc. At f = 0.45 it is 0.99, so with a
                    // 7-block gap the glob rides about 2.02 above the straight line.
                    var mid = mouth.lerp(aim, flight).add(0,
                            rise * 4 * flight * (1 - flight), 0);
                    b.moveTo(mid.x, mid.y, mid.z, 0F, 0F);
                    b.addTag("core_colony_showcase");
                    level.addFreshEntity(b);
                    // Held at its own spawn point after being added, so it neither falls nor flies
                    // on.
                    b.holdForShowcase(mid);
                }
            }
        }
        // The last row, each on a web sheet.
        BlockPos row4 = origin.offset(GUARDS_X, 0, GUARDS_ROW4_Z);
        // Three spots along z −71, all on web sheets.
        for (int i = 0; i < GUARDS_ROW4_X.length; i++) {
            var spot = row4.offset(GUARDS_ROW4_X[i], 0, 0);
            GuardianWeb.sheetAlone(level, spot, p -> true);
            var x = ModEntities.GUARDIAN.create(level);
            if (x == null) continue;
            x.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0F, 0F);
            x.yHeadRotO = 0F; x.yHeadRot = 0F; x.yBodyRotO = 0F; x.yBodyRot = 0F;
            x.obriRo$setCoreId(UUID.randomUUID());
            x.addTag("core_colony_showcase");
            level.addFreshEntity(x);
            // The first gets value 3 and the others 4. Only the third has the flag.
            x.holdForShowcase(CoreGuardianEntity.State.HOME, i == 0 ? 3 : 4, -1F, i == 2);
        }

        // The dome home is built last, from the same level and origin.
        placeHeartwoodHome();
        ObriRoMod.LOGGER.info("Showcase: the Guardians placed at {}", at.toShortString());
    }

    /**
     * A finished core at its last stage with a heart inside, the north half of
     * its shell, and a guardian on a web sheet inside the dome pinning a pig.
     */
    private static void placeHeartwoodHome() {
        // The dome's Core sits at GUARDS_DOME_X and GUARDS_DOME_Z.
        BlockPos center = origin.offset(GUARDS_DOME_X, 0, GUARDS_DOME_Z);
        // Only the shell's north half, so the inside stays visible from the south.
        for (var p : ColonyStructurePlanner
                .shell(center)) {
            // Only shell cells at or north of the centre's z are placed, leaving the south side
            // open for a camera there.
            if (p.pos().getZ() <= center.getZ())
                level.setBlock(p.pos(), p.state(center), 3);
        }
        level.setBlock(center, ModBlocks.CORE.defaultBlockState().setValue(
                CoreBlock.STAGE, 5), 3);
        // A stage 5 Core held still, so the half shell and the web stay as placed.
        if (level.getBlockEntity(center)
                instanceof CoreBlockEntity home)
            home.standStillForShowcase();
        var core = ModEntities.HEART.create(level);
        if (core != null) {
            core.moveTo(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, 0F, 0F);
            core.yHeadRotO = 0F; core.yHeadRot = 0F; core.yBodyRotO = 0F; core.yBodyRot = 0F;
            core.obriRo$setCoreId(UUID.randomUUID());
            core.holdForShowcase();
            core.addTag("core_colony_showcase");
            level.addFreshEntity(core);
        }
        // The home is 3 west and 2 north of the Core.
        var at = center.offset(GUARDS_DOME_HOME[0], 0, GUARDS_DOME_HOME[1]);
        // The sheet stays inside the dome.
        GuardianWeb.sheetAlone(level, at,
                p -> ColonyCarcasses.insideTheDome(center, p));
        var x = ModEntities.GUARDIAN.create(level);
        if (x == null) return;
        // Yaw −35 turns the Guardian partly toward the east, facing the pig's side.
        float yaw = -35F;

        x.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0F);
        x.yHeadRotO = yaw; x.yHeadRot = yaw; x.yBodyRotO = yaw; x.yBodyRot = yaw;
        x.obriRo$setCoreId(UUID.randomUUID());
        x.addTag("core_colony_showcase");
        level.addFreshEntity(x);
        x.holdForShowcase(CoreGuardianEntity.State.HOME, 4, -1F, false);
        var pig = EntityType.PIG.create(level);
        if (pig != null) {
            // The pig's centre is 1.6 blocks west of the Guardian's. It floats 0.05 up with no AI
            // or gravity and is pinned with 0.4, less than the 0.7 of the first row.
            pig.moveTo(at.getX() - 1.1, at.getY() + 0.05, at.getZ() + 0.5, 90F, 0F);
            pig.setNoAi(true); pig.setNoGravity(true);
            pig.setPersistenceRequired();
            pig.addTag("core_colony_showcase");
            level.addFreshEntity(pig);
            x.pinForShowcase(pig, 0.4f);
        }
    }

    /**
     * Guardian I's large web: two oak trees either side of the hub and a
     * guardian spinning its web between them.
     */
    public static void placeWeb(MinecraftServer server) {
        // The trees stand 4 blocks either side of the hub along x.
        if (level == null) return;
        BlockPos hub = origin.offset(WEB_X, 0, WEB_Z);
        // Trees are placed before the Guardian, so seatForShowcase finds them.
        for (int side : new int[]{-WEB_GAP, WEB_GAP})
            tree(hub.offset(side, 0, 0), WEB_TRUNK);
        var x = ModEntities.GUARDIAN.create(level);
        if (x == null) return;
        x.moveTo(hub.getX() + 0.5, hub.getY(), hub.getZ() + 0.5, 0F, 0F);
        x.obriRo$setCoreId(UUID.randomUUID());
        x.addTag("core_colony_showcase");
        level.addFreshEntity(x);
        // Held home with value 1 and the flag on, before it spins its web from the hub.
        x.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, true);
        x.spinForShowcase(hub);
        // A false result means no orb was found between the trees. Only a warning is logged, and
        // the Guardian still becomes webGuardian.
        if (!x.seatForShowcase())
            ObriRoMod.LOGGER.warn("Showcase: no orb between the two trees at {}", hub.toShortString());
        // Kept so showWeb and stickWebItems can reach it later.
        webGuardian = x;
        ObriRoMod.LOGGER.info("Showcase: Guardian I's large web placed at {}: {}", hub.toShortString(),
                x.webPlan());
    }

    /** A plain oak: a trunk of the given height and a persistent leaf crown. */
    private static void tree(BlockPos foot, int trunk) {
        // Logs fill the trunk from the foot up.
        for (int dy = 0; dy < trunk; dy++)
            level.setBlock(foot.above(dy), Blocks.OAK_LOG.defaultBlockState(), 3);
        // Persistent leaves do not decay, though no log is within their reach rules.
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        // Four leaf layers, from the trunk's top log to two above the trunk. The first three have
        // radius 2, the top one radius 1.
        for (int dy = trunk - 1; dy <= trunk + 2; dy++) {
            // Corners are skipped only on radius-2 layers, giving a rounded 5 by 5 less its four
            // corners.
            int r = dy >= trunk + 2 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // The wide layers leave their corners out.
                    if (Math.abs(dx) != r || Math.abs(dz) != r || r != 2) {
                        BlockPos at = foot.offset(dx, dy, dz);
                        // Only air cells take leaves, so the top log and any neighbouring tree's
                        // blocks stay.
                        if (level.getBlockState(at).isAir())
                            level.setBlock(at, leaves, 3);
                    }
                }
        }
    }

    public static void showWeb(boolean shown) {
        if (webGuardian == null) return;
        // Shows or hides the web, then holds the Guardian with the flag opposite to shown, and
        // seats it again.
        webGuardian.webShownForShowcase(shown);
        webGuardian.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, !shown);
        webGuardian.seatForShowcase();
    }

    /** A guardian spinning a ground sheet over a slope that rises eastward. */
    public static void placeSheetSlope(MinecraftServer server) {
        // The slope is 13 by 13 around the centre, its height rising with x.
        if (level == null) return;
        BlockPos middle = origin.offset(SLOPE_X, 0, SLOPE_Z);
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++) {
                // floorDiv((dx + 3) / 2), clamped to 0 to 3: dx ≤ −2 gives 0, −1 and 0 give 1, 1
                // and 2 give 2, and dx ≥ 3 gives 3. Each column's top cell is grass.
                int h = Math.max(0, Math.min(3, Math.floorDiv(dx + 3, 2)));
                for (int dy = 0; dy < h; dy++)
                    level.setBlock(middle.offset(dx, dy, dz),
                            (dy == h - 1 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), 3);
            }
        // At dx = 0 the column is one block high, so one above the centre rests on that grass.
        BlockPos home = middle.above(1);
        var x = ModEntities.GUARDIAN.create(level);
        if (x == null) return;
        // Yaw 200 points a little west of north.
        x.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 200F, 0F);
        x.yHeadRotO = 200F; x.yHeadRot = 200F; x.yBodyRotO = 200F; x.yBodyRot = 200F;
        x.obriRo$setCoreId(UUID.randomUUID());
        x.addTag("core_colony_showcase");
        level.addFreshEntity(x);
        x.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, false);
        x.spinForShowcase(home);
        slopeGuardian = x;
        ObriRoMod.LOGGER.info("Showcase: a ground sheet over the slope at {}: {}", home.toShortString(),
                x.webPlan());
    }

    /**
     * Does nothing before placeSheetSlope.
     */
    public static void showSlopeWeb(boolean shown) {
        if (slopeGuardian != null)
            slopeGuardian.webShownForShowcase(shown);
    }

    /**
     * The pig stands 1.9 blocks east of the hub, on its z line.
     */
    public static void placeWebPig(MinecraftServer server) {
        placeWebPig(1.9, 0.5);
    }

    /**
     * The pig stands 1.4 blocks west of the hub instead.
     */
    public static void placeWebPigNorthWest(MinecraftServer server) {
        placeWebPig(-1.4, 0.5);
    }

    /** A pig that cannot walk, placed at the given offset from the web's hub. */
    private static void placeWebPig(double dx, double dz) {
        // The +0.5 and −0.5 cancel, so the pig's centre lands exactly dx and dz from the hub's
        // block corner.
        if (level == null) return;
        BlockPos hub = origin.offset(WEB_X, 0, WEB_Z);
        Pig pig = EntityType.PIG.create(level);
        if (pig == null) return;
        // Yaw 150 faces roughly south-south-east.
        pig.moveTo(hub.getX() + 0.5 + dx - 0.5, hub.getY(), hub.getZ() + 0.5 + dz - 0.5, 150F, 0F);
        pig.yHeadRotO = 150F; pig.yHeadRot = 150F; pig.yBodyRotO = 150F; pig.yBodyRot = 150F;
        // A movement speed of 0 keeps the pig in place while its AI still runs, unlike the no-AI
        // mobs elsewhere.
        AttributeInstance speed = pig.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null)
            speed.setBaseValue(0.0);
        pig.setPersistenceRequired();
        pig.addTag("core_colony_showcase");
        level.addFreshEntity(pig);
        webPig = pig;
    }

    public static void stickWebItems(MinecraftServer server) {
        if (webGuardian == null) return;
        // A diamond sword and an apple are stuck in the web in that order.
        webGuardian.stickForShowcase(new ItemStack(Items.DIAMOND_SWORD));
        webGuardian.stickForShowcase(new ItemStack(Items.APPLE));
    }

    /** A chest beside the web's hub, sent to every player as claimed. */
    public static void placeClaimedChest(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        BlockPos hub = origin.offset(WEB_X, 0, WEB_Z);
        // The chest sits one west and five south of the hub.
        BlockPos chest = hub.offset(-1, 0, 5);
        // Placed only if missing, so a second call leaves an existing chest and its contents.
        if (!level.getBlockState(chest).is(Blocks.CHEST))
            level.setBlock(chest,
                    Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH), 3);
        // Every call sends the claim again to every online player. Each one is told the hub claims
        // this one chest.
        var payload = new ColonyNetwork.ClaimedChests(hub, List.of(chest));
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            ColonyNetwork.send(player, payload);
    }

    /**
     * Safe to call twice: the field is cleared either way.
     */
    public static void takeWebPig(MinecraftServer server) {
        if (webPig != null)
            webPig.discard();
        webPig = null;
    }

    /**
     * Two carcass trees on infested ground, joined by a trail, with a Guardian resting by the
     * first.
     */
    public static void placeNomad(MinecraftServer server) {
        if (level == null) {
            return;
        }
        BlockPos a = origin.offset(NOMAD_X, 0, NOMAD_Z);
        // Infested ground: a disc around each of the two trees and a trail between them.
        for (int dx = -4; dx <= NOMAD_GAP + 4; dx++) {
            // The disc test keeps cells within √10, about 3.16 blocks, of either tree.
            for (int dz = -4; dz <= 4; dz++) {
                // The second disc is centred 16 blocks east, on the second tree.
                boolean disc = dx * dx + dz * dz <= 10
                        || (dx - NOMAD_GAP) * (dx - NOMAD_GAP) + dz * dz <= 10;
                // The trail is three cells wide and runs from the first tree to the second.
                boolean trail = Math.abs(dz) <= 1 && dx >= 0 && dx <= NOMAD_GAP;
                if (disc || trail) {
                    level.setBlock(a.offset(dx, -1, dz), ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
                }
            }
        }
        // A pig tree and a cow tree, 16 blocks apart.
        EntityType<?>[] kinds = { EntityType.PIG, EntityType.COW };
        // The pig tree stands at x 0 and the cow tree at x 16, both aged 200 ticks.
        for (int i = 0; i < kinds.length; i++) {
            InfectedCarcassEntity tree = InfectedCarcassEntity.ofKind(level, a.offset(i * NOMAD_GAP, 0, 0), kinds[i], false,
                    null);
            tree.bornTicksAgoForShowcase(200);
            tree.addTag("core_colony_showcase");
            level.addFreshEntity(tree);
        }
        // A missing Guardian leaves nomad null, so nomadOnTheRoad does nothing.
        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian == null) {
            return;
        }
        // Three blocks east of the first tree, turned off the road's axis.
        guardian.moveTo(a.getX() + NOMAD_FOOT + 0.5, a.getY(), a.getZ() + 0.5, 45.0F, 0.0F);
        // Yaw 45 turns it toward the south-west, off the east–west road.
        guardian.yHeadRotO = 45.0F;
        guardian.yHeadRot = 45.0F;
        guardian.yBodyRotO = 45.0F;
        guardian.yBodyRot = 45.0F;
        guardian.obriRo$setCoreId(UUID.randomUUID());
        guardian.addTag("core_colony_showcase");
        level.addFreshEntity(guardian);
        guardian.holdForShowcase(CoreGuardianEntity.State.HOME, 3, -1f, false);
        nomad = guardian;
        ObriRoMod.LOGGER.info("Showcase: Guardian III resting by an Ascended Tree at {}",
                a.toShortString());
    }

    /** Walks the resting Guardian along the road towards the second tree. */
    public static void nomadOnTheRoad(MinecraftServer server) {
        // Both the stage and the resting Guardian must exist.
        if (level == null || nomad == null) {
            return;
        }
        BlockPos a = origin.offset(NOMAD_X, 0, NOMAD_Z);
        // The walk runs from 3 blocks past the first tree to 3 blocks short of the second: x +3 to
        // +13.
        double from = a.getX() + NOMAD_FOOT;
        double to = a.getX() + NOMAD_GAP - NOMAD_FOOT;
        // The trailing 3 is passed to walkForShowcase along with the two ends.
        nomad.walkForShowcase(new Vec3(from + 0.5, a.getY(), a.getZ() + 0.5),
                new Vec3(to + 0.5, a.getY(), a.getZ() + 0.5), 3);
    }

    /**
     * Places the pit scene: a mound with a lair dug into it, and a Guardian at home inside.
     */
    public static void placePit(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) {
            return;
        }
        // The mound runs x −12 to 12 and z −14 to 10, six blocks high. Flag 2 sends each block to
        // clients without updating neighbours.
        BlockPos at = origin.offset(PIT_X, 0, PIT_Z);
        // A mound of dirt, grassed on top, for the lair to be dug into.
        for (int dx = -PIT_MOUND; dx <= PIT_MOUND; dx++) {
            // The mound reaches further north than south, so the lair at z −8 has dirt around it.
            for (int dz = -14; dz <= 10; dz++) {
                for (int dy = 0; dy < 6; dy++) {
                    // Only the top layer, dy 5, is grass.
                    level.setBlock(at.offset(dx, dy, dz),
                            (dy == 5 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), 2);
                }
            }
        }
        // The lair: a chamber hollowed out of the mound.
        BlockPos chamber = at.offset(0, 0, -8);
        // The chamber is 5 by 5 by 4 of air, centred 8 blocks north of the mound's centre.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy < 4; dy++) {
                    level.setBlock(chamber.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        // Steps rising south from the chamber up to the surface.
        for (int step = 0; step < 5; step++) {
            // Each step is three cells wide and one block further south than the last.
            for (int dx = -1; dx <= 1; dx++) {
                // Step s clears from height 1 + s to the top, leaving dirt below as the tread.
                // Step 0, 3 blocks south of the chamber centre, keeps a one-block step. Step 4
                // keeps a five-block one, just below the grass at dy 5.
                for (int dy = 1 + step; dy < 6; dy++) {
                    level.setBlock(chamber.offset(dx, dy, 3 + step), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian == null) {
            return;
        }
        // Inside the chamber, facing south.
        BlockPos home = chamber.offset(0, 0, 1);
        // Home is one cell south of the chamber centre, facing south toward the steps.
        guardian.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.0F, 0.0F);
        guardian.yHeadRotO = 0.0F;
        guardian.yHeadRot = 0.0F;
        guardian.yBodyRotO = 0.0F;
        guardian.yBodyRot = 0.0F;
        guardian.obriRo$setCoreId(UUID.randomUUID());
        guardian.addTag("core_colony_showcase");
        level.addFreshEntity(guardian);
        // Held home with value 2 and the flag on.
        guardian.holdForShowcase(CoreGuardianEntity.State.HOME, 2, -1f, true);
        // The Guardian opens its own pit in the mound's top.
        boolean pit = guardian.pitForShowcase(at.above(PIT_UP), Direction.SOUTH);
        // Kept for pitStalkerComes. The log shows the lid only when pitForShowcase returned true.
        pitStalker = guardian;
        ObriRoMod.LOGGER.info("Showcase: Guardian II's lair mouth at {}, its pit {}",
                at.above(PIT_UP).toShortString(), pit ? guardian.pitLid() : "none");
    }

    /**
     * Drops a pig onto the pit from the surface of the mound.
     */
    public static void dropPitPig(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) {
            return;
        }
        // Six up, one block above the mound's grass.
        BlockPos at = origin.offset(PIT_X, PIT_UP, PIT_Z);
        Pig pig = EntityType.PIG.create(level);
        if (pig == null) {
            return;
        }
        // The pig starts 0.02 above that height and one block south, on the block's edge in x
        // rather than its centre, facing 160.
        pig.moveTo(at.getX() + 0.0, at.getY() + 0.02, at.getZ() + 1, 160.0F, 0.0F);
        pig.yHeadRotO = 160.0F;
        pig.yHeadRot = 160.0F;
        pig.yBodyRotO = 160.0F;
        pig.yBodyRot = 160.0F;
        pig.setPersistenceRequired();
        pig.addTag("core_colony_showcase");
        level.addFreshEntity(pig);
    }

    /**
     * Brings the pit's Guardian up beside the pit and holds it hunting.
     */
    public static void pitStalkerComes(MinecraftServer server) {
        // Both the stage and the pit's Guardian must exist.
        if (level == null || pitStalker == null) {
            return;
        }
        // The Guardian is moved to three blocks up, x centred and 2.6 north of the pit centre's
        // block corner, facing 10.
        BlockPos at = origin.offset(PIT_X, 3, PIT_Z);
        pitStalker.moveTo(at.getX() + 0.5, at.getY(), at.getZ() - 2.6, 10.0F, 0.0F);
        pitStalker.yHeadRotO = 10.0F;
        pitStalker.yHeadRot = 10.0F;
        pitStalker.yBodyRotO = 10.0F;
        pitStalker.yBodyRot = 10.0F;
        // The hold changes its state from home to hunting, with the same value 2.
        pitStalker.holdForShowcase(CoreGuardianEntity.State.HUNT, 2, -1f, false);
    }

    /**
     * Places the Wrapping Vines: three rooted vines in different states, five held in different
     * poses, and one hanging over a drop.
     */
    public static void placeVines(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) {
            return;
        }
        BlockPos at = origin.offset(VINES_X, 0, VINES_Z);
        // One infested strip 64 long (x −3 to 60) and 5 wide holds every vine of this scene,
        // including the hanging one.
        for (int x = -3; x <= 60; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlock(at.offset(x, -1, z), ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
            }
        }
        // Yaw -90 faces east.
        float east = -90.0F;
        // Every aim here is 0, the same as the yaw value that faces south.
        float aimEast = 0;
        // Three rooted vines: a plain one, a cocooned one and an upgraded one, the last two set
        // through their saved data.
        for (int i = 0; i < 3; i++) {
            // A missing vine skips its slot only.
            CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
            if (vine == null) {
                continue;
            }
            // These three go at slots 6, 7 and 8, 30 to 40 blocks east, past the five posed ones.
            vine.moveTo(at.getX() + 0.5 + (VINES_UPGRADE_AT + i) * VINES_STEP, at.getY(), at.getZ() + 0.5, east, 0.0F);
            vine.yHeadRotO = east;
            vine.yHeadRot = east;
            vine.yBodyRotO = east;
            vine.yBodyRot = east;
            vine.obriRo$setCoreId(UUID.randomUUID());
            vine.addTag("core_colony_showcase");
            level.addFreshEntity(vine);
            // The first rooted vine keeps its default data.
            if (i > 0) {
                // The vine writes its own data into an empty tag. One key is changed, and the tag
                // is read back, so every other field keeps its value.
                CompoundTag nbt = new CompoundTag();
                vine.addAdditionalSaveData(nbt);
                if (i == 1) {
                    // 72000 ticks is one hour at 20 ticks a second.
                    nbt.putInt("CocoonLeft", 72000);
                } else {
                    nbt.putBoolean("Upgraded", true);
                }
                // Read back after the vine is in the level, so the changed state applies to the
                // live entity.
                vine.readAdditionalSaveData(nbt);
            }
            // All three are then held rooted, doing nothing, aimed at 0.
            vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.NONE,
                    aimEast, 0f, -1f, null);
        }
        // Five vines, each held in a different pose; the middle one grapples a husk.
        for (int i = 0; i < 5; i++) {
            // These five fill slots 0 to 4, 0 to 20 blocks east.
            CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
            if (vine == null) {
                continue;
            }
            // Each vine stands on its slot's block centre.
            double x = at.getX() + 0.5 + i * VINES_STEP;
            double z = at.getZ() + 0.5;
            vine.moveTo(x, at.getY(), z, east, 0.0F);
            vine.yHeadRotO = east;
            vine.yHeadRot = east;
            vine.yBodyRotO = east;
            vine.yBodyRot = east;
            vine.obriRo$setCoreId(UUID.randomUUID());
            vine.addTag("core_colony_showcase");
            Husk husk = null;
            // Only the middle vine gets a husk to grapple.
            if (i == 2) {
                Husk zombie = EntityType.HUSK.create(level);
                if (zombie != null) {
                    // Held in the air east of the vine, clear of it by half the husk's width.
                    double out = 0.4F + zombie.getBbWidth() * 0.5 + 0.10;
                    // out is 0.4 + half the husk's width + 0.1; for a 0.6-wide husk, 0.8. The husk
                    // floats 0.3 up, facing west toward the vine, with no AI or gravity.
                    zombie.moveTo(x + out, at.getY() + 0.30, z, 90.0F, 0.0F);
                    zombie.yHeadRotO = 90.0F;
                    zombie.yHeadRot = 90.0F;
                    zombie.yBodyRotO = 90.0F;
                    zombie.yBodyRot = 90.0F;
                    zombie.setNoAi(true);
                    zombie.setNoGravity(true);
                    zombie.setPersistenceRequired();
                    zombie.addTag("core_colony_showcase");
                    level.addFreshEntity(zombie);
                    husk = zombie;
                }
            }
            // The vine is added after its husk, so the husk is in the level when the grapple pose
            // names it.
            level.addFreshEntity(vine);
            switch (i) {
                // 0 rests, 1 whips, 2 grapples the husk, 3 travels, and 4 rests.
                case 0 -> vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.NONE,
                        aimEast, 0f, -1f, null);
                case 1 -> vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.WHIP,
                        aimEast, 3.2F, 0.50F, null);
                case 2 -> vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.GRAPPLE,
                        aimEast, 1.0F, -1f, husk);
                case 3 -> {
                    vine.holdPoseForShowcase(CoreVineEntity.Mode.TRAVELING, CoreVineEntity.Action.NONE,
                            aimEast, 0f, -1f, null);
                    // Dimensions are recomputed after the switch to travelling, so the hitbox
                    // matches the new mode.
                    vine.refreshDimensions();
                }
                default -> vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.NONE,
                        aimEast, 0f, -1f, null);
            }
            // The last one is shown withered.
            if (i == 4) {
                // The fifth vine is both resting and withered.
                vine.obriRo$wither().holdForShowcase();
            }
        }
        // The hanging vine goes at slot 11, x 55, still on this strip.
        placeVineHang(at.offset(VINES_HANG_AT * VINES_STEP, 0, 0), east, aimEast);
        ObriRoMod.LOGGER.info("Showcase: the Wrapping Vines placed at {}", at.toShortString());
    }

    /**
     * Places vines grappling pigs, each after a different number of struggle hits.
     */
    public static void placeVineStruggle(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) {
            return;
        }
        // Struggle slot 14 is 70 blocks east of the vines' start, with its own ground.
        BlockPos at = origin.offset(VINES_X + VINES_STRUGGLE_AT * VINES_STEP, 0, VINES_Z);
        // With three entries the strip runs from x −3 to 14, covering vines at 0, 5 and 10.
        for (int x = -3; x <= VINES_STEP * (VINES_STRUGGLE_HITS.length - 1) + 4; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlock(at.offset(x, -1, z), ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
            }
        }
        // Yaw -90 faces east.
        float east = -90.0F;
        // One vine and one pig per entry of VINES_STRUGGLE_HITS. A failure of either skips the
        // pair.
        for (int i = 0; i < VINES_STRUGGLE_HITS.length; i++) {
            CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
            Pig pig = EntityType.PIG.create(level);
            if (vine == null || pig == null) {
                continue;
            }
            double x = at.getX() + 0.5 + i * VINES_STEP;
            double z = at.getZ() + 0.5;
            vine.moveTo(x, at.getY(), z, east, 0.0F);
            vine.yHeadRotO = east;
            vine.yHeadRot = east;
            vine.yBodyRotO = east;
            vine.yBodyRot = east;
            vine.obriRo$setCoreId(UUID.randomUUID());
            vine.addTag("core_colony_showcase");

            // The same clearance as the husk, with the pig's width. Passed on as the grapple
            // distance.
            double out = 0.4F + pig.getBbWidth() * 0.5 + 0.10;
            pig.moveTo(x + out, at.getY() + 0.30, z, east, 0.0F);
            pig.yHeadRotO = east;
            pig.yHeadRot = east;
            pig.yBodyRotO = east;
            pig.yBodyRot = east;
            pig.setNoAi(true);
            pig.setNoGravity(true);
            pig.setPersistenceRequired();
            pig.addTag("core_colony_showcase");
            level.addFreshEntity(pig);

            // The pig is added first, so the grapple pose can name it.
            level.addFreshEntity(vine);
            vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.GRAPPLE,
                    0f, (float) out, -1f, pig);
            // Each vine has had 0, 2 or 3 struggle hits.
            vine.struggleForShowcase(VINES_STRUGGLE_HITS[i]);
        }
        ObriRoMod.LOGGER.info("Showcase: the Wrapping Vines' struggle placed at {}", at.toShortString());
    }

    /**
     * A vine at the edge of a dug-out drop, holding a pig over the gap.
     */
    private static void placeVineHang(BlockPos hang, float east, float aimEast) {
        // A 3 by 3 drop, three blocks deep, opens just east of the vine, one below its feet.
        for (int dx = 1; dx <= 3; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The loop runs dy from −1 down to −3.
                for (int dy = -1; dy >= -3; dy--) {
                    level.setBlock(hang.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
        Pig pig = EntityType.PIG.create(level);
        if (vine == null || pig == null) {
            return;
        }
        // The vine stands on the block centre at the drop's west edge.
        double x = hang.getX() + 0.5;
        double z = hang.getZ() + 0.5;
        vine.moveTo(x, hang.getY(), z, east, 0.0F);
        vine.yHeadRotO = east;
        vine.yHeadRot = east;
        vine.yBodyRotO = east;
        vine.yBodyRot = east;
        vine.obriRo$setCoreId(UUID.randomUUID());
        vine.addTag("core_colony_showcase");

        // The pig's starting spot is clear of the vine, as in the other grapples.
        double out = 0.4F + pig.getBbWidth() * 0.5 + 0.10;
        Vec3 spot = new Vec3(x + out, hang.getY() + 0.30, z);
        // VineHold.target takes the starting spot, an east push, the pig's width and 10. The pig
        // is moved to where it returns.
        Vec3 held = VineHold.target(level, spot, new Vec3(1, 0, 0), pig.getBbWidth(), 10L);
        pig.moveTo(held.x, held.y, held.z, east, 0.0F);
        pig.yHeadRotO = east;
        pig.yHeadRot = east;
        pig.yBodyRotO = east;
        pig.yBodyRot = east;
        pig.setNoAi(true);
        pig.setNoGravity(true);
        pig.setPersistenceRequired();
        pig.addTag("core_colony_showcase");
        level.addFreshEntity(pig);

        // The vine is added after its pig, so the grapple names a pig already in the level.
        level.addFreshEntity(vine);
        vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.GRAPPLE,
                aimEast, (float) out, -1f, pig);
    }

    /** X offsets of the mask wearers: two armor stands with a zombie between them. */
    public static final double[] MASKS_WORN_X = { 1.5, 3.5, 5.5 };

    /**
     * The grove Core sits 80 east, 12 up and 250 north, on a grass square 18 blocks in half-width.
     */
    public static final int GROVE_X = 80;
    public static final int GROVE_Z = -250;
    public static final int GROVE_UP = 12;
    public static final int GROVE_PLATFORM = 18;
    /**
     * Three stage Cores, 100 blocks apart along x, 12 up and 360 north of the origin, each on a
     * 22-block half-width grass square.
     */
    public static final int STAGES_X = 0;
    public static final int STAGES_Z = -360;
    public static final int STAGES_UP = 12;
    public static final int STAGES_APART = 100;
    public static final int STAGES_PLATFORM = 22;
    /**
     * The Phase 2 Core runs through this many full server ticks before it is frozen.
     */
    public static final int STAGES_BUD_TICKS = 2000;

    /**
     * Places the Gas Mask scene: the items in frames on a wall, and masks worn in front of it.
     */
    public static void placeGasMasks(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) {
            return;
        }
        BlockPos at = origin.offset(MASKS_X, 0, MASKS_Z);
        // The wall the item frames hang on.
        for (int x = 0; x < 7; x++) {
            // A polished deepslate wall 7 wide and 3 tall. The frames at z 1 hang on its south
            // face.
            for (int y = 0; y < 3; y++) {
                level.setBlock(at.offset(x, y, 0), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
            }
        }

        // Masks and filters along the lower row, with a gap between the two pairs.
        Item[] low = { ModBlocks.GAS_MASK, ModBlocks.EMPTY_GAS_MASK, ModBlocks.GAS_MASK_FILTER,
                ModBlocks.USED_GAS_MASK_FILTER };
        // The frames go at x 1 and 2, skip 3, then 4 and 5, so the masks and the filters form two
        // pairs.
        for (int i = 0; i < low.length; i++) {
            // i ≥ 2 adds one to x, which makes the gap.
            rotFrame(at.offset(1 + i + (i >= 2 ? 1 : 0), 1, 1), low[i]);
        }
        // The spawn eggs in the upper row.
        rotFrame(at.offset(2, 2, 1), ModEntities.WRAPPING_VINE_SPAWN_EGG);
        // The two spawn eggs sit above the gap, at x 2 and 4.
        rotFrame(at.offset(4, 2, 1), ModEntities.GUARDIAN_SPAWN_EGG);

        // The wearers stand at x 1.5, 3.5 and 5.5, five blocks south of the wall.
        for (int i = 0; i < MASKS_WORN_X.length; i++) {
            // Only the middle one is a zombie. The outer two are armor stands, built directly.
            LivingEntity wearer = i == 1 ? EntityType.ZOMBIE.create(level) : new ArmorStand(EntityType.ARMOR_STAND, level);
            if (wearer == null) {
                continue;
            }
            // All three face south, yaw 0.
            wearer.moveTo(at.getX() + MASKS_WORN_X[i], at.getY(), at.getZ() + MASKS_FRONT + 0.5, 0.0F, 0.0F);
            wearer.yHeadRotO = 0.0F;
            wearer.yHeadRot = 0.0F;
            wearer.yBodyRotO = 0.0F;
            wearer.yBodyRot = 0.0F;
            wearer.setItemSlot(EquipmentSlot.HEAD,
                    new ItemStack(i == 2 ? ModBlocks.EMPTY_GAS_MASK : ModBlocks.GAS_MASK));
            wearer.setInvulnerable(true);
            wearer.addTag("core_colony_showcase");
            if (wearer instanceof Mob mob) {
                // Kept still and quiet, and never dropping its mask.
                mob.setNoAi(true);
                // Armor stands are not Mobs, so only the zombie takes this block: no AI, silent,
                // persistent and never dropping its helmet.
                mob.setSilent(true);
                mob.setPersistenceRequired();
                // A drop chance of 0 keeps the mask from dropping if the zombie dies.
                mob.setDropChance(EquipmentSlot.HEAD, 0f);
            }
            level.addFreshEntity(wearer);
        }
        ObriRoMod.LOGGER.info("Showcase: the Gas Masks placed at {}", at.toShortString());
    }

    /**
     * Where the egg of the given stage stands: four blocks apart per stage.
     */
    public static BlockPos eggPos(int stage) {
        // Stage 3, for example, is at x 50 + 8 = 58, z −8.
        return origin.offset(EGG_X + (stage - 1) * EGG_STEP, 0, EGG_Z);
    }

    /**
     * Places the withering scene: a withered row in front and the same bodies alive behind it.
     */
    public static void placeWithering(MinecraftServer server) {
        // Placed once. clearWithering resets the record so it can be placed again.
        if (level == null || witherStage != null) {
            return;
        }
        ArrayList<Integer> withered = new ArrayList<>();
        ArrayList<Integer> living = new ArrayList<>();
        // Row 0 is the withered front, row 1 the living back.
        for (int row = 0; row < 2; row++) {
            // The front row is withered, the back row alive.
            boolean dead = row == 0;
            // The front row is at z 14.5 and the back at 18.5.
            double z = WITHER_Z + row * WITHER_ROW_GAP;
            // Five bodies per row: worker, brute, barge, turret and a growing brute.
            List<LivingEntity> bodies = new ArrayList<>();
            bodies.add(posedAt(ModEntities.WORKER, witherX(row, 0), z, 0, ItemStack.EMPTY));
            bodies.add(posedAt(ModEntities.BRUTE, witherX(row, 1), z, 0, ItemStack.EMPTY));
            bodies.add(posedAt(ModEntities.BARGE, witherX(row, 2), z, 0, new ItemStack(Items.BOW)));
            // The turret stands one block up, on an obsidian perch.
            BlockPos perch = witherPerch(row);
            // Slot 3 of each row becomes an obsidian perch, and the turret stands one block up on
            // it.
            level.setBlock(perch, Blocks.OBSIDIAN.defaultBlockState(), 3);
            // The perch's centre is turned back into an offset from the origin, because posedAt
            // adds the origin again.
            bodies.add(posedAt(ModEntities.TURRET, perch.getX() + 0.5 - origin.getX(),
                    perch.getZ() + 0.5 - origin.getZ(), 1, ItemStack.EMPTY));
            // A Brute still growing.
            bodies.add(growth(ModEntities.BRUTE, witherX(row, 4), z, 0, GROWTH_STAGES[1], true));
            // The cast to Withers assumes every body here, growth included, supports withering.
            for (LivingEntity body : bodies) {
                if (dead) {
                    ((ColonyWithering.Withers) body).obriRo$wither().holdForShowcase();
                }
                (dead ? withered : living).add(body.getId());
                // Every body is remembered, so clearWithering can discard all ten.
                witherBodies.add(body);
            }
        }
        // Copies, so the published record is fixed.
        witherStage = new WitherStage(List.copyOf(withered), List.copyOf(living));
        ObriRoMod.LOGGER.info("Showcase: withering scene placed at {}: {} withered in front, {} alive behind",
                origin.offset(50, 0, 14).toShortString(), withered.size(), living.size());
    }

    /**
     * Removes the withering scene: its bodies and the turrets' perches.
     */
    public static void clearWithering(MinecraftServer server) {
        // Discards every remembered body, whatever its state, then clears the list.
        for (Entity body : witherBodies) {
            body.discard();
        }
        witherBodies.clear();
        // Perches are cleared only while level and origin are known.
        if (level != null && origin != null) {
            for (int row = 0; row < 2; row++) {
                level.setBlock(witherPerch(row), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        witherStage = null;
        ObriRoMod.LOGGER.info("Showcase: withering scene cleared");
    }

    private static BlockPos witherPerch(int row) {
        // Row 0's slot 3 is at x 59.5, so block 59, z 14. Row 1's slot 3 is spread to x 63.0, z
        // 18.
        return BlockPos.containing(origin.getX() + witherX(row, 3), origin.getY(),
                origin.getZ() + WITHER_Z + row * WITHER_ROW_GAP);
    }

    /** Spawns a still, persistent, showcase-tagged mob facing south at the given offset from the origin. */
    private static Mob posedAt(EntityType<? extends Mob> type, double x, double z, int up, ItemStack mainHand) {
        // Mobs face south, have a random Core id and no AI, and are persistent and tagged.
        Mob mob = type.create(level);
        mob.moveTo(origin.getX() + x, origin.getY() + up, origin.getZ() + z, 180.0F, 0.0F);
        face(mob, 180.0F, 0.0F);
        ((CoreLinked) mob).obriRo$setCoreId(UUID.randomUUID());
        mob.setNoAi(true);
        if (!mainHand.isEmpty()) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, mainHand);
        }
        mob.setPersistenceRequired();
        mob.addTag("core_colony_showcase");
        level.addFreshEntity(mob);
        return mob;
    }

    public static void placeDome(MinecraftServer server) {
        // Placed once. While domeCore is set, further calls do nothing.
        if (level != null && domeCore == null) {
            BlockPos core = domePos();
            // Block drops are turned off before the scene replaces blocks, so nothing spills out
            // as items.
            level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
            // A house at +4, +4 and a hill at −6, −6 from the Core, then three oaks grown from
            // fixed seeds.
            house(core.offset(HOUSE_X, 0, HOUSE_Z));
            hill(core.offset(-6, 0, -6));
            tree(TreeFeatures.OAK, core.offset(-6, 0, 5), 11L);
            tree(TreeFeatures.OAK, core.offset(0, 0, 4), 12L);
            tree(TreeFeatures.OAK, core.offset(-13, 0, 2), 13L);
            set(core.offset(2, 0, -1), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));
            set(core.offset(2, 0, 1), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));
            set(core.offset(-2, 0, -1),
                    Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.SOUTH));
            set(core.offset(-1, 0, 2), ModBlocks.CORE_CRAFTER.defaultBlockState());
            // A stage 3 Core at the dome's centre. The rest applies only if its block entity is a
            // CoreBlockEntity.
            level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 3), 3);
            if (level.getBlockEntity(core) instanceof CoreBlockEntity entity) {
                entity.standStillForShowcase();
                // The Core's own save data is taken, edited and loaded back. Fields not touched
                // keep the values the Core already had.
                CompoundTag data = entity.saveWithoutMetadata();
                // The phase and these done flags are set by name in the saved tag, so they must
                // match the keys the Core reads on load.
                data.putString("phase", "AWAKENING");
                for (String flag : new String[]{"initialized", "phaseTwoPopulation", "phaseThreePopulation",
                        "phaseFourPopulation"}) {
                    data.putBoolean(flag, true);
                }
                // domeCore is set only here, so a failed block entity leaves the scene placeable
                // again.
                entity.load(data);
                domeCore = entity;
                ObriRoMod.LOGGER.info("Showcase: the dome's site placed round the Stage 3 Core at {}, held still",
                        core.toShortString());
            }
        }
    }

    /**
     * Does nothing, apart from the log, before placeDome.
     */
    public static void wakeDome(MinecraftServer server) {
        if (domeCore != null) {
            domeCore.wakeForShowcase();
        }
        ObriRoMod.LOGGER.info("Showcase: the dome's Core woken; its dome starts growing");
    }

    /**
     * Sets only the target. tickDome does the stepping, spread over later ticks.
     */
    public static void advanceDome(MinecraftServer server, long clock) {
        domeTarget = clock;
    }

    /**
     * Throws before setUp, since origin is then null.
     */
    public static BlockPos domePos() {
        return origin.offset(DOME_X, 0, DOME_Z);
    }

    /** Runs up to 20 extra dome ticks per call until the dome reaches the requested clock. */
    private static void tickDome() {
        // Stops stepping once the Core's block entity is removed.
        if (domeCore.isRemoved()) {
            return;
        }
        ColonyDome dome = domeCore.dome();
        // Up to 20 extra ticks per server tick, stopping early when the dome has no stage or has
        // reached the target. A jump of 2000 clock ticks takes about 100 server ticks, five
        // seconds.
        for (int extra = 0; extra < DOME_BOOST && dome.stage() != ColonyDome.Stage.NONE && dome.clock() < domeTarget; extra++) {
            dome.tick(domeCore, level);
        }
        // -1 whenever the dome has no stage, so readers can tell a dome not yet started.
        domeClock = dome.stage() == ColonyDome.Stage.NONE ? -1L : dome.clock();
    }

    public static void placeGrove(MinecraftServer server) {
        // Placed once. While groveCore is set, further calls do nothing.
        if (level != null && groveCore == null) {
            BlockPos core = grovePos();
            level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
            // A 37 by 37 square: grass on top, two layers of dirt below.
            for (int dx = -GROVE_PLATFORM; dx <= GROVE_PLATFORM; dx++) {
                for (int dz = -GROVE_PLATFORM; dz <= GROVE_PLATFORM; dz++) {
                    set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                    set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                    set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
                    // a stone pillar under the middle carries the raised platform
                    if (Math.abs(dx) <= 9 && Math.abs(dz) <= 9) {
                        // A 19 by 19 stone pillar from the origin's height up to the dirt carries
                        // the raised platform.
                        for (int y = origin.getY(); y < core.getY() - 3; y++) {
                            set(new BlockPos(core.getX() + dx, y, core.getZ() + dz), Blocks.STONE.defaultBlockState());
                        }
                    }
                }
            }
            // The dome's floor cells become infested ground before the finished shell is set.
            for (BlockPos cell : ColonyDome.floorCells(core)) {
                set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
            }
            // Every shell block is set, and shellProgress below is set to the same count.
            for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(core)) {
                set(placement.pos(), placement.state(core));
            }
            // A stage 3 Core. The rest happens only if its block entity is a CoreBlockEntity.
            level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 3), 3);
            if (level.getBlockEntity(core) instanceof CoreBlockEntity entity) {
                CompoundTag data = entity.saveWithoutMetadata();
                data.putString("phase", "AWAKENING");
                for (String flag : new String[]{"initialized", "phaseTwoPopulation", "phaseThreePopulation",
                        "roofTurretIssued", "roofTurretInstalled"}) {
                    data.putBoolean(flag, true);
                }
                // shellProgress equals the whole shell's size, so the Core counts its shell as
                // finished.
                data.putInt("shellProgress", ColonyStructurePlanner.shell(core).size());
                // claim the 3x3 chunks round the Core
                ChunkPos center = new ChunkPos(core);
                // Nine chunk keys, x outer and z inner, from (−1, −1) to (1, 1) around the Core's
                // chunk.
                long[] chunks = new long[9];
                int at = 0;
                // ChunkPos.asLong packs the two chunk coordinates into one long, the form saved
                // under claims.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        chunks[at++] = ChunkPos.asLong(center.x + dx, center.z + dz);
                    }
                }
                CompoundTag claims = new CompoundTag();
                claims.putLongArray("chunks", chunks);
                data.put("claims", claims);
                // The worms tag is replaced by one holding only the held flag.
                CompoundTag held = new CompoundTag();
                held.putBoolean("heldForTests", true);
                data.put("worms", held);
                entity.load(data);
                // Biomass is set to 0 after loading, so the loaded tag cannot restore it.
                entity.setBiomass(0L);
                groveCore = entity;
                // The crafter is placed at the Core's own crafter spot and linked to the Core.
                BlockPos root = entity.coreCrafterSpot();
                level.setBlock(root, ModBlocks.CORE_CRAFTER.defaultBlockState(), 3);
                if (level.getBlockEntity(root) instanceof CoreCrafterBlockEntity crafter) {
                    crafter.linkTo(core);
                }
                // plan is called before spots is read, so the list holds this Core's spots.
                entity.grove().plan(entity);
                List<BlockPos> spots = entity.grove().spots();
                BlockState coreOak = ModBlocks.CORE_SAPLINGS.get(0).defaultBlockState();
                // every third spot holds a grown oak, the rest core saplings
                for (int index = 0; index < spots.size(); index++) {
                    // Indices 0, 3, 6 and so on get an oak grown from seed 70 + index. The others
                    // get a core sapling.
                    BlockPos spot = spots.get(index);
                    // Every third spot is a grown oak, so the grove shows trees and saplings side
                    // by side.
                    if (index % 3 == 0) {
                        tree(TreeFeatures.OAK, spot, 70L + index);
                    } else {
                        set(spot, coreOak);
                    }
                }
                // The gardeners need at least two spots. The first gets a harvester and the second
                // a grower.
                if (spots.size() >= 2) {
                    groveGardener(spots.get(0), core, WorkerRole.HARVESTER, -45.0F, -1.6);
                    groveGardener(spots.get(1), core, WorkerRole.GROWER, 20.0F, 1.6);
                }
                set(groveRootDisplay(), ModBlocks.CORE_CRAFTER.defaultBlockState());
                ObriRoMod.LOGGER.info("Showcase: the grove placed round the Phase 3 Core at {}: {} spots, the Grafting Root at {}",
                        core.toShortString(), spots.size(), root.toShortString());
            }
        }
    }

    /** Poses a still worker beside a grove spot, shifted {@code in} blocks toward the Core and facing the spot. */
    private static void groveGardener(BlockPos spot, BlockPos core, WorkerRole role, float pitch, double in) {
        // A missing worker means no gardener, without any log.
        CoreWorkerEntity worker = ModEntities.WORKER.create(level);
        if (worker == null) {
            return;
        }
        // The vector from the spot to the Core, normalised below.
        double dx = core.getX() - spot.getX();
        double dz = core.getZ() - spot.getZ();
        // At least 1, so a spot on the Core's column does not divide by zero.
        double length = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        // A negative in moves the worker away from the Core, a positive one toward it. −1.6 and
        // 1.6 put the two gardeners on opposite sides of their spots.
        double x = spot.getX() + 0.5 + dx / length * in;
        double z = spot.getZ() + 0.5 + dz / length * in;
        // atan2(dz, dx) − 90 is the yaw facing that vector. A spot due east gives atan2(0, 1) = 0,
        // which is −90, east.
        float yaw = (float) (Math.toDegrees(Math.atan2(spot.getZ() + 0.5 - z, spot.getX() + 0.5 - x)) - 90.0);
        worker.moveTo(x, spot.getY(), z, yaw, pitch);
        face(worker, yaw, pitch);
        // The worker gets its role and the Core's position before it is added.
        worker.setRole(role);
        worker.obriRo$setCorePos(core);
        worker.setNoAi(true);
        worker.setPersistenceRequired();
        worker.addTag("core_colony_showcase");
        level.addFreshEntity(worker);
    }
    /**
     * The glow Core sits 200 east, 12 up and 250 north, with a 36-block half-width platform.
     */
    public static final int GLOW_X = 200;
    public static final int GLOW_Z = -250;
    public static final int GLOW_UP = 12;
    /**
     * Also bounds where the tendril columns may turn grass into infested ground.
     */
    public static final int GLOW_PLATFORM = 36;

    public static void placeStages(MinecraftServer server) {
        // Placed once. While stageCores holds any Core, further calls do nothing.
        if (level != null && stageCores.isEmpty()) {
            level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
            // The three platforms are built before any Core, each a 45 by 45 square on its own
            // stone pillar.
            for (int index = 0; index < 3; index++) {
                BlockPos core = stagePos(index);
                for (int dx = -STAGES_PLATFORM; dx <= STAGES_PLATFORM; dx++) {
                    for (int dz = -STAGES_PLATFORM; dz <= STAGES_PLATFORM; dz++) {
                        set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                        set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                        set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
                        // Each Core gets a 19 by 19 pillar under its middle.
                        if (Math.abs(dx) <= 9 && Math.abs(dz) <= 9) {
                            for (int y = origin.getY(); y < core.getY() - 3; y++) {
                                set(new BlockPos(core.getX() + dx, y, core.getZ() + dz),
                                        Blocks.STONE.defaultBlockState());
                            }
                        }
                    }
                }
            }
            // Phase 1: a rooting Core whose roots have grown for 3600 ticks
            BlockPos first = stagePos(0);
            // A stage 1 Core, set up as a colony, then rooted directly.
            level.setBlock(first, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 1), 3);
            if (level.getBlockEntity(first) instanceof CoreBlockEntity rooting) {
                rooting.initializeColony();
                // Only the roots are ticked, 3600 times, skipping the rest of the Core's tick.
                for (int step = 0; step < 3600; step++) {
                    rooting.coreRoots().tick(rooting, level);
                }
                // Biomass is reset and the Core held still, so it stops growing after its staged
                // ticks.
                rooting.setBiomass(0L);
                rooting.standStillForShowcase();
                stageCores.add(rooting);
            }
            // Phase 2: an incubating Core run for 2000 server ticks
            BlockPos second = stagePos(1);
            // A stage 2 Core loaded as incubating.
            level.setBlock(second, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 2), 3);
            if (level.getBlockEntity(second) instanceof CoreBlockEntity budding) {
                // The same save, edit and load pattern, with two flags and two early gardeners.
                CompoundTag data = budding.saveWithoutMetadata();
                data.putString("phase", "INCUBATION");
                for (String flag : new String[]{"initialized", "phaseTwoPopulation"}) {
                    data.putBoolean(flag, true);
                }
                // Sets the earlyGardeners key to 2 in the saved tag.
                data.putInt("earlyGardeners", 2);
                budding.load(data);
                // Runs the Core's own full server tick 2000 times with its current block state, so
                // everything a Core does in that time happens at once.
                for (int step = 0; step < STAGES_BUD_TICKS; step++) {
                    CoreBlockEntity.serverTick(level, second, level.getBlockState(second), budding);
                }
                // Reset and frozen afterwards, like the first.
                budding.setBiomass(0L);
                budding.standStillForShowcase();
                stageCores.add(budding);
            }
            // Phase 3: an awakened Core with its finished shell
            BlockPos third = stagePos(2);
            // The Phase 3 Core gets its floor and its finished shell.
            for (BlockPos cell : ColonyDome.floorCells(third)) {
                set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
            }
            for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(third)) {
                set(placement.pos(), placement.state(third));
            }
            // A stage 3 Core loaded as awakening, with its claims and its full shell.
            level.setBlock(third, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 3), 3);
            if (level.getBlockEntity(third) instanceof CoreBlockEntity awakening) {
                CompoundTag data = awakening.saveWithoutMetadata();
                data.putString("phase", "AWAKENING");
                for (String flag : new String[]{"initialized", "phaseTwoPopulation", "phaseThreePopulation",
                        "roofTurretIssued", "roofTurretInstalled"}) {
                    data.putBoolean(flag, true);
                }
                data.putInt("shellProgress", ColonyStructurePlanner.shell(third).size());
                ChunkPos center = new ChunkPos(third);
                long[] chunks = new long[9];
                int at = 0;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        chunks[at++] = ChunkPos.asLong(center.x + dx, center.z + dz);
                    }
                }
                CompoundTag claims = new CompoundTag();
                claims.putLongArray("chunks", chunks);
                data.put("claims", claims);
                // Unlike the first two, this Core is not held still after loading.
                awakening.load(data);
                awakening.setBiomass(0L);
                stageCores.add(awakening);
            }
            // After all three are placed, every mob the lens lists for each Core loses its AI, so
            // the units stay where they stand.
            for (CoreBlockEntity core : stageCores) {
                // Only mobs are frozen. Other units are left as they are.
                for (var unit : ColonyLens.units(level, core)) {
                    if (unit instanceof Mob mob) {
                        mob.setNoAi(true);
                    }
                }
            }
            // The ring-vein count and the dome status are read only if their Cores were added.
            ObriRoMod.LOGGER.info("Showcase: the stages placed: Phase 1 at {} ({} ring veins), Phase 2 at {} (dome {}), Phase 3 at {}",
                    first.toShortString(),
                    stageCores.isEmpty() ? 0 : stageCores.get(0).tendrils().grownCount(),
                    second.toShortString(), stageCores.size() > 1 ? stageCores.get(1).domeStatus() : "?",
                    third.toShortString());
        }
    }

    /**
     * Throws before setUp, since origin is then null.
     */
    public static BlockPos stagePos(int index) {
        return origin.offset(index * STAGES_APART, STAGES_UP, STAGES_Z);
    }

    /** Positions of the Phase 3 stage's live worms; empty until all three stages are placed. */
    public static List<Vec3> stageWorms() {
        // Needs all three Cores. Until then it returns an empty immutable list.
        if (stageCores.size() >= 3 && level != null) {
            List<Vec3> worms = new ArrayList<>();
            // Slots with no live worm are skipped, so the list may be shorter than the slot count.
            for (int slot = 0; slot < ColonyWorms.worms(); slot++) {
                CoreWormEntity worm = stageCores.get(2).worms().worm(level, slot);
                if (worm != null) {
                    worms.add(worm.position());
                }
            }
            return worms;
        }
        return List.of();
    }

    /**
     * 0, 1, 2 or 3, depending on how many of the stage Cores were loaded.
     */
    public static int stagesPlaced() {
        return stageCores.size();
    }

    // The centre of the storage room that placeRooms builds. Null until it stands.
    private static volatile BlockPos storageRoomAt;

    public static void placeGlowPods(MinecraftServer server) {
        // Placed once. While glowCore is set, further calls do nothing.
        if (level != null && glowCore == null) {
            BlockPos core = glowPos();
            level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
            for (int dx = -GLOW_PLATFORM; dx <= GLOW_PLATFORM; dx++) {
                for (int dz = -GLOW_PLATFORM; dz <= GLOW_PLATFORM; dz++) {
                    set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                    set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                    set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
                    if (Math.abs(dx) <= 9 && Math.abs(dz) <= 9) {
                        for (int y = origin.getY(); y < core.getY() - 3; y++) {
                            set(new BlockPos(core.getX() + dx, y, core.getZ() + dz), Blocks.STONE.defaultBlockState());
                        }
                    }
                }
            }
            for (BlockPos cell : ColonyDome.floorCells(core)) {
                set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
            }
            for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(core)) {
                set(placement.pos(), placement.state(core));
            }
            level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), 3);
            if (level.getBlockEntity(core) instanceof CoreBlockEntity entity) {
                CompoundTag data = entity.saveWithoutMetadata();
                data.putString("phase", "REVELATION");
                for (String flag : new String[]{"initialized", "phaseTwoPopulation", "phaseThreePopulation",
                        "phaseFourPopulation", "phaseFourInterior", "roofTurretIssued", "roofTurretInstalled"}) {
                    data.putBoolean(flag, true);
                }
                data.putInt("shellProgress", ColonyStructurePlanner.shell(core).size());
                // tendrils fully started but never stepping again
                CompoundTag tendrils = new CompoundTag();
                // The tendrils start with clock 100000 and a next step at Long.MAX_VALUE, so they
                // are already grown and never step again.
                tendrils.putBoolean("started", true);
                tendrils.putLong("clock", 100000L);
                // A next step at the largest long is never reached.
                tendrils.putLong("nextStep", Long.MAX_VALUE);
                tendrils.putInt("reach", ColonyTendrils.armReachBase());
                data.put("tendrils", tendrils);
                CompoundTag held = new CompoundTag();
                held.putBoolean("heldForTests", true);
                data.put("worms", held);
                entity.load(data);
                entity.setBiomass(0L);
                // The roots' fuller hold is turned on, and the Core is held still like the other
                // frozen scenes.
                entity.coreRoots().holdFullerForTests(true);
                entity.standStillForShowcase();
                glowCore = entity;
                // The tendril columns for this Core's id and base reach are walked. Each column's
                // ground cell one below the Core is turned.
                for (ColonyTendrils.Column column : ColonyTendrils.columns(core, entity.coreId(),
                        ColonyTendrils.armReachBase())) {
                    BlockPos ground = new BlockPos(column.x(), core.getY() - 1, column.z());
                    // Only grass inside the platform square is turned, so no cell off the platform
                    // is changed.
                    if (Math.abs(column.x() - core.getX()) <= GLOW_PLATFORM
                            && Math.abs(column.z() - core.getZ()) <= GLOW_PLATFORM
                            && level.getBlockState(ground).is(Blocks.GRASS_BLOCK)) {
                        set(ground, ModBlocks.INFESTED_GROUND.defaultBlockState());
                    }
                }
                // The cast lets pointing() choose each pod's facing.
                LightPodBlock pod = (LightPodBlock) ModBlocks.LIGHT_POD;
                for (Map.Entry<BlockPos, Direction> spot : ColonyGlowPods.domeSpots(core).entrySet()) {
                    set(spot.getKey(), pod.pointing(spot.getValue()));
                }
                // The arm spots come from the Core and the level after the ground has been turned.
                List<BlockPos> arms = ColonyGlowPods.armSpots(entity, level);
                for (BlockPos cell : arms) {
                    set(cell, pod.pointing(Direction.UP));
                }
                // An immutable copy is published for glowArmPods.
                glowArms = List.copyOf(arms);
                ObriRoMod.LOGGER.info("Showcase: the glow pods placed round the Phase 4 Core at {}: 13 in the dome, {} on the arms",
                        core.toShortString(), arms.size());
            }
        }
    }

    /**
     * Throws before setUp, since origin is then null.
     */
    public static BlockPos glowPos() {
        return origin.offset(GLOW_X, GLOW_UP, GLOW_Z);
    }

    /**
     * Empty until the glow scene is placed.
     */
    public static List<BlockPos> glowArmPods() {
        return glowCore == null ? List.of() : glowArms;
    }

    public static BlockPos grovePos() {
        return origin.offset(GROVE_X, GROVE_UP, GROVE_Z);
    }

    /**
     * 16 east and 3 south of the grove Core, the second crafter, kept to show apart from the
     * grove.
     */
    public static BlockPos groveRootDisplay() {
        return grovePos().offset(16, 0, 3);
    }

    /**
     * Empty until placeGrove. Otherwise the Core's current planned spots.
     */
    public static List<BlockPos> groveSpots() {
        return groveCore == null ? List.of() : groveCore.grove().spots();
    }

    public static void placeTendrils(MinecraftServer server) {
        // Placed once. While tendrilCore is set, further calls do nothing.
        if (level == null || tendrilCore != null) return;
        BlockPos core = tendrilsPos();
        level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);

        // A square of grass on dirt round the Core, with a column of stone under its middle
        // reaching down to the stage's height.
        int span = TENDRILS_PLATFORM;
        // The stone column is 23 by 23, narrower than the 81 by 81 platform.
        int outcrop = TENDRILS_ROOT_STONE;
        for (int dx = -span; dx <= span; dx++) {
            for (int dz = -span; dz <= span; dz++) {
                set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
                // Stone fills from the origin's height up to the dirt.
                if (Math.abs(dx) <= outcrop && Math.abs(dz) <= outcrop) {
                    for (int y = origin.getY(); y < core.getY() - 3; y++) {
                        set(new BlockPos(core.getX() + dx, y, core.getZ() + dz), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
        // A diagonal strip of water to the south-west of the Core.
        for (int dx = -20; dx <= 0; dx++) {
            // The dx, dz pair is rotated by 45 degrees. along is the distance along the south-west
            // diagonal, and across the distance from that diagonal.
            for (int dz = 0; dz <= 20; dz++) {
                // For example, (−11, 11) gives along = 22 / 1.414, about 15.6, and across = 0, so
                // it is inside the band.
                double along = (-dx + dz) / Math.sqrt(2);
                double across = (dx + dz) / Math.sqrt(2);
                // The water fills cells 15.5 to 18.5 along the diagonal and 3.5 either side, a
                // strip about 3 thick and 7 long, one block down.
                if (along >= 15.5 && along <= 18.5 && Math.abs(across) <= 3.5) {
                    set(core.offset(dx, -1, dz), Blocks.WATER.defaultBlockState());
                }
            }
        }
        // An oak at (−11, −11) from the Core, grown from seed 15.
        tree(TreeFeatures.OAK, core.offset(-11, 0, -11), 15L);

        // The dome's infested floor and its finished shell.
        for (BlockPos cell : ColonyDome.floorCells(core)) set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
        // The floor first, then the shell, as in the other dome scenes.
        for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(core)) {
            set(placement.pos(), placement.state(core));
        }

        // A Stage 4 Core whose save starts at the revelation, every earlier step marked done.
        level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), 3);
        // The rest applies only if the Core's block entity is a CoreBlockEntity.
        if (level.getBlockEntity(core) instanceof CoreBlockEntity entity) {
            CompoundTag data = entity.saveWithoutMetadata();
            data.putString("phase", "REVELATION");
            for (String done : new String[]{"initialized", "phaseTwoPopulation", "phaseThreePopulation",
                    "phaseFourPopulation", "phaseFourInterior", "roofTurretIssued", "roofTurretInstalled"}) {
                data.putBoolean(done, true);
            }
            data.putInt("shellProgress", ColonyStructurePlanner.shell(core).size());
            // The Core claims the 3x3 chunks round it.
            ChunkPos center = new ChunkPos(core);
            long[] chunks = new long[9];
            int at = 0;
            // Nine chunk keys around the Core's chunk, x outer and z inner.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                chunks[at++] = ChunkPos.asLong(center.x + dx, center.z + dz);
            }
            CompoundTag claims = new CompoundTag();
            claims.putLongArray("chunks", chunks);
            data.put("claims", claims);
            // Unlike the glow scene, this Core is not held still. Its tendrils keep any state they
            // load with.
            entity.load(data);
            // A non-null value here switches on tickTendrils every server tick.
            tendrilCore = entity;
            ObriRoMod.LOGGER.info("Showcase: the tendrils' site placed round the Stage 4 Core at {}", core.toShortString());
        }
    }

    // Sets the clock the tendrils are to reach; tickTendrils does the stepping.
    public static void advanceTendrils(MinecraftServer server, long clock) {
        // Does no stepping itself. Stepping happens in tickTendrils.
        tendrilTarget = clock;
    }

    // Where the tendrils' Core stands, measured from the stage's origin.
    public static BlockPos tendrilsPos() {
        // Throws before setUp, since origin is then null.
        return origin.offset(TENDRILS_X, TENDRILS_UP, TENDRILS_Z);
    }

    private static void tickTendrils() {
        // Stops stepping once the Core's block entity is removed.
        if (tendrilCore.isRemoved()) return;
        ColonyTendrils tendrils = tendrilCore.tendrils();
        // Up to 20 extra tendril ticks per server tick, stopping early when the tendrils have not
        // started or have reached the target.
        for (int extra = 0; extra < TENDRILS_BOOST && tendrils.started() && tendrils.clock() < tendrilTarget; extra++) {
            tendrils.tick(tendrilCore, level);
        }
        // -1 while they have not started, otherwise the latest clock.
        tendrilClock = tendrils.started() ? tendrils.clock() : -1;
    }

    // Clears the stone column under the Core, leaving only infested ground, so the root can be
    // seen from the side.
    public static void cutAwayRoot(MinecraftServer server) {
        // Does nothing before placeTendrils.
        if (tendrilCore == null) return;
        // Works from the Core's seat, not from tendrilsPos.
        BlockPos core = tendrilCore.seat();
        int outcrop = TENDRILS_ROOT_STONE;
        for (int dx = -outcrop; dx <= outcrop; dx++) {
            for (int dz = -outcrop; dz <= outcrop; dz++) {
                // Only the stone column range, from the origin's height up to three below the
                // Core. The platform's grass and dirt stay.
                for (int y = origin.getY(); y < core.getY() - 3; y++) {
                    BlockPos cell = new BlockPos(core.getX() + dx, y, core.getZ() + dz);
                    // Infested ground is kept, so the roots grown into the stone stand alone.
                    if (!level.getBlockState(cell).is(ModBlocks.INFESTED_GROUND)) {
                        set(cell, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
        ObriRoMod.LOGGER.info("Showcase: the stone round the root taken away for its picture");
    }

    // Where the storage room stands, so a shot can aim its camera at it: null until built.
    public static BlockPos storageRoomAt() {
        // Null until placeRooms has placed a room.
        return storageRoomAt;
    }

    // Plans a storage room beside the tendrils' Core, places its blocks at once and saves it on
    // the Core as a complete room.
    public static void placeRooms(MinecraftServer server) {
        // Needs the tendrils' Core, and places rooms only while none has been placed.
        if (tendrilCore == null || storageRoomAt != null) return;
        BlockPos core = tendrilCore.seat();
        // Each pass plans a storage room with the quartz-accented palette. The type only names the
        // room in the warning.
        for (ColonyRoomType type : ColonyRoomType.values()) {
            // An empty result means no site was found, and the loop stops.
            ColonyRoomProject room = ColonyStructurePlanner.planStorageRoom(level, core, RoomMaterialPalette.QUARTZ_ACCENTED, List.of()).orElse(null);
            if (room == null) {
                ObriRoMod.LOGGER.warn("Showcase: no site for the {}", type.label());
                break;
            }
            // The blueprint's placements, by index.
            List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(room).placements();
            // Which placements this build set, saved as the colony's own work.
            BitSet placed = new BitSet();
            // Placements are checked in blueprint order. Their indices fill the placed bitset.
            for (int i = 0; i < placements.size(); i++) {
                RoomPlacement placement = placements.get(i);
                BlockState existing = level.getBlockState(placement.pos());
                // A cell already satisfied is left, and its bit stays clear. The saved set
                // therefore lists only the cells this build changed.
                if (placement.isSatisfiedBy(existing)) continue;
                // Terrain support only goes into air or replaceable cells.
                if (placement.policy() == RoomPlacement.Policy.TERRAIN_SUPPORT
                        && !(existing.isAir() || existing.canBeReplaced())) continue;
                // The block is placed through the planner, not set directly.
                ColonyStructurePlanner.placeRoomBlock(level, placement);
                placed.set(i);
            }
            // The room's save is marked complete, with progress equal to the full placement count.
            CompoundTag saved = room.save();
            saved.putString("state", "COMPLETE");
            saved.putInt("progress", placements.size());
            // The bitset is saved as a long array under placedByColony.
            saved.putLongArray("placedByColony", placed.toLongArray());
            // The room goes into the Core's data as storageRoom by the same save, edit and load
            // pattern.
            CompoundTag data = tendrilCore.saveWithoutMetadata();
            data.put("storageRoom", saved);
            tendrilCore.load(data);
            // The room's centre is published for the camera.
            storageRoomAt = room.center();
        }
        if (storageRoomAt != null) ObriRoMod.LOGGER.info("Showcase: the storage room placed round the tendrils' Core at {}", storageRoomAt.toShortString());
    }

    /**
     * Applies to every online player.
     */
    public static void nightVision(MinecraftServer server, boolean on) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (on) {
                // Two minutes, with no particles.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 2400, 0, false, false));
            } else player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    // A small oak house: log corners, plank walls with glass windows, a door in the east wall,
    // a torch outside it and a gable roof.
    private static void house(BlockPos corner) {
        // A 5 by 5 house with its corner at the given point.
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        BlockState glass = Blocks.GLASS.defaultBlockState();
        BlockState stone = Blocks.COBBLESTONE.defaultBlockState();
        // The floor is planks inside and cobblestone under the walls, one block down.
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) {
            boolean edgeX = x == 0 || x == 4;
            boolean edgeZ = z == 0 || z == 4;
            // Plank floor inside, cobblestone under the walls.
            set(corner.offset(x, -1, z), (!edgeX && !edgeZ) ? planks : stone);
            // Three wall layers: logs at the four corners and planks elsewhere on the edges. The
            // inside is cleared to air.
            for (int y = 0; y <= 2; y++) {
                BlockState state = Blocks.AIR.defaultBlockState();
                // Glass goes at height 1 in the middle of each wall, where x or z is 2.
                if (edgeX && edgeZ) state = log;
                else if (edgeX || edgeZ) state = (y == 1 && (x == 2 || z == 2)) ? glass : planks;
                set(corner.offset(x, y, z), state);
            }
        }
        // The door fills the east wall's middle, both halves facing west, with a wall torch on the
        // outside face above and beside it.
        BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.WEST);
        set(corner.offset(4, 0, 2), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(corner.offset(4, 1, 2), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        set(corner.offset(5, 1, 1), Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.EAST));
        // The gable roof: stairs up both slopes, slabs along the ridge and the gable ends
        // filled with planks.
        BlockState north = stair(Direction.SOUTH);
        // The north slope uses south-facing stairs and the south slope north-facing ones. Each
        // steps up one block per row to the slab ridge at z 2, five high.
        BlockState south = stair(Direction.NORTH);
        // The roof overhangs one block past each end, from x −1 to 5.
        for (int x = -1; x <= 5; x++) {
            set(corner.offset(x, 2, -1), north);
            set(corner.offset(x, 3, 0), north);
            set(corner.offset(x, 4, 1), north);
            set(corner.offset(x, 5, 2), Blocks.OAK_SLAB.defaultBlockState());
            set(corner.offset(x, 4, 3), south);
            set(corner.offset(x, 3, 4), south);
            set(corner.offset(x, 2, 5), south);
        }
        // The two gable ends at x 0 and 4 are filled with planks below the stairs.
        for (int x : new int[]{0, 4}) {
            for (int z = 1; z <= 3; z++) set(corner.offset(x, 3, z), planks);
            set(corner.offset(x, 4, 2), planks);
        }
    }

    /**
     * An oak stair facing the given direction.
     */
    private static BlockState stair(Direction facing) {
        return Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    // A small round mound of dirt topped with grass.
    private static void hill(BlockPos middle) {
        // A 9 by 9 mound with its height falling off with distance from the middle.
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        // Every cell of the 9 by 9 square is checked. Cells with height 0 get no block.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            // round(3.2 − 0.85 r): the centre is 3 high, distance 1 gives 2, distance 2 gives 2
            // (round of 1.5), distance 3 gives 1, and distance 4 gives 0.
            int height = (int) Math.round(3.2 - 0.85 * Math.sqrt(dx * dx + dz * dz));
            // Only the top block of each column is grass.
            for (int y = 0; y < height; y++) set(middle.offset(dx, y, dz), y == height - 1 ? grass : dirt);
            // Short grass grows on cells 1 or 2 high where 3dx + dz is a multiple of 4. Java's
            // remainder is negative for negative sums, so only an exact 0 passes.
            if (height > 0 && height < 3 && (dx * 3 + dz) % 4 == 0) {
                set(middle.offset(dx, height, dz), Blocks.SHORT_GRASS.defaultBlockState());
            }
        }
        // A birch on the crest.
        tree(TreeFeatures.BIRCH, middle.above(3), 14L);
    }

    // Grows one of the game's own configured tree features at the spot, warning if it fails.
    private static void tree(ResourceKey<ConfiguredFeature<?, ?>> kind, BlockPos at, long seed) {
        // The configured feature is looked up in the level's registry.
        Optional<Holder.Reference<ConfiguredFeature<?, ?>>> feature = level.registryAccess()
                .registryOrThrow(Registries.CONFIGURED_FEATURE).getHolder(kind);
        // A feature that is missing, or whose place returns false, counts as not grown. The seed
        // makes the tree the same shape on every run.
        boolean grown = feature.isPresent() && feature.get().value().place(level, level.getChunkSource().getGenerator(),
                RandomSource.create(seed), at);
        if (!grown) ObriRoMod.LOGGER.warn("Showcase: the tree at {} did not grow", at.toShortString());
    }

    private static void set(BlockPos pos, BlockState state) {
        // Flag 2 sends the block to clients but skips neighbour updates, so large fills do not
        // start block updates around them.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    // A still, helmeted zombie for the turret to aim at, facing the stage's Core. The barge and
    // the brute are posed as if attacking it.
    public static void spawnTarget(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        // A target still alive is kept. Only a dead or missing one is replaced.
        if (target != null && target.isAlive()) return;
        Zombie zombie = EntityType.ZOMBIE.create(level);
        if (zombie == null) return;
        double x = origin.getX() + TARGET_X;
        double z = origin.getZ() + TARGET_Z;
        // The zombie faces the Core's centre, 8.5 east and 0.5 south of the origin.
        float chase = yawTo(x, z, origin.getX() + 8.5, origin.getZ() + 0.5);
        zombie.moveTo(x, origin.getY(), z, chase, 0.0f);
        face(zombie, chase, 0.0f);
        zombie.setNoAi(true);
        ItemStack helmet = new ItemStack(Items.IRON_HELMET);
        helmet.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        zombie.setItemSlot(EquipmentSlot.HEAD, helmet);
        zombie.setPersistenceRequired();
        zombie.addTag("core_colony_showcase");
        level.addFreshEntity(zombie);
        target = zombie;
        // The barge turns to the zombie's eyes and draws its weapon; the brute turns aggressive.
        if (barge != null && barge.isAlive()) {
            // The barge aims at the zombie's eyes, not its feet.
            Vec3 eye = target.getEyePosition();
            double dx = eye.x - barge.getX(), dy = eye.y - barge.getEyeY(), dz = eye.z - barge.getZ();
            // −atan2(rise, horizontal distance) in degrees, with negative pitch looking up. A
            // target 1 block below at 7 blocks gives about +8 degrees, tilted down.
            float barrel = (float) (-Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.295776F);
            face(barge, yawTo(barge.getX(), barge.getZ(), eye.x, eye.z), barrel);
            // Aggressive, and using its main hand, so the bow is drawn.
            barge.setAggressive(true);
            barge.startUsingItem(InteractionHand.MAIN_HAND);
        }
        if (brute != null && brute.isAlive()) brute.setAggressive(true);
        ObriRoMod.LOGGER.info("Showcase: zombie target placed at {}, 8 blocks from the turret", target.blockPosition());
    }

    public static void removeTarget(MinecraftServer server) {
        // kill, not discard, so the zombie dies in the level, but only if still alive.
        if (target != null && target.isAlive()) target.kill();
        target = null;
        if (barge != null && barge.isAlive()) {
            barge.stopUsingItem();
            barge.setAggressive(false);
            // Yaw 180 turns the barge back to the camera.
            face(barge, 180, 0);
        }
        if (brute != null && brute.isAlive()) brute.setAggressive(false);
        ObriRoMod.LOGGER.info("Showcase: zombie target removed; the turret hides again after 5 s with nothing to target");
    }

    /**
     * Turns the three front-row mobs, skipping any gone or dead.
     */
    public static void turnPosed(MinecraftServer server, float yaw) {
        for (Mob mob : new Mob[]{worker, brute, barge}) {
            if (mob != null && mob.isAlive()) face(mob, yaw, 0.0f);
        }
    }

    public static void callMeteor(MinecraftServer server) {
        if (level == null) return;
        BlockPos spot = origin.offset(METEOR_X, 0, METEOR_Z);
        // callDown's result carries the meteor. A null meteor means the Core was set at once.
        MeteorEntity meteor = MeteorEntity.callDown(level, spot).meteor();
        ObriRoMod.LOGGER.info("Showcase: meteor called down to {} ({})", spot.toShortString(),
                meteor == null ? "no ticking sky to fly from: the Core was set at once"
                        : "starting at " + meteor.blockPosition().toShortString());
    }

    /**
     * Pigs stand 6, 10, 15 and 22 blocks east of the meteor spot.
     */
    public static final int[] WAVE_PIGS = {6, 10, 15, 22};
    /**
     * The crashed capsule lands 10 east and 140 north of the origin.
     */
    public static final int CAPSULE_X = 10;
    public static final int CAPSULE_Z = -140;
    /**
     * The falling capsule lands 14 blocks further west and is held at fall age 44.
     */
    public static final int CAPSULE_FALL_WEST = 14;
    public static final int CAPSULE_FALL_AGE = 44;
    /**
     * The named trees stand NAMED_APART either side of their centre.
     */
    public static final int NAMED_X = 10;
    public static final int NAMED_Z = -190;
    public static final int NAMED_APART = 3;
    /**
     * The Guardian, vine and tree stand 6 blocks apart around this point.
     */
    public static final int JADE_X = 40;
    public static final int JADE_Z = -190;
    public static final int JADE_APART = 6;
    /**
     * The Guardian species row starts 100 east and 190 north.
     */
    public static final int SPECIES_X = 100;
    public static final int SPECIES_Z = -190;

    // Pigs without goals, standing east of the meteor spot at the WAVE_PIGS distances,
    // alternately north and south of its line.
    public static void placeWavePigs(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        for (int i = 0; i < WAVE_PIGS.length; i++) {
            Pig pig = EntityType.PIG.create(level);
            if (pig != null) {
                // Even indices stand 2 south of the meteor line and odd ones 2 north.
                BlockPos at = origin.offset(METEOR_X + WAVE_PIGS[i], 0, METEOR_Z + (i % 2 == 0 ? 2 : -2));
                pig.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 90.0f, 0.0f);
                // With their goals removed, the pigs keep their AI but never choose to move.
                pig.goalSelector.removeAllGoals(goal -> true);
                level.addFreshEntity(pig);
            }
        }
    }

    // Puts the capsule's note in every player's first hotbar slot, selects it and opens it.
    public static void openNote(MinecraftServer server) {
        // For every online player in turn.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Creative mode is set before the hotbar is changed.
            player.setGameMode(GameType.CREATIVE);
            // Slot 0 is selected on the server side, then the note is put there.
            player.getInventory().selected = 0;
            ItemStack note = MessageCapsule.note();
            player.getInventory().setItem(0, note);
            // The packet tells the client which hotbar slot is selected, so both sides agree it is
            // slot 0.
            player.connection.send(new ClientboundSetCarriedItemPacket(0));
            // The inventory change is sent before the GUI opens.
            player.containerMenu.broadcastChanges();
            player.openItemGui(note, InteractionHand.MAIN_HAND);
        }
    }

    // Drives every player mad from the stage's Core, or takes the madness away.
    public static void madden(MinecraftServer server, boolean mad) {
        // Needs a built stage.
        if (level == null || stage == null) return;
        BlockPos core = stage.origin().offset(CORE_X, 0, 0);
        // A null id when the stage's Core block has no CoreBlockEntity.
        UUID id = level.getBlockEntity(core) instanceof CoreBlockEntity found ? found.coreId() : null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.setGameMode(GameType.CREATIVE);
            // Every player is first switched to creative. The madness is then applied from the
            // Core's position or removed.
            if (mad) {
                ColonyInsanity.make(level, player, core, id);
            } else player.removeEffect(ColonyInsanity.effect());
        }
    }

    public static void spectate(MinecraftServer server) {
        server.getPlayerList().getPlayers().forEach(player -> player.setGameMode(GameType.SPECTATOR));
    }

    // Where a falling capsule lands, facing east, and the point above and west of it that it
    // falls from.
    public static MessageCapsule.Spot capsuleFallSpot(BlockPos stageOrigin) {
        // The landing cell is 4 west of the crash site's x and 4 south of CAPSULE_Z, one block
        // down.
        BlockPos ground = stageOrigin.offset(CAPSULE_X - CAPSULE_FALL_WEST, -1, -136);
        // The capsule lands on the bottom centre of the cell above the ground.
        Vec3 landing = Vec3.atBottomCenterOf(ground.above());
        // It falls from 18 blocks west and 48 up of that point, facing east, with the value 3.
        return new MessageCapsule.Spot(ground, Direction.EAST, 3, landing.add(-18.0, 48.0, 0.0));
    }

    // One capsule crashed on the ground and one held mid-fall.
    public static void placeCapsule(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        BlockPos ground = origin.offset(CAPSULE_X, -1, CAPSULE_Z);
        // The crash is seeded with 7, so it lands the same way on every run. It returns the cell,
        // or null.
        BlockPos cell = MessageCapsule.crash(level, ground, Direction.EAST, 4, RandomSource.create(7L));
        // The frozen capsule is held at fall age 44, mid-air, above the landing spot.
        MessageCapsuleEntity.frozen(level, capsuleFallSpot(origin), CAPSULE_FALL_AGE);
        ObriRoMod.LOGGER.info("Showcase: a Message Capsule crashed at {} and one held mid-air",
                cell == null ? "nowhere" : cell.toShortString());
    }

    public static void openCapsule(MinecraftServer server) {
        if (level == null) return;
        // Looks one block above the crash's ground cell, where it expects the capsule block.
        BlockPos cell = origin.offset(CAPSULE_X, 0, CAPSULE_Z);
        // Only if that block holds a capsule block entity. Every player is switched to creative
        // and its menu is opened for them.
        if (level.getBlockEntity(cell) instanceof MessageCapsuleBlockEntity capsule) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.setGameMode(GameType.CREATIVE);
                player.openMenu(capsule);
            }
        }
    }

    // Two carcass trees side by side: one grown from a named pig, one from the first player.
    public static void placeNamedTrees(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        Pig pig = EntityType.PIG.create(level);
        if (pig == null) return;
        pig.setCustomName(Component.literal("Wilbur"));
        // The named pig's tree stands 3 west of the centre. The pig itself is never added to the
        // level.
        InfectedCarcassEntity named = InfectedCarcassEntity.of(level, origin.offset(NAMED_X - NAMED_APART, 0, NAMED_Z), pig, null);
        named.bornTicksAgoForShowcase(200);
        level.addFreshEntity(named);
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // A second tree, grown from the first online player, 3 east. It is skipped when no player
        // is online.
        if (!players.isEmpty()) {
            InfectedCarcassEntity mine = InfectedCarcassEntity.of(level, origin.offset(NAMED_X + NAMED_APART, 0, NAMED_Z),
                    players.get(0), null);
            mine.bornTicksAgoForShowcase(200);
            level.addFreshEntity(mine);
        }
        ObriRoMod.LOGGER.info("Showcase: a named pig's tree and {}'s tree at {}",
                players.isEmpty() ? "no player" : players.get(0).getGameProfile().getName(),
                origin.offset(NAMED_X, 0, NAMED_Z).toShortString());
    }

    /** A Guardian, a Wrapping Vine and an Ascended Tree, side by side, for Jade's eyes. */
    public static void placeJadeTrio(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        BlockPos at = origin.offset(JADE_X, 0, JADE_Z);

        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian != null) {
            // The Guardian stands 6 west of the centre, facing south.
            guardian.moveTo(at.getX() - JADE_APART + 0.5, at.getY(), at.getZ() + 0.5, 0.0f, 0.0f);
            guardian.yHeadRotO = 0.0f;
            guardian.yHeadRot = 0.0f;
            guardian.yBodyRotO = 0.0f;
            guardian.yBodyRot = 0.0f;
            guardian.obriRo$setCoreId(UUID.randomUUID());
            guardian.addTag("core_colony_showcase");
            level.addFreshEntity(guardian);
            guardian.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1, false);
        }

        CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
        if (vine != null) {
            vine.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0f, 0.0f);
            vine.yHeadRotO = 0.0f;
            vine.yHeadRot = 0.0f;
            vine.yBodyRotO = 0.0f;
            vine.yBodyRot = 0.0f;
            vine.obriRo$setCoreId(UUID.randomUUID());
            vine.addTag("core_colony_showcase");
            level.addFreshEntity(vine);
            vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.NONE, 0.0f, 0.0f, -1, null);
        }

        // The tree grows out of a pig, born 200 ticks ago.
        Pig pig = EntityType.PIG.create(level);
        // The tree stands 6 east, grown from a pig never added to the level.
        if (pig != null) {
            InfectedCarcassEntity tree = InfectedCarcassEntity.of(level, at.offset(JADE_APART, 0, 0), pig, null);
            tree.bornTicksAgoForShowcase(200);
            level.addFreshEntity(tree);
        }

        ObriRoMod.LOGGER.info("Showcase: a Guardian, a Wrapping Vine and an Ascended Tree for Jade at {}", at.toShortString());
    }

    /**
     * The four x offsets are unevenly spaced, 8.5 to 10 apart.
     */
    public static final double[] SPECIES_AT = {0, 8.5, 17.5, 27.5};

    /**
     * The row of Guardians placed by faceSpecies, so the next call can discard them.
     */
    private static final List<CoreGuardianEntity> species = new ArrayList<>();

    /** The four Guardian species in one row, for looking at (see {@link #faceSpecies}). */
    public static void placeSpecies(MinecraftServer server) {
        // The same as faceSpecies with yaw 0.
        faceSpecies(server, 0.0f);
    }

    /**
     * The same row, rebuilt to face {@code yaw}. yaw 0 faces south (+Z); 90 and 270 look along the row.
     */
    public static void faceSpecies(MinecraftServer server, float yaw) {
        // Does nothing before setUp.
        if (level == null) return;
        BlockPos at = origin.offset(SPECIES_X, 0, SPECIES_Z);
        // The old row is discarded first, so repeated calls replace it instead of stacking
        // Guardians.
        for (CoreGuardianEntity old : species) old.discard();
        species.clear();
        // Index i gives value i + 1, so the four show values 1 to 4.
        for (int i = 0; i < SPECIES_AT.length; i++) {
            CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
            if (guardian == null) continue;
            guardian.moveTo(at.getX() + 0.5 + SPECIES_AT[i], at.getY(), at.getZ() + 0.5, yaw, 0.0f);
            guardian.yHeadRotO = yaw;
            guardian.yHeadRot = yaw;
            guardian.yBodyRotO = yaw;
            guardian.yBodyRot = yaw;
            guardian.obriRo$setCoreId(UUID.randomUUID());
            guardian.addTag("core_colony_showcase");
            level.addFreshEntity(guardian);
            // Each Guardian is held home after being added.
            guardian.holdForShowcase(CoreGuardianEntity.State.HOME, i + 1, -1, false);
            species.add(guardian);
        }
        ObriRoMod.LOGGER.info("Showcase: the four Guardian spiders in a row at {}, facing {}", at.toShortString(), yaw);
    }

    /**
     * The Guardian stands 70 east and 190 north, with eight pigs.
     */
    public static final int COLLIDE_X = 70;
    public static final int COLLIDE_Z = -190;
    public static final int COLLIDE_PIGS = 8;

    /**
     * A held Guardian with eight pigs in a ring around it, each facing it; they are walked at it
     * by {@link #tickCollision}.
     */
    public static void placeCollision(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        BlockPos at = origin.offset(COLLIDE_X, 0, COLLIDE_Z);

        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian == null) return;
        guardian.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 30.0f, 0.0f);
        guardian.yHeadRotO = 30.0f;
        guardian.yHeadRot = 30.0f;
        guardian.yBodyRotO = 30.0f;
        guardian.yBodyRot = 30.0f;
        guardian.obriRo$setCoreId(UUID.randomUUID());
        guardian.addTag("core_colony_showcase");
        level.addFreshEntity(guardian);
        guardian.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1, false);
        collideGuardian = guardian;

        // The old pig list is cleared, but the old pigs are not discarded.
        collidePigs.clear();
        for (int i = 0; i < COLLIDE_PIGS; i++) {
            // The pigs are spread evenly on a circle, offset by 0.2 radians.
            double angle = Math.PI * 2 * i / COLLIDE_PIGS + 0.2;
            Pig pig = EntityType.PIG.create(level);
            if (pig == null) continue;
            // The circle has a radius of 4.5 around the Guardian's centre.
            double x = at.getX() + 0.5 + Math.cos(angle) * 4.5;
            double z = at.getZ() + 0.5 + Math.sin(angle) * 4.5;
            // Each pig starts facing the centre.
            pig.moveTo(x, at.getY(), z, yawTo(x, z, at.getX() + 0.5, at.getZ() + 0.5), 0.0f);
            pig.addTag("core_colony_showcase");
            level.addFreshEntity(pig);
            collidePigs.add(pig);
        }
        ObriRoMod.LOGGER.info("Showcase: a Guardian I with {} pigs walked at it at {}", collidePigs.size(), at.toShortString());
    }

    private static void tickCollision(int tick) {
        // Works on every fifth tick only.
        if (collideGuardian == null || tick % 5 != 0) return;
        // Every fifth tick, each living pig is sent walking at the Guardian again.
        for (Mob pig : collidePigs) {
            if (pig.isAlive()) {
                // Speed 1.1. The path is re-aimed at the Guardian's current position each time.
                pig.getNavigation().moveTo(collideGuardian.getX(), collideGuardian.getY(), collideGuardian.getZ(), 1.1);
            }
        }
    }

    /**
     * The growth scene's Core sits 130 east, 12 up and 250 north, on a 29 by 29 square.
     */
    public static final int SAC_X = 130;
    public static final int SAC_Z = -250;
    public static final int SAC_UP = 12;
    public static final int SAC_PLATFORM = 14;

    /**
     * Set once the scene's Core has been loaded. While set, placeGuardianGrowth does nothing.
     */
    @Nullable
    private static CoreBlockEntity sacCore;

    /**
     * Both the growth's hold and the emerging Guardian's hold last this many ticks.
     */
    public static final int SAC_HOLD_TICKS = 150;

    /**
     * A Phase 8 dome raised on a platform, its core held still, with a Guardian growth grown on
     * the shell's inside.
     */
    public static void placeGuardianGrowth(MinecraftServer server) {
        // Placed once. While sacCore is set, further calls do nothing.
        if (level == null || sacCore != null) return;
        BlockPos core = sacPos();

        // No block drops while the scene's blocks are replaced.
        level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
        // A 29 by 29 platform on its own 19 by 19 stone pillar.
        for (int dx = -SAC_PLATFORM; dx <= SAC_PLATFORM; dx++) {
            for (int dz = -SAC_PLATFORM; dz <= SAC_PLATFORM; dz++) {
                set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
                if (Math.abs(dx) <= 9 && Math.abs(dz) <= 9) {
                    for (int y = origin.getY(); y < core.getY() - 3; y++) {
                        set(new BlockPos(core.getX() + dx, y, core.getZ() + dz), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
        for (BlockPos cell : ColonyDome.floorCells(core)) {
            set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
        }
        for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(core)) {
            set(placement.pos(), placement.state(core));
        }
        level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), 3);
        // Without a Core block entity, the scene stops after the shell.
        if (!(level.getBlockEntity(core) instanceof CoreBlockEntity entity)) return;

        // Load the core as a colony already in its Guardians phase, every earlier step marked done.
        CompoundTag data = entity.saveWithoutMetadata();
        // The Core loads straight into the Guardians phase, with all the same done flags as the
        // revelation scenes.
        data.putString("phase", "GUARDIANS");
        for (String flag : new String[]{
            "initialized", "phaseTwoPopulation", "phaseThreePopulation", "phaseFourPopulation",
            "phaseFourInterior", "roofTurretIssued", "roofTurretInstalled"}) {
            data.putBoolean(flag, true);
        }
        // The whole shell counts as built.
        data.putInt("shellProgress", ColonyStructurePlanner.shell(core).size());
        // The worms tag is replaced by one holding only the held flag.
        CompoundTag held = new CompoundTag();
        held.putBoolean("heldForTests", true);
        data.put("worms", held);
        entity.load(data);
        entity.setBiomass(0L);
        entity.coreRoots().holdFullerForTests(true);
        entity.standStillForShowcase();
        // Set before the growth is tried, so a failed growth still blocks re-placing.
        sacCore = entity;

        // Light pods on the dome's pod spots.
        LightPodBlock pod = (LightPodBlock) ModBlocks.LIGHT_POD;
        // Light pods on every dome spot, pointing as given.
        for (Map.Entry<BlockPos, Direction> spot : ColonyGlowPods.domeSpots(core).entrySet()) {
            set(spot.getKey(), pod.pointing(spot.getValue()));
        }

        // The growth is grown at once, with 0 and the hold ticks. A false return means its spot
        // was not free.
        boolean grown = entity.phase8Creatures()
            .growForShowcase(entity, level, 0, SAC_HOLD_TICKS);
        ObriRoMod.LOGGER.info("Showcase: a Phase 8 dome at {} with its Guardian growth on the shell's inside: {}",
            core.toShortString(), grown ? entity.phase8Creatures().growth().cells().size() + " cells" : "its spot was not free");
    }

    /**
     * Splits the Guardian growth open and holds the newest Guardian in its emerging pose.
     */
    public static void openGuardianGrowth(MinecraftServer server) {
        // Needs the growth scene.
        if (level == null || sacCore == null) {
            return;
        }
        // Does nothing if no growth stands.
        if (sacCore.phase8Creatures().growth() == null) {
            return;
        }
        // Opens the growth right away instead of waiting for it.
        sacCore.phase8Creatures().openGrowthNowForTests(sacCore, level);
        List<UUID> ids = sacCore.phase8Creatures().guardians();
        // The last id in the list is taken as the newest Guardian. It is held emerging only if it
        // is loaded as a Guardian.
        if (!ids.isEmpty() && level.getEntity(ids.get(ids.size() - 1)) instanceof CoreGuardianEntity hatching) {
            hatching.emergeHoldForShowcase(SAC_HOLD_TICKS);
        }
        ObriRoMod.LOGGER.info("Showcase: the Guardian growth split open; {} Guardian(s)", ids.size());
    }

    public static BlockPos sacPos() {
        return origin.offset(SAC_X, SAC_UP, SAC_Z);
    }

    /**
     * The vein land lies 260 east and 250 north.
     */
    public static final int VEINS_X = 260;
    public static final int VEINS_Z = -250;
    public static final int VEINS_UP = 8;
    /**
     * The vein block is 24 wide (dx −12 to 11) and 13 deep (dz −12 to 0), eight layers high.
     */
    public static final int VEINS_HALF = 12;

    /**
     * Vein ground next to the natural blocks it replaces, part of it dead and grey.
     */
    public static void placeVeins(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        BlockPos at = origin.offset(VEINS_X, 0, VEINS_Z);

        // A block of grass, dirt, stone and deepslate, turned to veins past a wavy edge; one
        // corner of the veins is dead.
        ColonyVeins.Kind[] kinds = ColonyVeins.Kind.values();
        // Every cell of the block is filled, so it stands free of the terrain.
        for (int dx = -VEINS_HALF; dx < VEINS_HALF; dx++) {
            for (int dz = -VEINS_HALF; dz <= 0; dz++) {
                // The border drifts with a sine. Its floor runs −3 to 2, so cells from dx −5 to 0
                // flip depending on dz, and every cell with dx > 0 is veined.
                boolean ours = dx >= -2 + (int) Math.floor(2.5 * Math.sin(dz * 0.9 + dx * 0.3));
                // The dead corner holds only veined cells with dx ≥ 8 and dz ≥ −5.
                boolean grey = ours && dx >= VEINS_HALF - 4 && dz >= -5;
                for (int dy = 0; dy < VEINS_UP; dy++) {
                    // dy 0 to 2 is deepslate, 3 to 4 stone, 5 to 6 dirt and 7 grass.
                    Block natural = dy == 7 ? Blocks.GRASS_BLOCK
                        : dy >= 5 ? Blocks.DIRT
                        : (dy >= 3 ? Blocks.STONE : Blocks.DEEPSLATE);
                    BlockState state = natural.defaultBlockState();
                    // Veined cells take the block of the vein kind that matches their natural
                    // block, set dead or alive.
                    if (ours) {
                        // kindOf reads the natural state, and withDead sets the dead flag from
                        // grey.
                        state = ColonyVeins.withDead(ColonyVeins.kindOf(state).block().defaultBlockState(), grey);
                    }
                    set(at.offset(dx, dy, dz), state);
                }
            }
        }
        // A strip of sand, gravel, planks, clay and terracotta, part of it turned to veins.
        for (int dx = -VEINS_HALF; dx < VEINS_HALF; dx++) {
            // The strip lies south of the block, one below the scene's height.
            for (int dz = 2; dz <= 7; dz++) {
                BlockPos ground = at.offset(dx, -1, dz);
                // dz 2 to 3 is sand and 4 to 5 gravel. At 6 to 7, even dx is planks, odd dx that
                // divides by 3 is clay (−9, −3, 3, 9), and the rest is terracotta.
                Block natural = dz <= 3 ? Blocks.SAND
                    : dz <= 5 ? Blocks.GRAVEL
                    : (dx & 1) == 0 ? Blocks.OAK_PLANKS : ((dx % 3) == 0 ? Blocks.CLAY : Blocks.TERRACOTTA);
                // Even dz turns from dx −2, odd dz from −1, so the boundary steps one block row by
                // row.
                boolean ours = dx >= -2 + (dz % 2);
                set(ground, ours ? ColonyVeins.veinFor(natural.defaultBlockState()) : natural.defaultBlockState());
            }
        }

        // A short fence row on the strip.
        for (int dx = 4; dx <= 8; dx++) {
            set(at.offset(dx, 0, 7), Blocks.OAK_FENCE.defaultBlockState());
        }

        // kinds is read only for the count shown in the log.
        ObriRoMod.LOGGER.info("Showcase: the vein kinds' land at {} ({} kinds)", at.toShortString(), kinds.length);
    }

    /**
     * The root slab lies 300 east and 250 north: 21 wide, 9 deep and 34 tall.
     */
    public static final int ROOT_X = 300;
    public static final int ROOT_Z = -250;
    public static final int ROOT_UP = 34;
    public static final int ROOT_HALF = 10;
    /**
     * Deepslate fills up to 15, stone above it, and a cave starts at 16.
     */
    public static final int ROOT_DEEPSLATE = 15;
    /**
     * The cave is three layers high, from 16 to 18, and 7 wide.
     */
    public static final int ROOT_CAVE = 16;

    /**
     * The deep root, grown down to bedrock through a slab that is then cut away in front of it.
     */
    public static void placeRootCutaway(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        BlockPos at = origin.offset(ROOT_X, 0, ROOT_Z);

        // A slab of bedrock, deepslate and stone with a cave through the stone.
        for (int dx = -ROOT_HALF; dx <= ROOT_HALF; dx++) {
            // The whole slab is filled, cave included.
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = 0; dy < ROOT_UP; dy++) {
                    // Bedrock at the bottom, deepslate from 1 to 14, stone from 15 to 33.
                    Block block = dy == 0 ? Blocks.BEDROCK
                        : dy < ROOT_DEEPSLATE ? Blocks.DEEPSLATE : Blocks.STONE;
                    // The cave takes the middle 7 columns, |dx| ≤ 3, across the full slab depth.
                    if (dy >= ROOT_CAVE && dy < ROOT_CAVE + 3 && Math.abs(dx) <= 3) {
                        block = Blocks.AIR; // the cave
                    }
                    set(at.offset(dx, dy, dz), block.defaultBlockState());
                }
            }
        }

        // Infested ground on top, and the root grown down from under it.
        for (int dx = -2; dx <= 2; dx++) {
            // A 5 by 5 patch of infested ground on the slab's top, with rooted stone just below
            // its centre.
            for (int dz = -2; dz <= 2; dz++) {
                set(at.offset(dx, ROOT_UP, dz), ModBlocks.INFESTED_GROUND.defaultBlockState());
            }
        }
        set(at.offset(0, ROOT_UP - 1, 0), ColonyVeins.Kind.ROOTED_STONE.block().defaultBlockState());
        // The root is grown from two below the top, with the value 200.
        ColonyDeepRoot root = ColonyDeepRoot.growForShowcase(level, at.offset(0, ROOT_UP - 2, 0), 200);

        // Clear the front half of the slab, all but the root's own blocks.
        HashSet<Long> keep = new HashSet<>();
        // The root's cells come as packed longs. BlockPos.asLong below uses the same form for the
        // check.
        for (long key : root.cells()) keep.add(key);
        // Only the south half, dz 1 to 4, is cleared, from just above the bedrock to the slab's
        // top.
        for (int dx = -ROOT_HALF; dx <= ROOT_HALF; dx++) {
            for (int dz = 1; dz <= 4; dz++) {
                // The top of the range includes the infested patch's south rows.
                for (int dy = 1; dy <= ROOT_UP; dy++) {
                    BlockPos cell = at.offset(dx, dy, dz);
                    // Every cell not in the root's set is cleared, so the root stands in the open.
                    if (!keep.contains(cell.asLong())) {
                        set(cell, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        // Logs the layers, how far it reached, and the side-root count.
        ObriRoMod.LOGGER.info("Showcase: the root to bedrock at {}: {} layers, reached {}, {} side-root blocks",
            at.toShortString(), root.layers(), root.reached(), root.sideCells().size());
    }

    /**
     * The stalk's Core sits 380 east and 250 north, with no raised platform. Its bloom is grown to
     * 100.
     */
    public static final int STALK_X = 380;
    public static final int STALK_Z = -250;
    /**
     * The stalk height passed to the bloom.
     */
    public static final int STALK_HEIGHT = 100;

    @Nullable
    private static CoreBlockEntity stalkCore;

    /**
     * Throws before setUp, since origin is then null.
     */
    public static BlockPos stalkPos() {
        return origin.offset(STALK_X, 0, STALK_Z);
    }

    /**
     * A Phase 9 colony: a dome whose core is hatched, held still and set rising, with its bloom
     * grown.
     */
    public static void placeStalk(MinecraftServer server) {
        // Placed once. While stalkCore is set, further calls do nothing.
        if (level == null || stalkCore != null) return;
        BlockPos core = stalkPos();

        // No block drops while the scene's blocks are replaced.
        level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
        // Only a grass layer, 29 by 29, one block down. No dirt or stone pillar is added.
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -14; dz <= 14; dz++) {
                set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        // The dome's floor, then its shell, as in the other dome scenes.
        for (BlockPos cell : ColonyDome.floorCells(core)) {
            set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
        }
        for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(core)) {
            set(placement.pos(), placement.state(core));
        }
        // A stage 4 Core. Without a Core block entity the scene stops.
        level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), 3);
        if (!(level.getBlockEntity(core) instanceof CoreBlockEntity entity)) return;

        // Loaded as revelation with every done flag, before it is hatched and set rising.
        CompoundTag data = entity.saveWithoutMetadata();
        data.putString("phase", "REVELATION");
        for (String flag : new String[]{
            "initialized", "phaseTwoPopulation", "phaseThreePopulation", "phaseFourPopulation",
            "phaseFourInterior", "roofTurretIssued", "roofTurretInstalled"}) {
            data.putBoolean(flag, true);
        }
        data.putInt("shellProgress", ColonyStructurePlanner.shell(core).size());
        CompoundTag held = new CompoundTag();
        held.putBoolean("heldForTests", true);
        data.put("worms", held);
        entity.load(data);
        entity.setBiomass(0L);
        entity.coreRoots().holdFullerForTests(true);
        entity.standStillForShowcase();
        // Hatched and set to the rising phase only after the Core is loaded and held still.
        entity.hatchForDebug();
        // Phase is set directly, not by saved data.
        entity.setPhaseForDebug(ColonyPhase.RISING);

        // Light pods on every dome spot, pointing as given.
        LightPodBlock pod = (LightPodBlock) ModBlocks.LIGHT_POD;
        for (Map.Entry<BlockPos, Direction> spot : ColonyGlowPods.domeSpots(core).entrySet()) {
            set(spot.getKey(), pod.pointing(spot.getValue()));
        }

        // The bloom grown in one sweep.
        entity.bloom().growAllForShowcase(entity, level, STALK_HEIGHT);
        // Set after the bloom is grown.
        stalkCore = entity;
        ObriRoMod.LOGGER.info("Showcase: a Phase 9 colony at {}: {}", core.toShortString(), entity.bloom().status(entity));
    }

    /**
     * Clears shell, mesh and pods from one side of the seat (positive Z), so the inside shows.
     */
    public static void cutAwayBulb(MinecraftServer server) {
        // Needs the stalk scene.
        if (level == null || stalkCore == null) return;
        BlockPos seat = stalkCore.seat();
        // Clears a box 19 wide, 9 deep on the +z side and 11 high, from one below the seat.
        int r = 9;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = 1; dz <= r; dz++) {
                // Only shell, mesh and pod blocks go. Everything else in the box stays.
                for (int dy = -1; dy <= r; dy++) {
                    BlockPos cell = seat.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(cell);
                    // Every other block, the stalk included, is left.
                    if (state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH)
                        || state.is(ModBlocks.LIGHT_POD) || state.is(ModBlocks.GLOW_POD)) {
                        set(cell, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    /**
     * Opens the flower over the stalk, looking at {@code lookAt}, opened by {@code open}.
     */
    public static void openFlower(MinecraftServer server, Vec3 lookAt, float open) {
        // Needs the stalk scene.
        if (level == null || stalkCore == null) return;
        // A null head is possible, and is logged as its chunk not ready.
        FlowerHeadEntity head = stalkCore.bloom().openForShowcase(stalkCore, level, lookAt, open);
        ObriRoMod.LOGGER.info("Showcase: the flower open over the stalk at {}: {} (the bud torn {} layers; {})",
            stalkCore.seat().toShortString(), head == null ? "no head (its chunk not ready)" : head.position(),
            stalkCore.bloom().awakening().budTorn(), stalkCore.bloom().status(stalkCore));
    }

    /**
     * Sets the gaze, openness and eye of the already-open flower and holds it looking at
     * {@code lookAt}.
     */
    public static void flowerLooksAt(MinecraftServer server, Vec3 lookAt, float open,
                                      FlowerHeadEntity.Eye eye) {
        // Needs the stalk scene and an open head. Otherwise it does nothing.
        if (level == null || stalkCore == null) return;
        FlowerHeadEntity head = stalkCore.bloom().awakening().head();
        if (head == null) return;
        // The open value and the eye come from the caller. The other values are fixed here.
        head.tell(stalkCore.coreId(), 1.0f, open, 1.0f, eye, false, 128);
        // Held looking at the given point.
        head.holdForShowcase(lookAt);
    }

    /**
     * The bloom turns grey and the flower shuts its eye, held looking straight up.
     */
    public static void flowerDies(MinecraftServer server) {
        // Needs the stalk scene.
        if (level == null || stalkCore == null) return;
        // The bloom is greyed first. The head, if there is one, is then shut and held.
        stalkCore.bloom().greyForShowcase(stalkCore, level);
        FlowerHeadEntity head = stalkCore.bloom().awakening().head();
        if (head == null) return;
        // Openness 0 with the eye shut.
        head.tell(stalkCore.coreId(), 1.0f, 0.0f, 0.0f, FlowerHeadEntity.Eye.SHUT, true, 128);
        // The gaze point is 100 blocks straight above the head, so it looks up.
        head.holdForShowcase(head.position().add(0, 100, 0));
    }

    /** Rain or a clear sky, held for a long while. */
    public static void rainForShowcase(MinecraftServer server, boolean rain) {
        // Does nothing before setUp.
        if (level == null) return;
        if (rain) {
            // No clear time and a million ticks of rain, without thunder.
            level.setWeatherParameters(0, 1_000_000, true, false);
        } else {
            // A million ticks of clear sky.
            level.setWeatherParameters(1_000_000, 0, false, false);
            // The rain level drops to 0 at once, instead of fading out over several ticks.
            level.setRainLevel(0); // clear at once
        }
    }

    /**
     * A miasma puff just above {@link #miasmaAt}, under the open sky; at full strength while it
     * rains.
     */
    public static void puffMiasmaUnderTheSky(MinecraftServer server) {
        // Does nothing before setUp.
        if (level == null) return;
        BlockPos at = miasmaAt();
        Vec3 mouth = new Vec3(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5);
        // The strength is 1 while it rains and 0 otherwise.
        ColonyCarcasses.seeds(level, mouth, ColonyCarcasses.miasmaRadius(1),
            level.isRaining() ? 1.0f : 0.0f);
    }

    /** Sets the level's time of day. */
    public static void setDayTime(MinecraftServer server, long time) {
        // Does nothing before setUp.
        if (level != null) {
            level.setDayTime(time);
        }
    }

    /**
     * Sets yaw, head, body and pitch together, so a still mob shows no part turned apart from the
     * rest.
     */
    private static void face(Mob mob, float yaw, float pitch) {
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setXRot(pitch);
    }

    /** The yaw that faces from (fromX, fromZ) toward (toX, toZ). */
    private static float yawTo(double fromX, double fromZ, double toX, double toZ) {
        // atan2 of the z and x gaps, in degrees (57.2957763671875 is 180 / π), minus 90. A target
        // due south gives atan2(1, 0), 90 degrees, which is yaw 0. A target due east gives −90.
        return (float) (Mth.atan2(toZ - fromZ, toX - fromX) * 57.2957763671875) - 90.0f;
    }
}
