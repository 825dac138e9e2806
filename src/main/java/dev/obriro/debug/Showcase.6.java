package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.LightPodBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyGlowPods;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyWorms;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.WorkerRole;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * Builds still showcase scenes at fixed offsets from origin in one level. State is static, and
 * each place method runs at most once per scene, guarded by its Core field. Level and origin must
 * be set before any placement.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {
    private static CoreBlockEntity domeCore;
    private static long domeTarget;

    /** The dome's clock as last ticked, or -1 while no dome is growing. */
    private static volatile long domeClock = -1L;
    private static ServerLevel level;
    private static BlockPos origin;
    @Nullable
    private static CoreBlockEntity groveCore;

    /** Spawns a still, persistent, showcase-tagged mob facing south at the given offset from the origin. */
    private static Mob posedAt(EntityType<? extends Mob> type, double x, double z, int up, ItemStack mainHand) {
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
        // The dome is placed at most once. The call does nothing while level is null or a dome
        // Core already exists.
        if (level != null && domeCore == null) {
            BlockPos core = domePos();
            // Block drops are off, so blocks replaced while building drop no items.
            level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
            house(core.offset(4, 0, 4));
            hill(core.offset(-6, 0, -6));
            tree(TreeFeatures.OAK, core.offset(-6, 0, 5), 11L);
            tree(TreeFeatures.OAK, core.offset(0, 0, 4), 12L);
            tree(TreeFeatures.OAK, core.offset(-13, 0, 2), 13L);
            set(core.offset(2, 0, -1), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));
            set(core.offset(2, 0, 1), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));
            set(core.offset(-2, 0, -1),
                    Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.FACING, Direction.SOUTH));
            set(core.offset(-1, 0, 2), ModBlocks.CORE_CRAFTER.defaultBlockState());
            // Flag 3 updates neighbours and sends the change to clients. The block entity read
            // next exists only after this call.
            level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 3), 3);
            if (level.getBlockEntity(core) instanceof CoreBlockEntity entity) {
                entity.standStillForShowcase();
                CompoundTag data = entity.saveWithoutMetadata();
                data.putString("phase", "AWAKENING");
                for (String flag : new String[]{"initialized", "phaseTwoPopulation", "phaseThreePopulation",
                        "phaseFourPopulation"}) {
                    data.putBoolean(flag, true);
                }
                // The freshly placed Core is saved, its phase and flags are rewritten in the tag,
                // and the tag is loaded back. The Core therefore starts in AWAKENING with those
                // flags already true.
                entity.load(data);
                domeCore = entity;
                ObriRoMod.LOGGER.info("Showcase: the dome's site placed round the Stage 3 Core at {}, held still",
                        core.toShortString());
            }
        }
    }

    public static void wakeDome(MinecraftServer server) {
        if (domeCore != null) {
            domeCore.wakeForShowcase();
        }
        ObriRoMod.LOGGER.info("Showcase: the dome's Core woken; its dome starts growing");
    }

    public static void advanceDome(MinecraftServer server, long clock) {
        // Only the target is recorded here. tickDome advances the clock toward it.
        domeTarget = clock;
    }

    public static BlockPos domePos() {
        return origin.offset(-56, 0, 56);
    }

    /** Runs up to 20 extra dome ticks per call until the dome reaches the requested clock. */
    private static void tickDome() {
        // A Core whose block entity is removed has its dome left untouched.
        if (domeCore.isRemoved()) {
            return;
        }
        ColonyDome dome = domeCore.dome();
        // At most 20 extra ticks run per call. A target 100 ticks ahead therefore takes at least
        // five calls to reach. The loop stops early once the dome's stage is NONE or its clock
        // reaches the target.
        for (int extra = 0; extra < 20 && dome.stage() != ColonyDome.Stage.NONE && dome.clock() < domeTarget; extra++) {
            dome.tick(domeCore, level);
        }
        // The field is volatile, so another thread reading it sees the last value written here. It
        // reads -1 once the dome's stage is NONE.
        domeClock = dome.stage() == ColonyDome.Stage.NONE ? -1L : dome.clock();
    }

    public static void placeGrove(MinecraftServer server) {
        if (level != null && groveCore == null) {
            BlockPos core = grovePos();
            level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
            for (int dx = -18; dx <= 18; dx++) {
                for (int dz = -18; dz <= 18; dz++) {
                    set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                    set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                    set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
                    // a stone pillar under the middle carries the raised platform
                    if (Math.abs(dx) <= 9 && Math.abs(dz) <= 9) {
                        // Stone runs from origin Y to core Y - 4. With the Core 12 above origin
                        // that is origin+0 to origin+8, and the dirt and grass fill origin+9 to
                        // origin+11. The 19x19 middle is solid down to origin, while the rest of
                        // the platform is three blocks thick.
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
            level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 3), 3);
            if (level.getBlockEntity(core) instanceof CoreBlockEntity entity) {
                CompoundTag data = entity.saveWithoutMetadata();
                data.putString("phase", "AWAKENING");
                for (String flag : new String[]{"initialized", "phaseTwoPopulation", "phaseThreePopulation",
                        "roofTurretIssued", "roofTurretInstalled"}) {
                    data.putBoolean(flag, true);
                }
                // This equals the number of shell placements just set above, matching the finished
                // shell.
                data.putInt("shellProgress", ColonyStructurePlanner.shell(core).size());
                // claim the 3x3 chunks round the Core
                ChunkPos center = new ChunkPos(core);
                // The nine chunk positions are packed dx-major, dz-minor. A Core at block x = 100
                // sits in chunk x 6 and claims chunk columns 5 to 7.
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
                CompoundTag held = new CompoundTag();
                held.putBoolean("heldForTests", true);
                data.put("worms", held);
                entity.load(data);
                // The biomass is set after load, so this value holds whatever the loaded tag
                // contained.
                entity.setBiomass(0L);
                groveCore = entity;
                BlockPos root = entity.coreCrafterSpot();
                level.setBlock(root, ModBlocks.CORE_CRAFTER.defaultBlockState(), 3);
                // The crafter's block entity exists only after the block above is set, so the link
                // comes after it.
                if (level.getBlockEntity(root) instanceof CoreCrafterBlockEntity crafter) {
                    crafter.linkTo(core);
                }
                // Spots are planned before they are read below.
                entity.grove().plan(entity);
                List<BlockPos> spots = entity.grove().spots();
                BlockState coreOak = ModBlocks.CORE_SAPLINGS.get(0).defaultBlockState();
                // every third spot holds a grown oak, the rest core saplings
                for (int index = 0; index < spots.size(); index++) {
                    BlockPos spot = spots.get(index);
                    // Spots 0, 3, 6 and so on get grown oaks, seeded 70 plus the index, so spot 3
                    // always grows from seed 73.
                    if (index % 3 == 0) {
                        tree(TreeFeatures.OAK, spot, 70L + index);
                    } else {
                        set(spot, coreOak);
                    }
                }
                // Spot 0 is always an oak and spot 1 a sapling. The harvester therefore stands by
                // a tree and the grower by a sapling. With fewer than two spots no gardeners are
                // posed.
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
        CoreWorkerEntity worker = (CoreWorkerEntity) ModEntities.WORKER.create(level);
        if (worker == null) {
            return;
        }
        double dx = core.getX() - spot.getX();
        double dz = core.getZ() - spot.getZ();
        // The divisor is at least 1, so a spot on the Core's own column does not divide by zero.
        // With dx = dz = 0 the worker is not shifted at all. A spot 10 blocks east of the Core has
        // length 10 and moves 1.6 blocks west for in = 1.6.
        double length = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        double x = spot.getX() + 0.5 + dx / length * in;
        double z = spot.getZ() + 0.5 + dz / length * in;
        // Minecraft yaw 0 faces +Z and turns toward -X as it grows, so the atan2 angle is shifted
        // by 90 degrees. A worker 1.6 blocks west of its spot gets atan2(0, 1.6) = 0, giving yaw
        // -90, which faces east onto the spot.
        float yaw = (float) (Math.toDegrees(Math.atan2(spot.getZ() + 0.5 - z, spot.getX() + 0.5 - x)) - 90.0);
        worker.moveTo(x, spot.getY(), z, yaw, pitch);
        face(worker, yaw, pitch);
        worker.setRole(role);
        worker.obriRo$setCorePos(core);
        worker.setNoAi(true);
        worker.setPersistenceRequired();
        worker.addTag("core_colony_showcase");
        level.addFreshEntity(worker);
    }

    private static final List<CoreBlockEntity> stageCores = new ArrayList<>();
    public static final int GLOW_X = 200;
    public static final int GLOW_Z = -250;
    public static final int GLOW_UP = 12;
    public static final int GLOW_PLATFORM = 36;
    @Nullable
    private static CoreBlockEntity glowCore;

    public static void placeStages(MinecraftServer server) {
        if (level != null && stageCores.isEmpty()) {
            level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
            for (int index = 0; index < 3; index++) {
                BlockPos core = stagePos(index);
                for (int dx = -22; dx <= 22; dx++) {
                    for (int dz = -22; dz <= 22; dz++) {
                        set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                        set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                        set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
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
            level.setBlock(first, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 1), 3);
            if (level.getBlockEntity(first) instanceof CoreBlockEntity rooting) {
                rooting.initializeColony();
                // 3600 root ticks run at once, three minutes of game time at 20 ticks per second.
                for (int step = 0; step < 3600; step++) {
                    rooting.coreRoots().tick(rooting, level);
                }
                rooting.setBiomass(0L);
                rooting.standStillForShowcase();
                stageCores.add(rooting);
            }
            // Phase 2: an incubating Core run for 2000 server ticks
            BlockPos second = stagePos(1);
            level.setBlock(second, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 2), 3);
            if (level.getBlockEntity(second) instanceof CoreBlockEntity budding) {
                CompoundTag data = budding.saveWithoutMetadata();
                data.putString("phase", "INCUBATION");
                for (String flag : new String[]{"initialized", "phaseTwoPopulation"}) {
                    data.putBoolean(flag, true);
                }
                data.putInt("earlyGardeners", 2);
                budding.load(data);
                for (int step = 0; step < 2000; step++) {
                    // 2000 full server ticks of the Core run at once, 100 seconds of game time.
                    // Biomass is zeroed and the Core stood still only afterwards.
                    CoreBlockEntity.serverTick(level, second, level.getBlockState(second), budding);
                }
                budding.setBiomass(0L);
                budding.standStillForShowcase();
                stageCores.add(budding);
            }
            // Phase 3: an awakened Core with its finished shell
            BlockPos third = stagePos(2);
            for (BlockPos cell : ColonyDome.floorCells(third)) {
                set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
            }
            for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(third)) {
                set(placement.pos(), placement.state(third));
            }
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
                awakening.load(data);
                awakening.setBiomass(0L);
                stageCores.add(awakening);
            }
            // AI is turned off only after all three Cores are set up, so every unit they hold is
            // posed.
            for (CoreBlockEntity core : stageCores) {
                for (var unit : ColonyLens.units(level, core)) {
                    if (unit instanceof Mob mob) {
                        mob.setNoAi(true);
                    }
                }
            }
            ObriRoMod.LOGGER.info("Showcase: the stages placed: Phase 1 at {} ({} ring veins), Phase 2 at {} (dome {}), Phase 3 at {}",
                    first.toShortString(),
                    stageCores.isEmpty() ? 0 : stageCores.get(0).tendrils().grownCount(),
                    second.toShortString(), stageCores.size() > 1 ? stageCores.get(1).domeStatus() : "?",
                    third.toShortString());
        }
    }

    public static BlockPos stagePos(int index) {
        // Stages sit 100 blocks apart on x (0, 100, 200), 12 above and 360 north of origin.
        return origin.offset(index * 100, 12, -360);
    }

    /** Positions of the Phase 3 stage's live worms; empty until all three stages are placed. */
    public static List<Vec3> stageWorms() {
        // Index 2 is the Phase 3 Core, so all three stages and a level are required.
        if (stageCores.size() >= 3 && level != null) {
            List<Vec3> worms = new ArrayList<>();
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

    public static int stagesPlaced() {
        return stageCores.size();
    }

    private static volatile List<BlockPos> glowArms = List.of();
    private static volatile BlockPos storageRoomAt;

    public static void placeGlowPods(MinecraftServer server) {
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
                tendrils.putBoolean("started", true);
                // The clock starts at 100000 and the next step is at Long.MAX_VALUE. The clock
                // never reaches the next step, so the arms keep their base reach.
                tendrils.putLong("clock", 100000L);
                tendrils.putLong("nextStep", Long.MAX_VALUE);
                tendrils.putInt("reach", ColonyTendrils.armReachBase());
                data.put("tendrils", tendrils);
                CompoundTag held = new CompoundTag();
                held.putBoolean("heldForTests", true);
                data.put("worms", held);
                entity.load(data);
                entity.setBiomass(0L);
                entity.coreRoots().holdFullerForTests(true);
                entity.standStillForShowcase();
                glowCore = entity;
                for (ColonyTendrils.Column column : ColonyTendrils.columns(core, entity.coreId(),
                        ColonyTendrils.armReachBase())) {
                    BlockPos ground = new BlockPos(column.x(), core.getY() - 1, column.z());
                    // Only columns inside the 73-block-wide platform (GLOW_PLATFORM 36 on each
                    // side) whose ground is still grass become infested ground. The grass check
                    // leaves the floor and shell cells already placed untouched.
                    if (Math.abs(column.x() - core.getX()) <= GLOW_PLATFORM
                            && Math.abs(column.z() - core.getZ()) <= GLOW_PLATFORM
                            && level.getBlockState(ground).is(Blocks.GRASS_BLOCK)) {
                        set(ground, ModBlocks.INFESTED_GROUND.defaultBlockState());
                    }
                }
                LightPodBlock pod = (LightPodBlock) ModBlocks.LIGHT_POD;
                for (Map.Entry<BlockPos, Direction> spot : ColonyGlowPods.domeSpots(core).entrySet()) {
                    set(spot.getKey(), pod.pointing(spot.getValue()));
                }
                List<BlockPos> arms = ColonyGlowPods.armSpots(entity, level);
                for (BlockPos cell : arms) {
                    set(cell, pod.pointing(Direction.UP));
                }
                // A copy is kept, so the list handed out by glowArmPods is not the one built here.
                glowArms = List.copyOf(arms);
                ObriRoMod.LOGGER.info("Showcase: the glow pods placed round the Phase 4 Core at {}: 13 in the dome, {} on the arms",
                        core.toShortString(), arms.size());
            }
        }
    }

    public static BlockPos glowPos() {
        return origin.offset(GLOW_X, GLOW_UP, GLOW_Z);
    }

    public static List<BlockPos> glowArmPods() {
        // This is empty until the glow pods are placed.
        return glowCore == null ? List.of() : glowArms;
    }

    public static BlockPos grovePos() {
        return origin.offset(80, 12, -250);
    }

    public static BlockPos groveRootDisplay() {
        return grovePos().offset(16, 0, 3);
    }

    public static List<BlockPos> groveSpots() {
        // This is empty until the grove is placed.
        return groveCore == null ? List.of() : groveCore.grove().spots();
    }
}
