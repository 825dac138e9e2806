package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.LightPodBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyDeepRoot;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyGlowPods;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.FlowerHeadEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * A set of standing scenes to look at: held creatures, a built-up colony core, vein ground,
 * a root cut away down to bedrock and the flower on its stalk.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {

    /**
     * Every scene returns at once while level is null. origin is read only after that check, so
     * the two are expected to be set together.
     */
    private static ServerLevel level;
    private static BlockPos origin;

    /** A Guardian, a Wrapping Vine and an Ascended Tree, side by side, for Jade's eyes. */
    public static void placeJadeTrio(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = origin.offset(40, 0, -190);

        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian != null) {
            // The Guardian stands 6 blocks west of `at`, the vine at `at` and the tree 6 blocks
            // east. All three are centred on their blocks.
            guardian.moveTo(at.getX() - 6 + 0.5, at.getY(), at.getZ() + 0.5, 0.0f, 0.0f);
            guardian.yHeadRotO = 0.0f;
            guardian.yHeadRot = 0.0f;
            guardian.yBodyRotO = 0.0f;
            guardian.yBodyRot = 0.0f;
            // Each creature gets its own random core id, unrelated to any placed core.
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
        if (pig != null) {
            InfectedCarcassEntity tree = InfectedCarcassEntity.of(level, at.offset(6, 0, 0), pig, null);
            // 200 ticks is 10 seconds at 20 ticks per second.
            tree.bornTicksAgoForShowcase(200);
            level.addFreshEntity(tree);
        }

        ObriRoMod.LOGGER.info("Showcase: a Guardian, a Wrapping Vine and an Ascended Tree for Jade at {}", at.toShortString());
    }

    /**
     * These are the X offsets of the four Guardians along the row. The gaps grow from 8.5 to 9 to
     * 10.
     */
    public static final double[] SPECIES_AT = {0, 8.5, 17.5, 27.5};

    private static final List<CoreGuardianEntity> species = new ArrayList<>();

    /** The four Guardian species in one row, for looking at (see {@link #faceSpecies}). */
    public static void placeSpecies(MinecraftServer server) {
        faceSpecies(server, 0.0f);
    }

    /**
     * The same row, rebuilt to face {@code yaw}. yaw 0 faces south (+Z); 90 and 270 look along the row.
     */
    public static void faceSpecies(MinecraftServer server, float yaw) {
        if (level == null) return;
        BlockPos at = origin.offset(100, 0, -190);
        // The previous row is discarded first, so turning the row to a new yaw rebuilds it rather
        // than adding a second one.
        for (CoreGuardianEntity old : species) old.discard();
        species.clear();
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
            // The species number runs 1 to 4, one for each entry of SPECIES_AT.
            guardian.holdForShowcase(CoreGuardianEntity.State.HOME, i + 1, -1, false);
            species.add(guardian);
        }
        ObriRoMod.LOGGER.info("Showcase: the four Guardian spiders in a row at {}, facing {}", at.toShortString(), yaw);
    }

    private static final List<Mob> collidePigs = new ArrayList<>();
    @Nullable
    private static CoreGuardianEntity collideGuardian;

    public static final int COLLIDE_X = 70;
    public static final int COLLIDE_Z = -190;
    public static final int COLLIDE_PIGS = 8;

    /**
     * A held Guardian with eight pigs in a ring around it, each facing it; they are walked at it
     * by {@link #tickCollision}.
     */
    public static void placeCollision(MinecraftServer server) {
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

        // Only the list is cleared. Pigs from an earlier call stay in the level but are no longer
        // walked.
        collidePigs.clear();
        for (int i = 0; i < COLLIDE_PIGS; i++) {
            // The pigs stand 45° apart on a 4.5-block ring, and the ring is turned 0.2 rad (about
            // 11.5°), so no pig lies on an axis.
            double angle = Math.PI * 2 * i / COLLIDE_PIGS + 0.2;
            Pig pig = EntityType.PIG.create(level);
            // A pig that fails to be created is skipped, so the ring may hold fewer than
            // COLLIDE_PIGS. The log reports the actual count.
            if (pig == null) continue;
            double x = at.getX() + 0.5 + Math.cos(angle) * 4.5;
            double z = at.getZ() + 0.5 + Math.sin(angle) * 4.5;
            pig.moveTo(x, at.getY(), z, yawTo(x, z, at.getX() + 0.5, at.getZ() + 0.5), 0.0f);
            pig.addTag("core_colony_showcase");
            level.addFreshEntity(pig);
            collidePigs.add(pig);
        }
        ObriRoMod.LOGGER.info("Showcase: a Guardian I with {} pigs walked at it at {}", collidePigs.size(), at.toShortString());
    }

    private static void tickCollision(int tick) {
        // Nothing happens until a Guardian has been placed. After that, pigs are re-sent on every
        // tick divisible by 5, including tick 0, at speed 1.1.
        if (collideGuardian == null || tick % 5 != 0) return;
        // Every fifth tick, each living pig is sent walking at the Guardian again.
        for (Mob pig : collidePigs) {
            if (pig.isAlive()) {
                pig.getNavigation().moveTo(collideGuardian.getX(), collideGuardian.getY(), collideGuardian.getZ(), 1.1);
            }
        }
    }

    public static final int SAC_X = 130;
    public static final int SAC_Z = -250;
    public static final int SAC_UP = 12;
    public static final int SAC_PLATFORM = 14;

    @Nullable
    private static CoreBlockEntity sacCore;

    public static final int SAC_HOLD_TICKS = 150;

    /**
     * A Phase 8 dome raised on a platform, its core held still, with a Guardian growth grown on
     * the shell's inside.
     */
    public static void placeGuardianGrowth(MinecraftServer server) {
        // The scene is built once. While sacCore is set, further calls do nothing. sacCore is only
        // assigned after a successful load, so an early return at the block entity check leaves
        // the blocks placed and allows another try.
        if (level == null || sacCore != null) return;
        BlockPos core = sacPos();

        // No block drops while the scene's blocks are replaced.
        level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
        for (int dx = -SAC_PLATFORM; dx <= SAC_PLATFORM; dx++) {
            for (int dz = -SAC_PLATFORM; dz <= SAC_PLATFORM; dz++) {
                set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
                // Stone fills only the middle 19 by 19 columns, from the origin's Y up to just
                // under the dirt. With SAC_UP 12 that means origin Y to origin Y + 8. The outer
                // ring of the 29 by 29 platform has only its three top layers.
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
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), 3);
        if (!(level.getBlockEntity(core) instanceof CoreBlockEntity entity)) return;

        // Load the core as a colony already in its Guardians phase, every earlier step marked done.
        CompoundTag data = entity.saveWithoutMetadata();
        data.putString("phase", "GUARDIANS");
        for (String flag : new String[]{
            "initialized", "phaseTwoPopulation", "phaseThreePopulation", "phaseFourPopulation",
            "phaseFourInterior", "roofTurretIssued", "roofTurretInstalled"}) {
            data.putBoolean(flag, true);
        }
        // The whole shell counts as built.
        data.putInt("shellProgress", ColonyStructurePlanner.shell(core).size());
        // This replaces the whole "worms" tag with one that holds only heldForTests.
        CompoundTag held = new CompoundTag();
        held.putBoolean("heldForTests", true);
        data.put("worms", held);
        entity.load(data);
        // Biomass is set after load, because load would restore the saved amount.
        entity.setBiomass(0L);
        entity.coreRoots().holdFullerForTests(true);
        entity.standStillForShowcase();
        sacCore = entity;

        // Light pods on the dome's pod spots.
        LightPodBlock pod = (LightPodBlock) ModBlocks.LIGHT_POD;
        for (Map.Entry<BlockPos, Direction> spot : ColonyGlowPods.domeSpots(core).entrySet()) {
            set(spot.getKey(), pod.pointing(spot.getValue()));
        }

        // This returns false when the growth's spot is not free, and the log then says so.
        boolean grown = entity.phase8Creatures()
            .growForShowcase(entity, level, 0, SAC_HOLD_TICKS);
        ObriRoMod.LOGGER.info("Showcase: a Phase 8 dome at {} with its Guardian growth on the shell's inside: {}",
            core.toShortString(), grown ? entity.phase8Creatures().growth().cells().size() + " cells" : "its spot was not free");
    }

    /**
     * Splits the Guardian growth open and holds the newest Guardian in its emerging pose.
     */
    public static void openGuardianGrowth(MinecraftServer server) {
        if (level == null || sacCore == null) {
            return;
        }
        // There is nothing to open while no growth exists.
        if (sacCore.phase8Creatures().growth() == null) {
            return;
        }
        sacCore.phase8Creatures().openGrowthNowForTests(sacCore, level);
        List<UUID> ids = sacCore.phase8Creatures().guardians();
        // The last id in the list is taken as the newest Guardian. Its pose is held for
        // SAC_HOLD_TICKS, which is 150 ticks or 7.5 seconds at 20 ticks per second.
        if (!ids.isEmpty() && level.getEntity(ids.get(ids.size() - 1)) instanceof CoreGuardianEntity hatching) {
            hatching.emergeHoldForShowcase(SAC_HOLD_TICKS);
        }
        ObriRoMod.LOGGER.info("Showcase: the Guardian growth split open; {} Guardian(s)", ids.size());
    }

    public static BlockPos sacPos() {
        return origin.offset(SAC_X, SAC_UP, SAC_Z);
    }

    public static final int VEINS_X = 260;
    public static final int VEINS_Z = -250;
    public static final int VEINS_UP = 8;
    public static final int VEINS_HALF = 12;

    /**
     * Vein ground next to the natural blocks it replaces, part of it dead and grey.
     */
    public static void placeVeins(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = origin.offset(VEINS_X, 0, VEINS_Z);

        // A block of grass, dirt, stone and deepslate, turned to veins past a wavy edge; one
        // corner of the veins is dead.
        ColonyVeins.Kind[] kinds = ColonyVeins.Kind.values();
        for (int dx = -VEINS_HALF; dx < VEINS_HALF; dx++) {
            for (int dz = -VEINS_HALF; dz <= 0; dz++) {
                // The edge threshold is -2 plus a floor of 2.5·sin(...), which lands between -5
                // and 0. So columns with dx >= 0 always turn to veins, and columns with dx < -5
                // never do.
                boolean ours = dx >= -2 + (int) Math.floor(2.5 * Math.sin(dz * 0.9 + dx * 0.3));
                // The dead corner covers dx 8 to 11 and dz -5 to 0, a 4 by 6 patch. It is always
                // on the vein side, because dx >= 8 is past any edge.
                boolean grey = ours && dx >= VEINS_HALF - 4 && dz >= -5;
                for (int dy = 0; dy < 8; dy++) {
                    // From the bottom up, dy 0 to 2 is deepslate, 3 to 4 is stone, 5 to 6 is dirt
                    // and 7 is grass.
                    Block natural = dy == 7 ? Blocks.GRASS_BLOCK
                        : dy >= 5 ? Blocks.DIRT
                        : (dy >= 3 ? Blocks.STONE : Blocks.DEEPSLATE);
                    BlockState state = natural.defaultBlockState();
                    if (ours) {
                        state = ColonyVeins.withDead(ColonyVeins.kindOf(state).block().defaultBlockState(), grey);
                    }
                    set(at.offset(dx, dy, dz), state);
                }
            }
        }
        // A strip of sand, gravel, planks, clay and terracotta, part of it turned to veins.
        for (int dx = -VEINS_HALF; dx < VEINS_HALF; dx++) {
            // The strip sits one block below `at` and starts at dz 2, leaving a one-block gap
            // after the vein block.
            for (int dz = 2; dz <= 7; dz++) {
                BlockPos ground = at.offset(dx, -1, dz);
                // The first two rows are sand and the next two are gravel. On the last two, even
                // dx gets planks and odd dx gets clay when dx % 3 is 0, otherwise terracotta.
                // Java's % keeps the sign, so dx -3 gives clay and dx -1 gives terracotta.
                Block natural = dz <= 3 ? Blocks.SAND
                    : dz <= 5 ? Blocks.GRAVEL
                    : (dx & 1) == 0 ? Blocks.OAK_PLANKS : ((dx % 3) == 0 ? Blocks.CLAY : Blocks.TERRACOTTA);
                // dz is at least 2 here, so dz % 2 is 0 or 1. The vein edge is at dx -2 on even
                // rows and dx -1 on odd rows.
                boolean ours = dx >= -2 + (dz % 2);
                set(ground, ours ? ColonyVeins.veinFor(natural.defaultBlockState()) : natural.defaultBlockState());
            }
        }

        // A short fence row on the strip.
        for (int dx = 4; dx <= 8; dx++) {
            set(at.offset(dx, 0, 7), Blocks.OAK_FENCE.defaultBlockState());
        }

        // kinds is used only for the count in this log line.
        ObriRoMod.LOGGER.info("Showcase: the vein kinds' land at {} ({} kinds)", at.toShortString(), kinds.length);
    }

    public static final int ROOT_X = 300;
    public static final int ROOT_Z = -250;
    public static final int ROOT_UP = 34;
    public static final int ROOT_HALF = 10;
    public static final int ROOT_DEEPSLATE = 15;
    public static final int ROOT_CAVE = 16;

    /**
     * The deep root, grown down to bedrock through a slab that is then cut away in front of it.
     */
    public static void placeRootCutaway(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = origin.offset(ROOT_X, 0, ROOT_Z);

        // A slab of bedrock, deepslate and stone with a cave through the stone.
        for (int dx = -ROOT_HALF; dx <= ROOT_HALF; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = 0; dy < ROOT_UP; dy++) {
                    Block block = dy == 0 ? Blocks.BEDROCK
                        : dy < ROOT_DEEPSLATE ? Blocks.DEEPSLATE : Blocks.STONE;
                    // The cave is three blocks tall (dy 16 to 18) and seven wide (|dx| <= 3), and
                    // it runs through the full depth of the slab. Below it, bedrock sits at dy 0,
                    // deepslate at 1 to 14 and stone at 15 to 33.
                    if (dy >= ROOT_CAVE && dy < ROOT_CAVE + 3 && Math.abs(dx) <= 3) {
                        block = Blocks.AIR; // the cave
                    }
                    set(at.offset(dx, dy, dz), block.defaultBlockState());
                }
            }
        }

        // Infested ground on top, and the root grown down from under it.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                set(at.offset(dx, ROOT_UP, dz), ModBlocks.INFESTED_GROUND.defaultBlockState());
            }
        }
        set(at.offset(0, ROOT_UP - 1, 0), ColonyVeins.Kind.ROOTED_STONE.block().defaultBlockState());
        ColonyDeepRoot root = ColonyDeepRoot.growForShowcase(level, at.offset(0, ROOT_UP - 2, 0), 200);

        // Clear the front half of the slab, all but the root's own blocks.
        HashSet<Long> keep = new HashSet<>();
        for (long key : root.cells()) keep.add(key);
        for (int dx = -ROOT_HALF; dx <= ROOT_HALF; dx++) {
            // Only dz 1 to 4 are cleared. The dz 0 slice through the root's centre and the back
            // half stay standing, and the bedrock layer at dy 0 is never touched.
            for (int dz = 1; dz <= 4; dz++) {
                // dy reaches ROOT_UP, so the infested ground at dz 1 to 2 is cleared as well.
                for (int dy = 1; dy <= ROOT_UP; dy++) {
                    BlockPos cell = at.offset(dx, dy, dz);
                    if (!keep.contains(cell.asLong())) {
                        set(cell, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        ObriRoMod.LOGGER.info("Showcase: the root to bedrock at {}: {} layers, reached {}, {} side-root blocks",
            at.toShortString(), root.layers(), root.reached(), root.sideCells().size());
    }

    public static final int STALK_X = 380;
    public static final int STALK_Z = -250;
    public static final int STALK_HEIGHT = 100;

    @Nullable
    private static CoreBlockEntity stalkCore;

    public static BlockPos stalkPos() {
        return origin.offset(STALK_X, 0, STALK_Z);
    }

    /**
     * A Phase 9 colony: a dome whose core is hatched, held still and set rising, with its bloom
     * grown.
     */
    public static void placeStalk(MinecraftServer server) {
        // Once stalkCore is set, this is a one-time build like the Phase 8 dome. stalkCore is only
        // assigned after the bloom has grown.
        if (level == null || stalkCore != null) return;
        BlockPos core = stalkPos();

        // No block drops while the scene's blocks are replaced.
        level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -14; dz <= 14; dz++) {
                set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        for (BlockPos cell : ColonyDome.floorCells(core)) {
            set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
        }
        for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(core)) {
            set(placement.pos(), placement.state(core));
        }
        level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), 3);
        if (!(level.getBlockEntity(core) instanceof CoreBlockEntity entity)) return;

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
        entity.hatchForDebug();
        // This runs after load, so the loaded REVELATION phase is replaced by RISING once the core
        // has hatched.
        entity.setPhaseForDebug(ColonyPhase.RISING);

        LightPodBlock pod = (LightPodBlock) ModBlocks.LIGHT_POD;
        for (Map.Entry<BlockPos, Direction> spot : ColonyGlowPods.domeSpots(core).entrySet()) {
            set(spot.getKey(), pod.pointing(spot.getValue()));
        }

        // The bloom grown in one sweep.
        entity.bloom().growAllForShowcase(entity, level, 100);
        stalkCore = entity;
        ObriRoMod.LOGGER.info("Showcase: a Phase 9 colony at {}: {}", core.toShortString(), entity.bloom().status(entity));
    }

    /**
     * Clears shell, mesh and pods from one side of the seat (positive Z), so the inside shows.
     */
    public static void cutAwayBulb(MinecraftServer server) {
        if (level == null || stalkCore == null) return;
        BlockPos seat = stalkCore.seat();
        // The box spans dx -9 to 9, dz 1 to 9 and dy -1 to 9 around the seat. Only shell, mesh and
        // the two pod blocks are removed, so the dz 0 slice stays.
        int r = 9;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = 1; dz <= r; dz++) {
                for (int dy = -1; dy <= r; dy++) {
                    BlockPos cell = seat.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(cell);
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
        if (level == null || stalkCore == null) return;
        // The head can be null, which the log reports as its chunk not being ready.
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
        if (level == null || stalkCore == null) return;
        FlowerHeadEntity head = stalkCore.bloom().awakening().head();
        // The flower must already be open. Without a head this does nothing.
        if (head == null) return;
        head.tell(stalkCore.coreId(), 1.0f, open, 1.0f, eye, false, 128);
        head.holdForShowcase(lookAt);
    }

    /**
     * The bloom turns grey and the flower shuts its eye, held looking straight up.
     */
    public static void flowerDies(MinecraftServer server) {
        if (level == null || stalkCore == null) return;
        // The bloom greys even when there is no head to close.
        stalkCore.bloom().greyForShowcase(stalkCore, level);
        FlowerHeadEntity head = stalkCore.bloom().awakening().head();
        if (head == null) return;
        head.tell(stalkCore.coreId(), 1.0f, 0.0f, 0.0f, FlowerHeadEntity.Eye.SHUT, true, 128);
        // The target point is 100 blocks straight above the head.
        head.holdForShowcase(head.position().add(0, 100, 0));
    }

    /** Rain or a clear sky, held for a long while. */
    public static void rainForShowcase(MinecraftServer server, boolean rain) {
        if (level == null) return;
        if (rain) {
            // These are clear time, rain time, raining and thundering. 1,000,000 ticks is about
            // 13.9 hours of play at 20 ticks per second.
            level.setWeatherParameters(0, 1_000_000, true, false);
        } else {
            level.setWeatherParameters(1_000_000, 0, false, false);
            // Without this, the rain level would fade out over several ticks.
            level.setRainLevel(0); // clear at once
        }
    }

    /**
     * A miasma puff just above {@link #miasmaAt}, under the open sky; at full strength while it
     * rains.
     */
    public static void puffMiasmaUnderTheSky(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = miasmaAt();
        Vec3 mouth = new Vec3(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5);
        // The strength is 1 while it rains and 0 otherwise.
        ColonyCarcasses.seeds(level, mouth, ColonyCarcasses.miasmaRadius(1),
            level.isRaining() ? 1.0f : 0.0f);
    }

    /** Sets the level's time of day. */
    public static void setDayTime(MinecraftServer server, long time) {
        if (level != null) {
            level.setDayTime(time);
        }
    }

    private static void face(Mob mob, float yaw, float pitch) {
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setXRot(pitch);
    }

    /** The yaw that faces from (fromX, fromZ) toward (toX, toZ). */
    private static float yawTo(double fromX, double fromZ, double toX, double toZ) {
        // atan2 gives radians with 0 along +X, and multiplying by about 57.3 turns them into
        // degrees. Minecraft's yaw 0 faces +Z, so 90 is taken off. For example, a target straight
        // south gives atan2(1, 0) = 90°, which becomes yaw 0. A pig 4.5 east of its target gives
        // atan2(0, -4.5) = 180°, which becomes yaw 90, facing west.
        return (float) (Mth.atan2(toZ - fromZ, toX - fromX) * 57.2957763671875) - 90.0f;
    }
}
