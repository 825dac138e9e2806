package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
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
 * Debug stage builder, idle unless the JVM is started with -Dcore_colony.showcase=true. All state
 * is static and is cleared on server stop, so each server run builds or skips its own stage.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {

    private static Mob dragWorker;

    private static int dragTick;

    @Nullable
    private static CoreBlockEntity groveCore;

    private static final List<CoreBlockEntity> stageCores = new ArrayList<>();

    @Nullable
    private static CoreBlockEntity glowCore;

    /**
     * Only ever replaced whole, never changed in place; volatile so another thread reading it sees
     * the latest list.
     */
    private static volatile List<BlockPos> glowArms = List.of();

    private static final List<Mob> collidePigs = new ArrayList<>();

    @Nullable
    private static CoreGuardianEntity collideGuardian;

    /**
     * Boolean.getBoolean reads a system property, so this is false unless the property is exactly
     * "true". It is fixed at class load.
     */
    public static final boolean ENABLED = Boolean.getBoolean("core_colony.showcase");

    public static final String WORLD_PREFIX = "cc_showcase_";

    /** The tag that lets the sweep keep the stage and drop everything else. */
    private static final String TAG = "core_colony_showcase";

    /**
     * Front-row offsets in blocks from the stage origin. A .5 puts the mob in the middle of a
     * block.
     */
    public static final double WORKER_X = -5.0;
    public static final double BRUTE_X = -0.5;
    public static final double BARGE_X = 4.0;
    public static final double ROW_Z = 0.5;

    /**
     * An int because it names a block. setUp takes a Core block at this offset as proof the stage
     * is already built.
     */
    public static final int CORE_X = 8;

    public static final double TURRET_X = 8.5;
    public static final double TURRET_Y = 1.0;

    public static final double TARGET_X = 15.5;
    public static final double TARGET_Z = -3.5;

    /** The walkers' columns and the two ends of their stroll. */
    public static final double WALK_WORKER_X = -15.5;
    public static final double WALK_BRUTE_X = -18.5;
    public static final double WALK_FROM_Z = -3.5;
    public static final double WALK_TO_Z = 4.5;

    /** Facing the camera, which stands north of the stage and looks south. */
    public static final float FACING_CAMERA = 180.0F;

    public static final int METEOR_X = -3;

    public static final int METEOR_Z = -22;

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

    public static final int EGG_X = 50;

    public static final int EGG_Z = -8;

    public static final int EGG_STEP = 4;

    public static final double WITHER_X = 50.5;
    public static final double WITHER_Z = 14.5;
    public static final double WITHER_STEP = 3.0;
    public static final double WITHER_ROW_GAP = 4.0;
    public static final double WITHER_EYE_BACK = 7.5;

    public static final double WITHER_EYE_UP = 4.2;

    public static final int DOME_X = -56;
    public static final int DOME_Z = 56;

    public static final int HEART_X = 84;
    public static final int HEART_Z = -8;

    public static final int TENDRILS_X = -96;
    public static final int TENDRILS_Z = -96;

    public static final int TENDRILS_UP = 46;
    public static final int TENDRILS_PLATFORM = 40;

    public static final int TENDRILS_ROOT_STONE = 11;

    public static final int TENDRILS_BOOST = 20;

    public static final int HOUSE_X = 4;

    public static final int HOUSE_Z = 4;

    public static final int DOME_BOOST = 20;

    private static volatile WitherStage witherStage;

    /**
     * Row 1 is spread about this x. See witherX for worked numbers.
     */
    public static double witherCentreX() {
        return 57.25;
    }

    /**
     * The x of slot {@code n} in row {@code row}: row 0 in order, row 1 spread out about the centre.
     */
    public static double witherX(int row, int n) {
        double front = WITHER_X + n * WITHER_STEP;
        if (row == 0) {
            return front;
        }
        // Row 1 is shifted half a step, then pushed out from the centre by this factor. For n = 0
        // the front is 50.5, giving 57.25 + 1.5333 × (52.0 - 57.25) ≈ 49.2. For n = 3 the front is
        // 59.5, giving ≈ 63.0.
        double spread = 1.5333333333333334;
        return witherCentreX() + spread * (front + WITHER_STEP * 0.5 - witherCentreX());
    }

    public record WitherStage(List<Integer> withered, List<Integer> living) {}

    private static final List<Entity> witherBodies = new ArrayList<>();

    private static volatile GrowthStage growthStage;

    /** The held growth that burstGrowth releases. */
    private static CoreGrowthEntity bursting;

    private static CoreBlockEntity domeCore;

    private static long domeTarget;

    /**
     * Starts at -1, and reset sets it back to -1.
     */
    private static volatile long domeClock = -1L;

    public record GrowthStage(int bursting, List<Integer> held) {}

    private static CoreBlockEntity tendrilCore;

    private static long tendrilTarget;

    private static volatile long tendrilClock = -1L;

    private static volatile Stage stage;

    /** The player waiting on his join, and the server tick to set up at. */
    private static UUID waitingPlayer;

    private static int setUpAt;

    private static ServerLevel level;

    private static BlockPos origin;

    private static CoreWorkerEntity worker;
    private static CoreBruteEntity brute;

    private static CoreBargeEntity barge;
    private static Zombie target;

    public record Stage(String world, BlockPos origin, int worker, int brute, int barge, int turret, int walkingWorker,
            int walkingBrute) {

        /** A point offset from the stage's origin. */
        public Vec3 at(double x, double y, double z) {
            return new Vec3(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
        }
    }

    /**
     * A mob walking back and forth between two points.
     */
    private static final class Walker {
        final Mob mob;
        final Vec3 a, b;
        boolean towardB;

        /** Earliest game tick for the next order. */
        int nextOrder;

        Walker(Mob mob, Vec3 a, Vec3 b) {
            this.mob = mob;
            this.a = a;
            this.b = b;
        }
    }

    private static final List<Walker> walkers = new ArrayList<>();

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
    public static final int GROWN_X = 140;
    public static final int GROWN_Z = 10;
    public static final int GROWN_CORE_BACK = 14;
    public static final int SUBCORE_X = 150;
    public static final int SUBCORE_Z = 70;
    public static final int SUBCORE_UP = 44;
    public static final int SUBCORE_CORD = 36;
    public static final int SUBCORE_EGGS_X = 14;
    public static final int SUBCORE_EGGS_Z = 22;
    public static final int CARCASS_X = 186;
    public static final int CARCASS_Z = 100;
    public static final int TRAIL_TOWARD_X = 40;
    public static final int TRAIL_TOWARD_Z = -16;
    public static final int TRAIL_STEPS = 12;
    public static final int COCOON_ROW_Z = 108;
    public static final int COCOON_STEP = 8;
    public static final int COCOON_FRONT_Z = 115;
    public static final int COCOON_FRONT_X = 10;

    private Showcase() {
    }

    public static Stage stage() {
        return stage;
    }

    public static GrowthStage growthStage() {
        return growthStage;
    }

    public static WitherStage witherStage() {
        return witherStage;
    }

    public static long domeClock() {
        return domeClock;
    }

    public static long tendrilClock() {
        return tendrilClock;
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        if (!ENABLED) {
            return;
        }
        // These listeners go on the game bus, and only when the showcase is on; the class itself
        // only hears mod-bus events.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedInEvent.class,
                Showcase::onPlayerJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerTickEvent.Post.class, Showcase::onServerTick);
        // Without this, static state from one world would carry into the next world started in the
        // same process.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class, stopped -> reset());
        ObriRoMod.LOGGER.info("Showcase: on (core_colony.showcase=true); it stages only worlds named {}<n>",
                WORLD_PREFIX);
    }

    private static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.getServer();
        // Only worlds whose level name starts with the prefix get a stage.
        if (server == null
                || !server.getWorldData().getLevelName().startsWith(WORLD_PREFIX)) {
            return;
        }
        waitingPlayer = player.getUUID();
        // Setup runs from the tick handler 20 ticks later. The player is looked up again by UUID
        // then, so one who has left is skipped.
        setUpAt = server.getTickCount() + 20;
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (waitingPlayer != null && server.getTickCount() >= setUpAt) {
            ServerPlayer player = server.getPlayerList().getPlayer(waitingPlayer);
            // Cleared before setUp, so a failed build is tried once and not again every tick.
            waitingPlayer = null;
            if (player != null) {
                // A failure is logged rather than thrown out of the tick listener.
                try {
                    setUp(server, player);
                } catch (RuntimeException e) {
                    ObriRoMod.LOGGER.error("Showcase: building the stage failed", e);
                }
            }
        }
        // level is set only by a setUp that builds the stage. Until then, and on a world whose
        // stage already exists, nothing below runs.
        if (level == null) {
            return;
        }
        if (domeCore != null) {
            tickDome();
        }
        if (tendrilCore != null) {
            tickTendrils();
        }
        walk(server.getTickCount());
        if (dragWorker != null) {
            tickDragWalk();
        }
        if (collideGuardian != null) {
            tickCollision(server.getTickCount());
        }
        // Sweeps once every 20 ticks.
        if (server.getTickCount() % 20 == 0) {
            sweep();
        }
    }

    /** Forgets all stage state once the server has stopped. */
    private static void reset() {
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

    private static void setUp(MinecraftServer server, ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        BlockPos spawn = world.getSharedSpawnPos();
        // The stage base is the top of the motion-blocking heightmap above the world spawn.
        BlockPos base = new BlockPos(spawn.getX(),
                world.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ()),
                spawn.getZ());
        BlockPos corePos = base.offset(CORE_X, 0, 0);

        // Skip a stage already built.
        if (world.getBlockState(corePos).is(ModBlocks.CORE)) {
            ObriRoMod.LOGGER.info("Showcase: {} already has its stage; leaving it as it is",
                    server.getWorldData().getLevelName());
            return;
        }

        GameRules rules = world.getGameRules();
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);

        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DO_TRADER_SPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DO_PATROL_SPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DOMOBLOOT).set(false, server);

        // With the daylight cycle off, the time stays at 6000.
        world.setDayTime(6000L);
        world.setWeatherParameters(1_000_000, 0, false, false);

        // Set before any spawning, because sweep and the helpers below read level and origin.
        level = world;
        origin = base;
        player.setGameMode(GameType.SPECTATOR);
        // Yaw 0 faces south, toward the row, whose mobs face 180 (north). The camera stands 8.5
        // blocks north of the base.
        player.teleportTo(world, base.getX() + 1.0, base.getY() + 1.0, base.getZ() - 8.5, 0.0F, 10.0F);

        worker = pose(world, ModEntities.WORKER, base, WORKER_X, ItemStack.EMPTY);
        brute = pose(world, ModEntities.BRUTE, base, BRUTE_X, ItemStack.EMPTY);
        barge = pose(world, ModEntities.BARGE, base, BARGE_X, new ItemStack(Items.BOW));

        Mob walkingWorker = walker(world, ModEntities.WORKER, base, WALK_WORKER_X);
        Mob walkingBrute = walker(world, ModEntities.BRUTE, base, WALK_BRUTE_X);

        // Flag 3 both notifies neighbours and sends the change to clients.
        world.setBlock(corePos, ModBlocks.CORE.defaultBlockState(), 3);
        if (world.getBlockEntity(corePos) instanceof CoreBlockEntity core) {
            core.initializeColony();
        }

        // Reuse the turret standing on the Core, or place one there.
        CoreTurretEntity turret = world.getEntitiesOfClass(CoreTurretEntity.class,
                new AABB(corePos.above()).inflate(0.5), Entity::isAlive).stream().findFirst().orElse(null);
        if (turret == null) {
            turret = (CoreTurretEntity) ModEntities.TURRET.create(world);
            turret.moveTo(corePos.getX() + 0.5, corePos.getY() + 1.0, corePos.getZ() + 0.5, 0.0F, 0.0F);
            turret.obriRo$setCorePos(corePos);
            world.addFreshEntity(turret);
        }
        // Tagged before the sweep below, which would otherwise discard it.
        turret.addTag(TAG);
        // Runs at once to clear any untagged colony mob or growth already within range.
        sweep();

        // Entity ids, not references, so they only hold for this server session.
        stage = new Stage(server.getWorldData().getLevelName(), base, worker.getId(), brute.getId(), barge.getId(),
                turret.getId(), walkingWorker.getId(), walkingBrute.getId());
        ObriRoMod.LOGGER.info(
                "Showcase: stage built at {} (Core at {}, turret stowed in its slot, walkers to the west)",
                base, corePos);
    }

    /** A still mob in the front row, facing the camera. */
    private static <T extends Mob> T pose(ServerLevel world, EntityType<T> type, BlockPos base, double x,
            ItemStack mainHand) {
        // setNoAi keeps the mob still, persistence stops it despawning, and the tag spares it from
        // the sweep.
        T mob = type.create(world);
        mob.moveTo(base.getX() + x, base.getY(), base.getZ() + ROW_Z, FACING_CAMERA, 0.0F);
        face(mob, FACING_CAMERA, 0.0F);
        mob.setNoAi(true);
        if (!mainHand.isEmpty()) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, mainHand);
        }
        mob.setPersistenceRequired();
        mob.addTag(TAG);
        world.addFreshEntity(mob);
        return mob;
    }

    /** A mob that strolls back and forth along its column. */
    private static Mob walker(ServerLevel world, EntityType<? extends Mob> type, BlockPos base, double x) {
        Mob mob = type.create(world);
        Vec3 a = new Vec3(base.getX() + x, base.getY(), base.getZ() + WALK_FROM_Z);
        Vec3 b = new Vec3(base.getX() + x, base.getY(), base.getZ() + WALK_TO_Z);
        mob.moveTo(a.x, a.y, a.z, 0.0F, 0.0F);
        // Yaw 0 looks south, toward b, the end with the larger z that the first order heads to.
        face(mob, 0.0F, 0.0F);
        mob.setPersistenceRequired();
        mob.addTag(TAG);
        world.addFreshEntity(mob);
        walkers.add(new Walker(mob, a, b));
        return mob;
    }

    /** Sends each walker that has arrived back toward its other end. */
    private static void walk(int tick) {
        for (Walker walker : walkers) {
            // A walker that has died is skipped but stays in the list.
            if (walker.mob.isAlive() && tick >= walker.nextOrder && walker.mob.getNavigation().isDone()) {
                walker.towardB = !walker.towardB;
                Vec3 to = walker.towardB ? walker.b : walker.a;
                walker.mob.getNavigation().moveTo(to.x, to.y, to.z, 1.0);
                // Each walker gets at most one new order per 10 ticks.
                walker.nextOrder = tick + 10;
            }
        }
    }

    /** Discards colony mobs and growths around the stage that are not part of it. */
    private static void sweep() {
        if (level == null || origin == null) {
            return;
        }
        // The box reaches 48 blocks sideways and 24 up and down from the origin block. Only mobs
        // that implement CoreLinked are removed, so ordinary mobs are left alone.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(origin).inflate(48.0, 24.0, 48.0),
                other -> other instanceof CoreLinked && !other.getTags().contains(TAG))) {
            mob.discard();
        }
        // Growths go whether or not they are CoreLinked, unless tagged.
        for (CoreGrowthEntity growth : level.getEntitiesOfClass(CoreGrowthEntity.class,
                new AABB(origin).inflate(48.0, 24.0, 48.0), other -> !other.getTags().contains(TAG))) {
            growth.discard();
        }
    }

    /** Plants the held growths east of the Core, once per stage. */
    public static void plantGrowths(MinecraftServer server) {
        // The growthStage check makes this once per stage, until reset clears it.
        if (level == null || growthStage != null) {
            return;
        }
        List<Integer> held = new ArrayList<>();
        EntityType<?>[] rows = { ModEntities.WORKER, ModEntities.BRUTE };
        for (int row = 0; row < rows.length; row++) {
            for (int n = 0; n < GROWTH_STAGES.length; n++) {
                // Columns sit at x 24.5, 27.0 and 29.5. Workers are at z 10.5 and Brutes at z
                // 13.5.
                held.add(growth(rows[row], GROWTH_X + n * GROWTH_STEP, GROWTH_Z + row * GROWTH_ROW_GAP, 0,
                        GROWTH_STAGES[n], true).getId());
            }
        }
        held.add(growth(ModEntities.BARGE, GROWTH_X + GROWTH_EXTRA_N * GROWTH_STEP, GROWTH_Z, 0, 600, true).getId());
        // Slot 4 gives x 34.5 in the back row. The obsidian block is the floored position, and the
        // turret stands one block up, centred on it.
        BlockPos turretRoof = BlockPos.containing(origin.getX() + GROWTH_X + GROWTH_EXTRA_N * GROWTH_STEP,
                origin.getY(), origin.getZ() + GROWTH_Z + GROWTH_ROW_GAP);
        level.setBlock(turretRoof, Blocks.OBSIDIAN.defaultBlockState(), 3);
        held.add(growth(ModEntities.TURRET, turretRoof.getX() + 0.5 - origin.getX(),
                turretRoof.getZ() + 0.5 - origin.getZ(), 1, GROWTH_STAGES[2], true).getId());

        // Slot 6 gives x 39.5, held at 1170, at z 12.0, between the two rows.
        bursting = growth(ModEntities.BRUTE, GROWTH_X + GROWTH_BURST_N * GROWTH_STEP, GROWTH_Z + 1.5, 0,
                1170, true);
        // Copied so the published list cannot change. The log counts it plus the bursting growth,
        // so 9.
        growthStage = new GrowthStage(bursting.getId(), List.copyOf(held));

        ObriRoMod.LOGGER.info(
                "Showcase: {} growths planted east of the Core; the Brute's at {} waits to burst",
                held.size() + 1, bursting.blockPosition());
    }

    /**
     * Releases the held growth so it bursts. A no-op until the growths are planted.
     */
    public static void burstGrowth(MinecraftServer server) {
        // Does nothing before planting or once the growth is gone.
        if (bursting != null && bursting.isAlive()) {
            // Releases the hold at the progress it has reached.
            bursting.hold(bursting.progress(), false);
        }
    }

    /** One mob enclosed in a growth, held at {@code progress}. */
    private static CoreGrowthEntity growth(EntityType<?> type, double x, double z,
            int up, int progress, boolean held) {
        // type must create a Mob that implements CoreLinked, or these casts throw.
        Mob mob = (Mob) type.create(level);
        mob.moveTo(origin.getX() + x, origin.getY() + up, origin.getZ() + z, FACING_CAMERA, 0.0F);
        ((CoreLinked) mob).obriRo$setCoreId(UUID.randomUUID());
        mob.setNoAi(true);
        mob.setPersistenceRequired();
        mob.addTag(TAG);
        CoreGrowthEntity growth = CoreGrowthEntity.enclose(level, mob, null);
        growth.obriRo$setCoreId(UUID.randomUUID());
        growth.hold(progress, held);
        growth.addTag(TAG);
        level.addFreshEntity(growth);
        return growth;
    }

    public static void placeEggs(MinecraftServer server) {
        if (level == null) {
            return;
        }
        // This local shadows the stage field. It runs through the Core block's STAGE values 1 to
        // 5.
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
}
