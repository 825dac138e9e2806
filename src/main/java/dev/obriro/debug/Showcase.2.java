package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.CoreSaplingBlock;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.SubCoreEggBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyOffering;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.GrownRoomShapes;
import dev.obriro.colony.RoomPlacement;
import dev.obriro.entity.CoreBoltEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.OfferingTendrilEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/** The showcase scenes staged for the debug shots. */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {

    /** A frozen egg with the looks laid out round it: an offering tendril, two bolts,
     *  the chests, the sapling row, a grown tree and the art wall. */
    public static void placeLooks(MinecraftServer server) {
        // Nothing is placed while level is null; every spot below is an offset from origin.
        if (level == null) return;
        BlockPos at = origin.offset(84, 0, 18);
        level.setBlock(at, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 2), Block.UPDATE_ALL);
        // A posed worker with a tendril reaching to take its bread, held in place.
        if (level.getBlockEntity(at) instanceof CoreBlockEntity core) {
            core.standStillForShowcase();
            Mob host = posedAt(ModEntities.WORKER, 84.5, 20.6, 0, ItemStack.EMPTY);
            OfferingTendrilEntity tendril = OfferingTendrilEntity.reachFor(level, core,
                    ColonyOffering.source(core), host, new ItemStack(Items.BREAD, 3));
            tendril.holdForShowcase(13);
            tendril.addTag("core_colony_showcase");
            level.addFreshEntity(tendril);
            // two bolts beside the egg, the second with its flag set
            for (int n = 0; n < 2; n++) {
                // The bolts stand 4.5 blocks west of the egg and 1.4 blocks apart along z, both at
                // yaw 180.
                CoreBoltEntity bolt = CoreBoltEntity.forShowcase(level,
                        new Vec3(at.getX() - 4.5, at.getY() + 1.4, at.getZ() + 0.5 + n * 1.4),
                        180.0F, n == 1);
                bolt.addTag("core_colony_showcase");
                level.addFreshEntity(bolt);
            }
            // The chests: a single infested one shown open, a double one from its two
            // halves, and a plain chest beside them.
            BlockPos chest = at.offset(4, 0, 0);
            level.setBlock(chest, ModBlocks.INFESTED_CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
            // Block event 1 on a chest sets its count of open viewers, so a count of 1 shows the
            // lid open although no player has it open.
            level.blockEvent(chest, ModBlocks.INFESTED_CHEST, 1, 1);
            // For a south-facing chest the RIGHT half pairs with its east neighbour and the LEFT
            // half with its west one. So RIGHT goes at x+6 and LEFT at x+7; swapped, they show as
            // two unjoined halves.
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
            // The cast needs the first sapling in the list to be a CoreSaplingBlock, or placing
            // the looks throws.
            CoreSaplingBlock tendrilSapling = (CoreSaplingBlock) ModBlocks.CORE_SAPLINGS.get(0);
            level.setBlock(tree, tendrilSapling.defaultBlockState(), Block.UPDATE_ALL);
            // The loop stops as soon as the block there is no longer the sapling, so a tree that
            // grows early is not advanced again. The seeds 1014 to 1025 make the outcome the same
            // on every run. If none of the twelve tries grows it, a sapling is left standing.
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
        if (level == null) return;
        BlockPos at = origin.offset(84, 0, 18);
        // a 7-long, 3-wide strip of live ground, and a dead one just east of it
        for (int x = 0; x < 7; x++) {
            for (int z = -1; z <= 1; z++) {
                // Both strips lie one block down, under the entities' feet, on z+40..z+42. The
                // live one covers x+0..x+6, the dead one x+8..x+14, with a one-block gap at x+7.
                level.setBlock(at.offset(x, -1, 41 + z),
                        ModBlocks.INFESTED_GROUND.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(at.offset(8 + x, -1, 41 + z), ModBlocks.INFESTED_GROUND
                        .defaultBlockState().setValue(InfestedGroundBlock.DEAD, true), Block.UPDATE_ALL);
            }
        }
        // two worms on wavy paths along +x, one over each strip
        for (int n = 0; n < 2; n++) {
            List<Vec3> path = new ArrayList<>();
            for (int i = 0; i <= 6; i++) {
                // Seven points, one block apart, run from x+0.5 to x+6.5 over a strip; the 8 * n
                // offset puts the second worm over the dead strip. z sways up to 0.55 either side
                // of the strip's middle row. The y of +0.26 lifts the path just above the ground's
                // top face.
                path.add(new Vec3(at.getX() + 8 * n + 0.5 + i, at.getY() + 0.26,
                        at.getZ() + 41 + 0.5 + 0.55 * Math.sin(i * 1.15)));
            }
            CoreWormEntity worm = CoreWormEntity.forShowcase(level, path, n == 1);
            worm.addTag("core_colony_showcase");
            level.addFreshEntity(worm);
        }
        placePlantMites(server);
        ObriRoMod.LOGGER.info("Showcase: the plant shots (worms, Mites) placed south of {}", at.toShortString());
    }

    /** Three Mites held in the air off to the side, the middle one a little further south. */
    public static void placePlantMites(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = origin.offset(77, 0, 59);
        for (int i = 0; i < 3; i++) {
            // The side Mites sit 1.2 blocks either side of the middle one, which is pushed 0.4
            // further along +z. A Mite that comes back null is skipped.
            CoreMiteEntity mite = CoreMiteEntity.heldForShowcase(level, new Vec3(
                    at.getX() + 0.5 + (i - 1) * 1.2, at.getY() + 1.4, at.getZ() + 0.5 + (i == 1 ? 0.4 : 0.0)));
            if (mite != null) {
                mite.addTag("core_colony_showcase");
                level.addFreshEntity(mite);
            }
        }
    }

    /** Fires the spike burst over the plant shots' ground. */
    public static void plantBurst(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = origin.offset(84, 0, 18);
        CoreBoltEntity.spikeBurst(level, at.getX() + 3 + 0.5, at.getY() + 1.2, at.getZ() + 48 + 0.5);
    }

    /** The art wall of framed items, the blocks along the floor and the ground patches behind. */
    private static void placeRotArt(BlockPos at) {
        // a shell wall fifteen wide and three tall for the frames to hang on
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 3; y++) {
                // The wall stands at z+16; the frames hang one block south of it, at z+17, facing
                // south.
                level.setBlock(at.offset(x, y, 16), ModBlocks.CORE_SHELL.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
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
        // Only low's length bounds the loop, so high needs at least as many entries (both have ten
        // now) or the loop throws.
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
        for (int n = 0; n < row.length; n++) {
            // Blocks are set every other tile, x+0, x+2 up to x+12, so each one stands apart.
            level.setBlock(at.offset(2 * n, 0, 19), row[n], Block.UPDATE_ALL);
        }
        // Two 7x7 patches on z+29..z+35: live on x+0..x+6, dead on x+8..x+14.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                level.setBlock(at.offset(x, -1, 29 + z),
                        ModBlocks.INFESTED_GROUND.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(at.offset(8 + x, -1, 29 + z),
                        ModBlocks.INFESTED_GROUND.defaultBlockState()
                        .setValue(InfestedGroundBlock.DEAD, true), Block.UPDATE_ALL);
            }
        }
    }

    private static void rotFrame(BlockPos at, Item item) {
        // A frame facing south at this spot hangs on the block to its north, the shell wall.
        ItemFrame frame = new ItemFrame(level, at, Direction.SOUTH);
        frame.setItem(new ItemStack(item), false);
        // Invulnerable so the frames stay up while the shots are taken.
        frame.setInvulnerable(true);
        frame.addTag("core_colony_showcase");
        level.addFreshEntity(frame);
    }

    /** Where the looks' frozen egg stands. */
    public static BlockPos looksAt() {
        // Must stay equal to the spot placeLooks and placePlantShots build round.
        return origin.offset(84, 0, 18);
    }

    /** Where the grown storage room is placed. */
    public static BlockPos grownAt() {
        return origin.offset(140, 0, 10);
    }

    /** A frozen egg and a grown storage room beside it, the room's gate toward the egg. */
    public static void placeGrownRooms(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = grownAt();
        // the egg stands fourteen blocks west of the room
        BlockPos eggPos = at.west(14);
        level.setBlock(eggPos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), Block.UPDATE_ALL);
        if (level.getBlockEntity(eggPos) instanceof CoreBlockEntity core) {
            core.standStillForShowcase();
        }
        // growShape reads each cell when it reaches it, so a placement earlier in the list changes
        // whether a later one on the same cell is allowed.
        growShape(GrownRoomShapes.placements(ColonyRoomType.STORAGE, at, eggPos));
        ObriRoMod.LOGGER.info("Showcase: the grown rooms placed: the bulb storage room at {} (its gate toward the egg at {})",
                at.toShortString(), eggPos.toShortString());
    }

    /** Sets each placement, skipping the cells its policy does not allow: terrain
     *  support only into air or replaceable blocks, ground only over grass or dirt. */
    private static void growShape(java.util.List<RoomPlacement> placements) {
        for (RoomPlacement placement : placements) {
            BlockState here = level.getBlockState(placement.pos());
            boolean ok = switch (placement.policy()) {
                // Terrain support never overwrites a solid block, ground is only laid over grass
                // or dirt, and any other policy is always set.
                case TERRAIN_SUPPORT -> here.isAir() || here.canBeReplaced();
                case GROUND -> here.is(Blocks.GRASS_BLOCK) || here.is(Blocks.DIRT);
                default -> true;
            };
            if (ok) level.setBlock(placement.pos(), placement.state(), Block.UPDATE_ALL);
        }
    }

    /** Where the SubCore floats. */
    public static BlockPos subCoreAt() {
        return origin.offset(150, 44, 70);
    }

    /** Where the row of SubCore eggs starts. */
    public static BlockPos subCoreEggsAt() {
        return origin.offset(164, 0, 92);
    }

    /** A SubCore with its Core 36 blocks west: both on grass pads, the roots and the cord
     *  between them, its circling Mites, its eggs at every crack and a worker carrying one. */
    public static void placeSubCore(MinecraftServer server) {
        if (level == null) return;
        BlockPos sub = subCoreAt();
        // placeCarcass finds this Core again by subCoreAt().west(36), so the two offsets must
        // change together.
        BlockPos corePos = sub.west(36);
        // a 9x9 grass pad over dirt under each of the two
        for (BlockPos middle : List.of(sub, corePos)) {
            // Each pad is grass at y-1 over two layers of dirt, 81 columns from -4 to +4 each way.
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    level.setBlock(middle.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(middle.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(middle.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        level.setBlock(corePos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 5), Block.UPDATE_ALL);
        if (level.getBlockEntity(corePos) instanceof CoreBlockEntity core) {
            core.standStillForShowcase();
            BlockState vein = ModBlocks.INFESTED_GROUND.defaultBlockState();
            // the Core's own roots, then the roots toward the SubCore
            for (int k = 1; k <= ColonyTendrils.rootDepth(); k++) {
                for (BlockPos cell : ColonyTendrils.rootLayer(corePos, core.coreId(), k)) {
                    level.setBlock(cell, vein, Block.UPDATE_ALL);
                }
            }
            for (int k = 1; k <= ColonySubCores.rootDepth(); k++) {
                for (BlockPos cell : ColonySubCores.rootLayer(corePos, sub, k)) {
                    level.setBlock(cell, vein, Block.UPDATE_ALL);
                }
            }
            // the cord joining the two root systems, filled only where there is air
            List<BlockPos> cord = ColonySubCores.openCord(
                    ColonySubCores.rootAxis(corePos, sub, ColonySubCores.cordFrom()),
                    ColonyTendrils.rootAxis(corePos, core.coreId(), ColonySubCores.cordTo()));
            // The air check keeps the cord from overwriting roots, pads or other blocks already
            // there.
            for (BlockPos middle : cord) {
                for (BlockPos cell : ColonySubCores.slice(middle)) {
                    if (level.getBlockState(cell).isAir()) {
                        level.setBlock(cell, vein, Block.UPDATE_ALL);
                    }
                }
            }
            // create can return null, hence the check; the cast needs SUB_CORE to make
            // CoreSubCoreEntity.
            CoreSubCoreEntity subCore = (CoreSubCoreEntity) ModEntities.SUB_CORE.create(level);
            if (subCore != null) {
                subCore.moveTo(sub.getX() + 0.5, sub.getY(), sub.getZ() + 0.5, 0.0F, 0.0F);
                subCore.addTag("core_colony_showcase");
                level.addFreshEntity(subCore);
            }
            for (int i = 0; i < ColonySubCores.mites(); i++) {
                CoreMiteEntity mite = CoreMiteEntity.circlingForShowcase(level, sub, i);
                if (mite != null) {
                    mite.addTag("core_colony_showcase");
                    level.addFreshEntity(mite);
                }
            }
            // one egg for each crack stage, two blocks apart
            BlockPos eggs = subCoreEggsAt();
            // Cracks 0 to 3 go at east 0, 2, 4 and 6.
            for (int crack = 0; crack <= 3; crack++) {
                level.setBlock(eggs.east(2 * crack),
                        ModBlocks.SUB_CORE_EGG.defaultBlockState().setValue(SubCoreEggBlock.CRACK, crack),
                        Block.UPDATE_ALL);
            }
            Mob carrier = posedAt(ModEntities.WORKER, 161.5, 92.5, 0, new ItemStack(ModBlocks.SUB_CORE_EGG_ITEM));
            face(carrier, 0.0F, 0.0F);
            ObriRoMod.LOGGER.info("Showcase: the SubCore placed at {} (its Core at {}, the cord {} long), its eggs from {}",
                    sub.toShortString(), corePos.toShortString(), cord.size(), eggs.toShortString());
        }
    }

    /** Where the Infected Carcass lies. */
    public static BlockPos carcassAt() {
        return origin.offset(186, 0, 100);
    }

    /** A villager's carcass with the veins round it and, when the SubCore's Core stands,
     *  its worms and trail. */
    public static void placeCarcass(MinecraftServer server) {
        if (level == null) return;
        BlockPos carcass = carcassAt();
        InfectedCarcassEntity cocoon = InfectedCarcassEntity.ofKind(level, carcass, EntityType.VILLAGER, false, null);
        // Aged 200 ticks, ten seconds at 20 ticks a second, the same span the developing carcass
        // is logged as taking to grow.
        cocoon.bornTicksAgoForShowcase(200);
        level.addFreshEntity(cocoon);
        // infested ground on each column's surface, with the block above it cleared
        int veins = 0;
        for (ColonyCarcasses.Column column : ColonyCarcasses.columns()) {
            BlockPos ground = ColonyCarcasses.groundOf(level, carcass, carcass.getX() + column.dx(),
                    carcass.getZ() + column.dz());
            // A column where groundOf finds nothing is skipped and not counted in veins.
            if (ground == null) {
                continue;
            }
            if (!level.getBlockState(ground.above()).isAir()) {
                level.setBlock(ground.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            level.setBlock(ground, ModBlocks.INFESTED_GROUND.defaultBlockState(), Block.UPDATE_ALL);
            veins++;
        }
        int worms = 0;
        // This finds a Core only if placeSubCore has already run; otherwise worms and trail are
        // logged as 0.
        if (level.getBlockEntity(subCoreAt().west(36)) instanceof CoreBlockEntity core) {
            core.carcasses().formForShowcase(core, level, carcass, cocoon, 3, carcass.offset(40, 0, -16), 12);
            // at(carcass) is null when no carcass record was formed there; that counts as no
            // worms.
            worms = core.carcasses().at(carcass) == null ? 0 : core.carcasses().at(carcass).wormIds().size();
        }
        int trail = level.getBlockEntity(subCoreAt().west(36)) instanceof CoreBlockEntity core1
                && core1.carcasses().at(carcass) != null ? core1.carcasses().at(carcass).trail().size() : 0;
        ObriRoMod.LOGGER.info("Showcase: the Infected Carcass placed at {}, {} veins round it, {} worms, its trail {} blocks",
                carcass.toShortString(), veins, worms, trail);
    }

    public static final List<EntityType<?>> COCOON_KINDS = List.of(EntityType.RABBIT, EntityType.CHICKEN,
            EntityType.PIG, EntityType.VILLAGER, EntityType.IRON_GOLEM, EntityType.RAVAGER);

    /** The i-th spot of the carcass row, eight blocks apart and centred on the carcass's x. */
    public static BlockPos cocoonRowAt(int i) {
        // With six kinds the integer half is 3, so i = 0..5 gives x offsets -24..+16: x 162 to
        // 202, with i = 3 on the carcass's 186.
        return origin.offset(186 + (i - COCOON_KINDS.size() / 2) * 8, 0, 108);
    }

    public static BlockPos greyCocoonAt() {
        // Ten blocks west of the carcass's x; the developing one stands ten blocks east.
        return origin.offset(176, 0, 115);
    }

    public static BlockPos developingCocoonAt() {
        return origin.offset(196, 0, 115);
    }

    /** A grown carcass of each kind in a row, and a villager's held grey. */
    public static void placeCocoons(MinecraftServer server) {
        if (level == null) return;
        for (int i = 0; i < COCOON_KINDS.size(); i++) {
            // The row is on z 108, eight blocks past the carcass.
            InfectedCarcassEntity cocoon = InfectedCarcassEntity.ofKind(level, cocoonRowAt(i), COCOON_KINDS.get(i),
                    false, null);
            cocoon.bornTicksAgoForShowcase(200);
            level.addFreshEntity(cocoon);
        }
        InfectedCarcassEntity grey = InfectedCarcassEntity.ofKind(level, greyCocoonAt(), EntityType.VILLAGER, false,
                null);
        grey.bornTicksAgoForShowcase(200);
        grey.holdGreyForShowcase();
        level.addFreshEntity(grey);
        ObriRoMod.LOGGER.info("Showcase: {} carcass trees in a row from {}, a grey one at {}",
                COCOON_KINDS.size(), cocoonRowAt(0).toShortString(), greyCocoonAt().toShortString());
    }

    /**
     * This shares cocoonRowAt, whose centring comes from COCOON_KINDS' size. Both lists are six
     * long, and the two rows take the same spots.
     */
    public static final List<EntityType<?>> UPRIGHT_KINDS = List.of(EntityType.TURTLE, EntityType.COW,
            EntityType.SPIDER, EntityType.VILLAGER, EntityType.RABBIT, EntityType.PIG);
    public static final int MIASMA_X = 186;
    public static final int MIASMA_Z = 124;
    private static Holder<Biome> beforeMiasmaBiome;
    public static final int CAPTURED_X = 168;
    public static final int CAPTURED_Z = 124;
    public static final int DRAG_X = 164;
    public static final int DRAG_Z = 131;
    public static final int DRAG_LOOP = 320;
    public static final int DRAG_WAIT = 30;
    public static final double DRAG_LANE = 6.5;
    public static final double DRAG_TURN_RADIUS = 1.5;
    public static final double DRAG_DOWN = 5.0;
    public static final double DRAG_SPEED = 0.11;
    public static final double DRAG_BACK = 0.6;
    private static Mob dragWorker;
    private static int dragTick;
    public static final int TREES_X = 200;
    public static final int TREES_Z = 124;
    public static final int FOSSIL_X = 224;
    public static final int FOSSIL_Z = 124;
    public static final int PLANT_HEARTS_X = 104;
    public static final int PLANT_HEARTS_Z = -32;
    public static final int VINES_X = 40;
    public static final int VINES_Z = -60;
    public static final int VINES_STEP = 5;
    public static final int VINES_UPGRADE_AT = 6;
    public static final int VINES_HANG_AT = 11;
    public static final int VINES_STRUGGLE_AT = 14;

    /** A grown carcass of each upright kind, on the same row spots as the cocoons. */
    public static void placeUprightRow(MinecraftServer server) {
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
        if (level == null) return;
        // Not aged like the others, so it starts from the beginning of its growth.
        level.addFreshEntity(InfectedCarcassEntity.ofKind(level, developingCocoonAt(), EntityType.VILLAGER, false, null));
        ObriRoMod.LOGGER.info("Showcase: a villager's carcass just formed at {} (its tree grows over 10 s)",
                developingCocoonAt().toShortString());
    }

    public static BlockPos miasmaAt() {
        // The same spot as MIASMA_X and MIASMA_Z; change them together.
        return origin.offset(186, 0, 124);
    }

    private static ServerLevel level;
    private static BlockPos origin;
    private static CoreWorkerEntity worker;
}
