package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.MessageCapsuleBlockEntity;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.colony.RoomMaterialPalette;
import dev.obriro.colony.RoomPlacement;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.registry.ModBlocks;
import java.util.BitSet;
import java.util.List;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {
    // The Stage 4 Core that placeTendrils sets up; null until it stands.
    private static CoreBlockEntity tendrilCore;

    // The clock the tendrils are told to reach, and the clock they have reached (-1 while they
    // have not started). tickTendrils steps at most 20 ticks a call toward the target, so a long
    // jump is spread over many server ticks.
    private static long tendrilTarget;
    private static volatile long tendrilClock = -1;

    private static volatile Stage stage;
    private static ServerLevel level;
    private static BlockPos origin;

    private static CoreWorkerEntity worker;
    private static CoreBruteEntity brute;
    private static CoreBargeEntity barge;
    private static Zombie target;

    // The centre of the storage room that placeRooms builds. Null until it stands.
    private static volatile BlockPos storageRoomAt;

    public static void placeTendrils(MinecraftServer server) {
        // This runs once, and only after a stage level exists.
        if (level == null || tendrilCore != null) return;
        BlockPos core = tendrilsPos();
        // This turns off block drops for the whole level, and nothing here turns them back on.
        level.getGameRules().getRule(GameRules.RULE_DOBLOCKDROPS).set(false, server);

        // A square of grass on dirt round the Core, with a column of stone under its middle
        // reaching down to the stage's height.
        int span = 40;
        int outcrop = 11;
        for (int dx = -span; dx <= span; dx++) {
            for (int dz = -span; dz <= span; dz++) {
                set(core.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
                set(core.offset(dx, -2, dz), Blocks.DIRT.defaultBlockState());
                set(core.offset(dx, -3, dz), Blocks.DIRT.defaultBlockState());
                if (Math.abs(dx) <= outcrop && Math.abs(dz) <= outcrop) {
                    // The column runs from the origin's height up to four below the Core, just
                    // under the third dirt layer. With the Core 46 above the origin, that is 43
                    // layers. If the Core sat no higher than the origin plus 3, no stone would be
                    // placed.
                    for (int y = origin.getY(); y < core.getY() - 3; y++) {
                        set(new BlockPos(core.getX() + dx, y, core.getZ() + dz), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
        // A diagonal strip of water to the south-west of the Core.
        for (int dx = -20; dx <= 0; dx++) {
            for (int dz = 0; dz <= 20; dz++) {
                // The axes turned by 45 degrees: "along" grows toward the south-west and "across"
                // measures off that diagonal. For example dx = -12, dz = 12 gives along 16.97 and
                // across 0, which is water; dx = -20, dz = 20 gives along 28.3, which is not.
                double along = (-dx + dz) / Math.sqrt(2);
                double across = (dx + dz) / Math.sqrt(2);
                // This keeps a band about 3 blocks thick and 7 wide, some 17 blocks out from the
                // Core.
                if (along >= 15.5 && along <= 18.5 && Math.abs(across) <= 3.5) {
                    set(core.offset(dx, -1, dz), Blocks.WATER.defaultBlockState());
                }
            }
        }
        tree(TreeFeatures.OAK, core.offset(-11, 0, -11), 15L);

        // The dome's infested floor and its finished shell.
        for (BlockPos cell : ColonyDome.floorCells(core)) set(cell, ModBlocks.INFESTED_GROUND.defaultBlockState());
        for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(core)) {
            set(placement.pos(), placement.state(core));
        }

        // A Stage 4 Core whose save starts at the revelation, every earlier step marked done.
        level.setBlock(core, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 4), 3);
        // If no block entity stands there, tendrilCore stays null and a later call tries the whole
        // site again.
        if (level.getBlockEntity(core) instanceof CoreBlockEntity entity) {
            // The save is read, edited and loaded back, so the Core takes on the new state through
            // its own loading.
            CompoundTag data = entity.saveWithoutMetadata();
            data.putString("phase", "REVELATION");
            for (String done : new String[]{"initialized", "phaseTwoPopulation", "phaseThreePopulation",
                    "phaseFourPopulation", "phaseFourInterior", "roofTurretIssued", "roofTurretInstalled"}) {
                data.putBoolean(done, true);
            }
            // Matching the shell's full size marks the shell as built, which agrees with the
            // blocks placed above.
            data.putInt("shellProgress", ColonyStructurePlanner.shell(core).size());
            // The Core claims the 3x3 chunks round it.
            ChunkPos center = new ChunkPos(core);
            long[] chunks = new long[9];
            int at = 0;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // Nine entries, one for each chunk in the 3x3 square.
                chunks[at++] = ChunkPos.asLong(center.x + dx, center.z + dz);
            }
            CompoundTag claims = new CompoundTag();
            claims.putLongArray("chunks", chunks);
            data.put("claims", claims);
            entity.load(data);
            tendrilCore = entity;
            ObriRoMod.LOGGER.info("Showcase: the tendrils' site placed round the Stage 4 Core at {}", core.toShortString());
        }
    }

    // Sets the clock the tendrils are to reach; tickTendrils does the stepping.
    public static void advanceTendrils(MinecraftServer server, long clock) {
        tendrilTarget = clock;
    }

    // Where the tendrils' Core stands, measured from the stage's origin.
    public static BlockPos tendrilsPos() {
        return origin.offset(-96, 46, -96);
    }

    private static void tickTendrils() {
        if (tendrilCore.isRemoved()) return;
        ColonyTendrils tendrils = tendrilCore.tendrils();
        // Each call runs at most 20 tendril ticks, and none until the tendrils have started, so a
        // target 1000 ticks ahead takes at least 50 calls to reach.
        for (int extra = 0; extra < 20 && tendrils.started() && tendrils.clock() < tendrilTarget; extra++) {
            tendrils.tick(tendrilCore, level);
        }
        // Published for other threads through the volatile field; it stays -1 until the tendrils
        // have started.
        tendrilClock = tendrils.started() ? tendrils.clock() : -1;
    }

    // Clears the stone column under the Core, leaving only infested ground, so the root can be
    // seen from the side.
    public static void cutAwayRoot(MinecraftServer server) {
        if (tendrilCore == null) return;
        BlockPos core = tendrilCore.seat();
        int outcrop = 11;
        for (int dx = -outcrop; dx <= outcrop; dx++) {
            for (int dz = -outcrop; dz <= outcrop; dz++) {
                for (int y = origin.getY(); y < core.getY() - 3; y++) {
                    BlockPos cell = new BlockPos(core.getX() + dx, y, core.getZ() + dz);
                    // Infested ground, such as the dome's floor, is kept. Every other block in the
                    // 23x23 column becomes air.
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
        return storageRoomAt;
    }

    // Plans a storage room beside the tendrils' Core, places its blocks at once and saves it on
    // the Core as a complete room.
    public static void placeRooms(MinecraftServer server) {
        // This runs once, and only after the tendrils' Core stands.
        if (tendrilCore == null || storageRoomAt != null) return;
        BlockPos core = tendrilCore.seat();
        for (ColonyRoomType type : ColonyRoomType.values()) {
            // If no site is found, a warning is logged and no room is placed.
            ColonyRoomProject room = ColonyStructurePlanner.planStorageRoom(level, core, RoomMaterialPalette.QUARTZ_ACCENTED, List.of()).orElse(null);
            if (room == null) {
                ObriRoMod.LOGGER.warn("Showcase: no site for the {}", type.label());
                break;
            }
            List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(room).placements();
            // Which placements this build set, saved as the colony's own work.
            BitSet placed = new BitSet();
            for (int i = 0; i < placements.size(); i++) {
                RoomPlacement placement = placements.get(i);
                BlockState existing = level.getBlockState(placement.pos());
                // Cells that already hold the right block are skipped and left unmarked, so
                // placedByColony records only the blocks this build set.
                if (placement.isSatisfiedBy(existing)) continue;
                // Terrain support only goes into air or replaceable cells.
                if (placement.policy() == RoomPlacement.Policy.TERRAIN_SUPPORT
                        && !(existing.isAir() || existing.canBeReplaced())) continue;
                ColonyStructurePlanner.placeRoomBlock(level, placement);
                // Bit i matches index i in the placements list.
                placed.set(i);
            }
            CompoundTag saved = room.save();
            saved.putString("state", "COMPLETE");
            // Progress equal to the placement count marks every placement as done.
            saved.putInt("progress", placements.size());
            saved.putLongArray("placedByColony", placed.toLongArray());
            // The same read, edit and load round trip as for the Core's phase.
            CompoundTag data = tendrilCore.saveWithoutMetadata();
            data.put("storageRoom", saved);
            tendrilCore.load(data);
            storageRoomAt = room.center();
        }
        if (storageRoomAt != null) ObriRoMod.LOGGER.info("Showcase: the storage room placed round the tendrils' Core at {}", storageRoomAt.toShortString());
    }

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
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        BlockState glass = Blocks.GLASS.defaultBlockState();
        BlockState stone = Blocks.COBBLESTONE.defaultBlockState();
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) {
            boolean edgeX = x == 0 || x == 4;
            boolean edgeZ = z == 0 || z == 4;
            // Plank floor inside, cobblestone under the walls.
            set(corner.offset(x, -1, z), (!edgeX && !edgeZ) ? planks : stone);
            for (int y = 0; y <= 2; y++) {
                BlockState state = Blocks.AIR.defaultBlockState();
                if (edgeX && edgeZ) state = log;
                else if (edgeX || edgeZ) state = (y == 1 && (x == 2 || z == 2)) ? glass : planks;
                set(corner.offset(x, y, z), state);
            }
        }
        // The door replaces the plank and glass in the middle of the east wall. The torch hangs on
        // the plank beside it, outside.
        BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.WEST);
        set(corner.offset(4, 0, 2), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(corner.offset(4, 1, 2), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        set(corner.offset(5, 1, 1), Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.EAST));
        // The gable roof: stairs up both slopes, slabs along the ridge and the gable ends
        // filled with planks.
        BlockState north = stair(Direction.SOUTH);
        BlockState south = stair(Direction.NORTH);
        for (int x = -1; x <= 5; x++) {
            set(corner.offset(x, 2, -1), north);
            set(corner.offset(x, 3, 0), north);
            set(corner.offset(x, 4, 1), north);
            set(corner.offset(x, 5, 2), Blocks.OAK_SLAB.defaultBlockState());
            set(corner.offset(x, 4, 3), south);
            set(corner.offset(x, 3, 4), south);
            set(corner.offset(x, 2, 5), south);
        }
        // The gable ends at x = 0 and x = 4 fill the triangle under the stairs.
        for (int x : new int[]{0, 4}) {
            for (int z = 1; z <= 3; z++) set(corner.offset(x, 3, z), planks);
            set(corner.offset(x, 4, 2), planks);
        }
    }

    private static BlockState stair(Direction facing) {
        return Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    // A small round mound of dirt topped with grass.
    private static void hill(BlockPos middle) {
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            // Height falls off with distance r from the middle: r = 0 gives 3, r = 1 gives 2, r =
            // 2 rounds 1.5 up to 2, r = 3 gives 1, and r = 4 gives 0. The corners come out
            // negative and get no blocks.
            int height = (int) Math.round(3.2 - 0.85 * Math.sqrt(dx * dx + dz * dz));
            for (int y = 0; y < height; y++) set(middle.offset(dx, y, dz), y == height - 1 ? grass : dirt);
            // Tufts grow only on the lower rings, at heights 1 and 2. Java's % keeps the sign, so
            // negative multiples of 4 also pass.
            if (height > 0 && height < 3 && (dx * 3 + dz) % 4 == 0) {
                set(middle.offset(dx, height, dz), Blocks.SHORT_GRASS.defaultBlockState());
            }
        }
        // A birch on the crest.
        tree(TreeFeatures.BIRCH, middle.above(3), 14L);
    }

    // Grows one of the game's own configured tree features at the spot, warning if it fails.
    private static void tree(ResourceKey<ConfiguredFeature<?, ?>> kind, BlockPos at, long seed) {
        Optional<Holder.Reference<ConfiguredFeature<?, ?>>> feature = level.registryAccess()
                .registryOrThrow(Registries.CONFIGURED_FEATURE).getHolder(kind);
        // A missing feature and a failed placement both leave grown false. The fixed seed grows
        // the same tree each time.
        boolean grown = feature.isPresent() && feature.get().value().place(level, level.getChunkSource().getGenerator(),
                RandomSource.create(seed), at);
        if (!grown) ObriRoMod.LOGGER.warn("Showcase: the tree at {} did not grow", at.toShortString());
    }

    private static void set(BlockPos pos, BlockState state) {
        // Only clients are told of the change. Neighbouring blocks get no update from it.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    // A still, helmeted zombie for the turret to aim at, facing the stage's Core. The barge and
    // the brute are posed as if attacking it.
    public static void spawnTarget(MinecraftServer server) {
        if (level == null) return;
        // Only one living target at a time.
        if (target != null && target.isAlive()) return;
        Zombie zombie = EntityType.ZOMBIE.create(level);
        if (zombie == null) return;
        double x = origin.getX() + 15.5;
        double z = origin.getZ() - 3.5;
        // It faces the centre of the stage's Core cell, origin + (8, 0, 0). From (15.5, -3.5) that
        // lies 7 east and 4 north, about 8.06 blocks away.
        float chase = yawTo(x, z, origin.getX() + 8.5, origin.getZ() + 0.5);
        zombie.moveTo(x, origin.getY(), z, chase, 0.0f);
        face(zombie, chase, 0.0f);
        // Without AI the zombie stays where it is posed.
        zombie.setNoAi(true);
        ItemStack helmet = new ItemStack(Items.IRON_HELMET);
        // An unbreakable helmet does not wear down under turret fire. The false hides the
        // unbreakable line in its tooltip.
        helmet.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        zombie.setItemSlot(EquipmentSlot.HEAD, helmet);
        // Kept from despawning while the shot runs.
        zombie.setPersistenceRequired();
        zombie.addTag("core_colony_showcase");
        level.addFreshEntity(zombie);
        target = zombie;
        // The barge turns to the zombie's eyes and draws its weapon; the brute turns aggressive.
        if (barge != null && barge.isAlive()) {
            Vec3 eye = target.getEyePosition();
            double dx = eye.x - barge.getX(), dy = eye.y - barge.getEyeY(), dz = eye.z - barge.getZ();
            // This converts radians to degrees (180/pi). The sign is flipped because a positive
            // pitch looks down, so a target above the barge's eyes gives a negative pitch.
            float barrel = (float) (-Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.295776F);
            face(barge, yawTo(barge.getX(), barge.getZ(), eye.x, eye.z), barrel);
            barge.setAggressive(true);
            barge.startUsingItem(InteractionHand.MAIN_HAND);
        }
        if (brute != null && brute.isAlive()) brute.setAggressive(true);
        ObriRoMod.LOGGER.info("Showcase: zombie target placed at {}, 8 blocks from the turret", target.blockPosition());
    }

    public static void removeTarget(MinecraftServer server) {
        if (target != null && target.isAlive()) target.kill();
        target = null;
        if (barge != null && barge.isAlive()) {
            barge.stopUsingItem();
            barge.setAggressive(false);
            // A yaw of 180 faces north.
            face(barge, 180, 0);
        }
        if (brute != null && brute.isAlive()) brute.setAggressive(false);
        ObriRoMod.LOGGER.info("Showcase: zombie target removed; the turret hides again after 5 s with nothing to target");
    }

    public static void turnPosed(MinecraftServer server, float yaw) {
        for (Mob mob : new Mob[]{worker, brute, barge}) {
            if (mob != null && mob.isAlive()) face(mob, yaw, 0.0f);
        }
    }

    public static void callMeteor(MinecraftServer server) {
        if (level == null) return;
        BlockPos spot = origin.offset(-3, 0, -22);
        // The meteor may be null, and the log reports that case.
        MeteorEntity meteor = MeteorEntity.callDown(level, spot).meteor();
        ObriRoMod.LOGGER.info("Showcase: meteor called down to {} ({})", spot.toShortString(),
                meteor == null ? "no ticking sky to fly from: the Core was set at once"
                        : "starting at " + meteor.blockPosition().toShortString());
    }

    public static final int[] WAVE_PIGS = {6, 10, 15, 22};
    public static final int CAPSULE_X = 10;
    public static final int CAPSULE_Z = -140;
    public static final int CAPSULE_FALL_WEST = 14;
    public static final int CAPSULE_FALL_AGE = 44;
    public static final int NAMED_X = 10;
    public static final int NAMED_Z = -190;
    public static final int NAMED_APART = 3;
    public static final int JADE_X = 40;
    public static final int JADE_Z = -190;
    public static final int JADE_APART = 6;
    public static final int SPECIES_X = 100;
    public static final int SPECIES_Z = -190;

    // Pigs without goals, standing east of the meteor spot at the WAVE_PIGS distances,
    // alternately north and south of its line.
    public static void placeWavePigs(MinecraftServer server) {
        if (level == null) return;
        for (int i = 0; i < WAVE_PIGS.length; i++) {
            Pig pig = EntityType.PIG.create(level);
            if (pig != null) {
                // Pigs stand 6, 10, 15 and 22 blocks east of the meteor spot at origin + (-3, 0,
                // -22). Their z offsets alternate: -20, -24, -20, -24.
                BlockPos at = origin.offset(-3 + WAVE_PIGS[i], 0, -22 + (i % 2 == 0 ? 2 : -2));
                // A yaw of 90 faces west, toward the meteor spot.
                pig.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 90.0f, 0.0f);
                // With no goals left, the pigs do not wander from their marks.
                pig.goalSelector.removeAllGoals(goal -> true);
                level.addFreshEntity(pig);
            }
        }
    }

    // Puts the capsule's note in every player's first hotbar slot, selects it and opens it.
    public static void openNote(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.setGameMode(GameType.CREATIVE);
            // The note has to be in the main hand before openItemGui. Slot 0 is therefore
            // selected, filled, and the client is told of the selection and the inventory first.
            player.getInventory().selected = 0;
            ItemStack note = MessageCapsule.note();
            player.getInventory().setItem(0, note);
            player.connection.send(new ClientboundSetCarriedItemPacket(0));
            player.containerMenu.broadcastChanges();
            player.openItemGui(note, InteractionHand.MAIN_HAND);
        }
    }

    // Drives every player mad from the stage's Core, or takes the madness away.
    public static void madden(MinecraftServer server, boolean mad) {
        if (level == null || stage == null) return;
        // The stage's Core stands 8 east of its origin. If no Core block entity is there, a null
        // id is passed on.
        BlockPos core = stage.origin().offset(8, 0, 0);
        UUID id = level.getBlockEntity(core) instanceof CoreBlockEntity found ? found.coreId() : null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.setGameMode(GameType.CREATIVE);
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
        BlockPos ground = stageOrigin.offset(-4, -1, -136);
        // The capsule lands on top of the ground block, at the bottom centre of the cell above it.
        // It falls from 18 blocks west and 48 up.
        Vec3 landing = Vec3.atBottomCenterOf(ground.above());
        return new MessageCapsule.Spot(ground, Direction.EAST, 3, landing.add(-18.0, 48.0, 0.0));
    }

    // One capsule crashed on the ground and one held mid-fall.
    public static void placeCapsule(MinecraftServer server) {
        if (level == null) return;
        BlockPos ground = origin.offset(CAPSULE_X, -1, CAPSULE_Z);
        // A fixed seed gives the same crash each time. If crash returns null, the log reads
        // "nowhere".
        BlockPos cell = MessageCapsule.crash(level, ground, Direction.EAST, 4, RandomSource.create(7L));
        MessageCapsuleEntity.frozen(level, capsuleFallSpot(origin), CAPSULE_FALL_AGE);
        ObriRoMod.LOGGER.info("Showcase: a Message Capsule crashed at {} and one held mid-air",
                cell == null ? "nowhere" : cell.toShortString());
    }

    public static void openCapsule(MinecraftServer server) {
        if (level == null) return;
        // This looks one block above the ground cell given to crash. If no capsule block entity is
        // there, no menu opens.
        BlockPos cell = origin.offset(CAPSULE_X, 0, CAPSULE_Z);
        if (level.getBlockEntity(cell) instanceof MessageCapsuleBlockEntity capsule) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.setGameMode(GameType.CREATIVE);
                player.openMenu(capsule);
            }
        }
    }

    // Two carcass trees side by side: one grown from a named pig, one from the first player.
    public static void placeNamedTrees(MinecraftServer server) {
        if (level == null) return;
        Pig pig = EntityType.PIG.create(level);
        if (pig == null) return;
        pig.setCustomName(Component.literal("Wilbur"));
        // The two trees stand 6 apart, 3 each side of the NAMED point. The pig is never added to
        // the level and serves only as the carcass's source.
        InfectedCarcassEntity named = InfectedCarcassEntity.of(level, origin.offset(NAMED_X - NAMED_APART, 0, NAMED_Z), pig, null);
        named.bornTicksAgoForShowcase(200);
        level.addFreshEntity(named);
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // Only the first player in the list gets a tree, and none if nobody is online.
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
}
