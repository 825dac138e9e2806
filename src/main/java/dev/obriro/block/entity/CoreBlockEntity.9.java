package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.colony.ColonyDeadVeins;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyRoadNetwork;
import dev.obriro.colony.ColonyRoomGrower;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.RoomConstructionState;
import dev.obriro.colony.RoomPlacement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobQueue;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.ai.CoreRoadWork;
import dev.obriro.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {
    private ColonyJobQueue jobQueue = new ColonyJobQueue();
    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;

    private final ColonyDome dome = new ColonyDome();

    private final ColonyDeadVeins deadVeins = new ColonyDeadVeins();

    private final ColonyRoomSalvage roomSalvage = new ColonyRoomSalvage();
    private final ColonyTemporaryWays temporaryWays = new ColonyTemporaryWays();

    private final ColonyRoomGrower roomGrower = new ColonyRoomGrower();
    private ColonyRoadNetwork roadNetwork = new ColonyRoadNetwork();
    private ColonyRoomProject storageRoom;

    @Nullable
    private UUID oldRoomBuildJob;
    private boolean oldWorkToDrop;
    @Nullable
    private BlockPos seat;

    // Cancels open jobs from older saves for work the colony no longer does.
    private void dropOldWork(long now) {
        // The flag is cleared first, so the cleanup runs once even if nothing matches.
        oldWorkToDrop = false;
        int dropped = 0;
        for (ColonyJob job : jobQueue.snapshot()) {
            if (job.state().isTerminal()) {
                continue;
            }
            // A missing target or one outside core_colony yields an empty path, which none of the
            // path checks below match.
            String path = job.targetId() != null && "core_colony".equals(job.targetId().getNamespace())
                    ? job.targetId().getPath()
                    : "";
            String reason = null;
            // && binds tighter than ||, so the description test applies only to BUILD jobs.
            if (job.id().equals(oldRoomBuildJob)
                    || job.type() == ColonyJobType.BUILD && ROOM_BUILD_JOBS.contains(job.description())
                    || isStorageRoomRequest(job.description())) {
                reason = "The rooms grow by themselves now: no Worker builds one";
            } else if (job.type() == ColonyJobType.CRAFT
                    || job.type() == ColonyJobType.SMELT
                    || path.startsWith("place_station_")
                    || path.startsWith("furnace_")
                    || path.startsWith("produce_")
                    || path.startsWith("handcraft_")) {
                reason = "The colony crafts and smelts nothing any more";
            } else if (path.equals("tend_room")) {
                reason = "The tree farm is gone: the grove took its place";
            } else if (path.equals("crafter_input")
                    || "Power the Core Crafter for one Minecraft day".equals(job.description())) {
                reason = "The Grafting Root needs no ingredients and no XP";
            } else if (path.equals("maintenance_torch") || path.equals("maintenance_lantern")) {
                reason = "The Core grows its own light now: no torches, no lanterns";
            } else if (path.equals("gift_block")) {
                reason = "A plant takes no gifts: the gift blocks are gone";
            }
            if (reason != null) {
                jobQueue.cancel(job.id(), now, reason);
                dropped++;
            }
        }
        // The stored id is needed only for this one pass.
        oldRoomBuildJob = null;
        if (dropped > 0) {
            ObriRoMod.LOGGER.info("An older save's work of what is gone was dropped ({} jobs)", dropped);
            setChanged();
        }
    }

    private static boolean isStorageRoomRequest(String description) {
        return "Build the first functional storage room".equals(description)
                || "Core Crafter feedstock for the storage room".equals(description)
                || "Core Crafter road and foundation feedstock".equals(description)
                || "Craft storage-room chests".equals(description)
                || "Roman storage-room pillars".equals(description)
                || "Core Crafter quartz feedstock".equals(description)
                || "Storage-room capacity".equals(description)
                || "Build the tree farm".equals(description)
                || "Build the farm".equals(description)
                || "Build the armory".equals(description)
                || "Build the bedroom".equals(description)
                || "Build the observatory".equals(description)
                || "A bucket to fill for the farm's water".equals(description);
    }

    public BlockPos roomSupplySource(Item item) {
        // Without a storage source for the item, supplies come from the seat.
        return storageSource(item).orElse(seat());
    }

    public boolean hasFunctionalStorageRoom() {
        // A damaged room still counts as functional; any other state, or no room, does not.
        return storageRoom != null && (storageRoom.state() == RoomConstructionState.COMPLETE
                || storageRoom.state() == RoomConstructionState.DAMAGED);
    }

    public boolean isReservedRoomConstruction(BlockPos pos) {
        // Cells are reserved only while the storage room exists but is not yet functional;
        // afterwards nothing is held back.
        if (storageRoom != null && !hasFunctionalStorageRoom()
                && (storageRoom.bounds().contains(pos)
                        || ColonyStructurePlanner.roomPlacementsAt(storageRoom, pos).length > 0)) {
            return true;
        }
        return false;
    }

    public boolean isColonyStorage(BlockPos pos) {
        return usableColonyStoragePositions().contains(pos);
    }

    public boolean grewRoomBlock(BlockPos pos, BlockState state) {
        for (ColonyRoomProject room : rooms()) {
            int[] indices = ColonyStructurePlanner.roomPlacementsAt(room, pos);
            if (indices.length == 0) {
                continue;
            }
            List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(room).placements();
            for (int index : indices) {
                // A block counts only if the colony placed that blueprint index and the given
                // state still satisfies it.
                if (room.wasPlacedByColony(index) && placements.get(index).isSatisfiedBy(state)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isColonyRoomBlock(BlockPos pos) {
        if (pos != null && level != null
                && roomSalvage.entry(pos)
                        .filter(entry -> ColonyRoomSalvage.matches(entry, level.getBlockState(pos)))
                        .isPresent()) {
            return true;
        }
        if (pos != null && level != null) {
            if (hasFunctionalStorageRoom()) {
                List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(storageRoom).placements();
                for (int index : ColonyStructurePlanner.roomPlacementsAt(storageRoom, pos)) {
                    RoomPlacement placement = placements.get(index);
                    // Road placements whose road was retired no longer count as room blocks.
                    if (storageRoom.wasPlacedByColony(index)
                            && (placement.role() != RoomPlacement.Role.ROAD
                                    || !storageRoom.roadRetired(pos))
                            && placement.isSatisfiedBy(level.getBlockState(pos))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public List<BlockPos> colonyStoragePositions() {
        return hasFunctionalStorageRoom() ? storageRoom.storagePositions() : List.of();
    }

    public List<BlockPos> usableColonyStoragePositions() {
        if (storageRoom == null || level == null) {
            return List.of();
        }
        // Once functional, every planned storage position is returned without checking the world.
        if (hasFunctionalStorageRoom()) {
            return storageRoom.storagePositions();
        }
        List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(storageRoom).placements();
        List<BlockPos> usable = new ArrayList<>();
        for (int index = 0; index < placements.size(); index++) {
            RoomPlacement placement = placements.get(index);
            // Before that, a storage cell is usable only if the colony placed it, its chunk is
            // loaded, the block matches the plan and it holds a Container.
            if (placement.role() == RoomPlacement.Role.STORAGE
                    && storageRoom.wasPlacedByColony(index)
                    && level.hasChunkAt(placement.pos())
                    && placement.isSatisfiedBy(level.getBlockState(placement.pos()))
                    && level.getBlockEntity(placement.pos()) instanceof Container) {
                usable.add(placement.pos());
            }
        }
        return List.copyOf(usable);
    }

    /**
     * Sums stack counts, not slots: two stacks of 64 give 128.
     */
    public int bulbItemCount() {
        if (level == null) {
            return 0;
        }
        int count = 0;
        for (BlockPos pos : usableColonyStoragePositions()) {
            if (level.getBlockEntity(pos) instanceof Container container) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    count += container.getItem(slot).getCount();
                }
            }
        }
        return count;
    }

    public String bulbLensLine() {
        String heading = ColonyRoomType.STORAGE.label() + ": ";
        String status = roomStatusLine();
        // The room line's heading is cut, giving for example "12 items; grown 40/40 at ..."
        // instead of repeating the storage label.
        return bulbItemCount() + " items; "
                + (status.startsWith(heading) ? status.substring(heading.length()) : status);
    }

    public String roomStatusLine() {
        if (storageRoom == null) {
            return ColonyRoomType.STORAGE.label()
                    + ": not planned (requires five full sealed Core slots)";
        }
        String line = roomLine(storageRoom, buildingRoom());
        if (roomGrower.toTakeBack() > 0) {
            line += "; taking back " + roomGrower.toTakeBack()
                    + " blocks of a moved room";
        }
        return line;
    }

    private String roomLine(
            ColonyRoomProject room,
            @Nullable ColonyRoomProject building) {
        int all = ColonyStructurePlanner.roomBlueprint(room).placements().size();
        String heading = room.type().label() + ": ";
        String progress = room.progress() + "/" + all;
        String location = " at " + room.center().toShortString();
        if (roomStands(room)) {
            ArrayList<String> notes = new ArrayList<>();
            String damage = roomGrower.brokenNote(room);
            if (!damage.isEmpty()) {
                notes.add(damage);
            }
            return heading + "grown " + progress + location
                    + (notes.isEmpty() ? "" : " (" + String.join("; ", notes) + ")");
        }
        if (room.state() == RoomConstructionState.BLOCKED) {
            return heading + "blocked " + progress
                    + " (no new site found yet)" + location;
        }
        String waiting = roomGrower.growingNote(room);
        if (room == building) {
            return heading + "growing " + progress
                    + (waiting == null ? "" : " (" + waiting + ")") + location;
        }
        if (waiting != null) {
            return heading + "next " + progress + " (" + waiting + ")" + location;
        }
        // With no waiting note, the room is shown as queued behind the one growing, or behind
        // "room growing" when none is.
        return heading + "next " + progress + " (once the "
                + (building == null ? "room growing" : building.type().label().toLowerCase()) + " has grown)"
                + location;
    }

    public ColonyRoadNetwork roadNetwork() {
        return roadNetwork;
    }

    public void recordRoadTravel(Entity unit, BlockPos floor) {
        // Travel counts only after the reveal and only for this colony's units. An owned segment
        // that is no longer a road block is dropped instead of credited.
        if (!phase.revealed() || !ownsUnit(unit) || level == null || !level.hasChunkAt(floor)) {
            return;
        }
        if (roadNetwork.owns(floor)) {
            if (!roadBlock(level.getBlockState(floor))) {
                forgetRoad(floor);
                return;
            }
        } else if (!canBuildTrafficRoad(floor)) {
            return;
        }
        roadNetwork.recordTraffic(floor, level.getGameTime());
        setChanged();
    }

    public void forgetRoad(BlockPos pos) {
        if (roadNetwork.removeSegment(pos)) {
            setChanged();
        }
    }

    public static boolean roadBlock(BlockState state) {
        return state.is(ColonyVeins.TAG) || state.is(ModBlocks.CORE_COBBLESTONE);
    }

    public boolean laidGround(BlockPos pos) {
        return roadNetwork.owns(pos) || dome.floorOrPorch(this, pos) || isColonyRoomBlock(pos);
    }

    public List<BlockPos> laidGroundCells() {
        ArrayList<BlockPos> all = new ArrayList<>(roadNetwork.ownedSegments());
        all.addAll(dome.laidCells(this));
        for (ColonyRoomProject room : rooms()) {
            if (!roomStands(room)) {
                continue;
            }
            for (RoomPlacement placement : ColonyStructurePlanner.roomBlueprint(room).placements()) {
                // Only the infested-ground placements of standing rooms count as laid ground.
                if (placement.state().is(ModBlocks.INFESTED_GROUND)) {
                    all.add(placement.pos());
                }
            }
        }
        return all;
    }

    public boolean canBuildTrafficRoad(BlockPos pos) {
        // Squared distances: roads grow only between 9 and 64 blocks from the seat (81 = 9², 4096
        // = 64²). Cells inside the storage room's bounds and cells holding a block entity are
        // refused.
        if (level == null
                || pos == null
                || !level.hasChunkAt(pos)
                || !level.hasChunkAt(pos.above())
                || pos.distSqr(seat()) < 81.0
                || pos.distSqr(seat()) > 4096.0
                || storageRoom != null && storageRoom.bounds().contains(pos)
                || level.getBlockEntity(pos) != null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // Support cells skip the ground-type checks below, because they are air or other
        // replaceable blocks under an owned road.
        if (roadSupportCell(pos)) {
            return true;
        }
        boolean replaceableBusyWay = temporaryWays.busy(pos) && !state.isAir();
        // Existing veins are refused; the busy-way flag above matters only when the vein test
        // fails.
        if (state.is(ColonyVeins.TAG)) {
            return false;
        }
        // Only plain dirt-type ground or an occupied temporary way can become road, and the cell
        // above must hold no fluid and have no collision.
        return (state.is(Blocks.DIRT)
                        || state.is(Blocks.GRASS_BLOCK)
                        || state.is(Blocks.DIRT_PATH)
                        || state.is(Blocks.COARSE_DIRT)
                        || replaceableBusyWay)
                && level.getFluidState(pos.above()).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }

    private boolean roadSupportCell(BlockPos pos) {
        if (level == null
                || !roadNetwork.owns(pos.above())
                || !level.getFluidState(pos).isEmpty()
                || !level.getBlockState(pos).canBeReplaced()) {
            return false;
        }
        // A cell counts as support only if something solid lies within 3 blocks below, so bridges
        // never hang over a deeper drop.
        for (int offset = 1; offset <= 3; offset++) {
            BlockPos below = pos.below(offset);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void maintainRoadWork() {
        if (!phase.revealed() || !(level instanceof ServerLevel server)) {
            return;
        }
        long now = server.getGameTime();
        for (ColonyJob job : jobQueue.snapshot()) {
            if (CoreRoadWork.BUILD.equals(job.targetId()) && !job.state().isTerminal()) {
                jobQueue.cancel(job.id(), now, "The roads grow from biomass now");
            }
        }
        for (BlockPos pos : roadNetwork.ownedSegments()) {
            if (!server.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = server.getBlockState(pos);
            // Cobblestone road cells from older saves become infested ground; owned cells that are
            // neither veins nor cobblestone leave the network.
            if (state.is(ModBlocks.CORE_COBBLESTONE)) {
                server.setBlock(pos, roadGround(), 3);
            } else if (!state.is(ColonyVeins.TAG)) {
                forgetRoad(pos);
            }
        }
        // Open road jobs already queued count toward the cap of 4 new reclaim jobs.
        int active = (int) jobQueue.snapshot().stream()
                .filter(job -> CoreRoadWork.isRoadJob(job) && !job.state().isTerminal())
                .count();
        for (BlockPos pos : roadNetwork.staleSegments(now, 16)) {
            if (active >= 4) {
                break;
            }
            if (server.hasChunkAt(pos) && addRoadJob(pos, true, now)) {
                active++;
            }
        }
        int grown = 0;
        for (ColonyRoadNetwork.TrafficCandidate candidate : roadNetwork.trafficCandidates(
                now,
                12,
                16)) {
            if (grown >= 4) {
                break;
            }
            if (!canBuildTrafficRoad(candidate.pos()) || !growRoad(server, candidate.pos(), now)) {
                continue;
            }
            grown++;
            // Fill the air beneath a new road segment down to solid ground.
            BlockPos bridge = candidate.pos().below();
            // This only works because growRoad has just registered the cell above: roadSupportCell
            // needs roadNetwork to own pos.above(). The shared grown counter caps surface and
            // bridge cells together at 4 per call.
            while (grown < 4
                    && roadSupportCell(bridge)
                    && growRoad(server, bridge, now)) {
                grown++;
                bridge = bridge.below();
            }
        }
    }

    private boolean growRoad(ServerLevel server, BlockPos pos, long now) {
        BlockState replaced = server.getBlockState(pos);
        // A living entity blocks growth only in a replaceable cell, where the new block would
        // enclose it. The check comes before spendBiomass so a refusal costs nothing.
        if (replaced.canBeReplaced()
                && !server.getEntitiesOfClass(LivingEntity.class, new AABB(pos), LivingEntity::isAlive)
                        .isEmpty()) {
            return false;
        }
        if (!spendBiomass(ColonyRoomGrower.growCost())) {
            return false;
        }
        // A temporary way block is dropped as items only if it is still the recorded block;
        // anything else is overwritten without drops.
        if (temporaryWays.contains(pos) && replaced.is(temporaryWays.recorded(pos))) {
            temporaryWays.forget(this, pos);
            Block.dropResources(replaced, server, pos);
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        server.setBlock(pos, roadGround(), 3);
        Vec3 center = Vec3.atCenterOf(pos);
        server.sendParticles(
                ParticleTypes.SCULK_CHARGE_POP,
                center.x,
                center.y + 0.5,
                center.z,
                4,
                0.35,
                0.2,
                0.35,
                0.02);
        server.playSound(
                null,
                pos,
                SoundEvents.SCULK_BLOCK_SPREAD,
                SoundSource.BLOCKS,
                0.5F,
                0.8F + server.random.nextFloat() * 0.3F);
        roadNetwork.registerPlaced(pos, now);
        // Every room is told, so rooms that retired this road position take it back.
        for (ColonyRoomProject room : rooms()) {
            room.renewRoad(pos);
        }
        setChanged();
        return true;
    }

    private boolean addRoadJob(BlockPos pos, boolean reclamation, long now) {
        // Only reclaim jobs are ever queued; road building has no job form.
        if (!reclamation) {
            return false;
        }
        // At most one open road job per destination.
        if (jobQueue.snapshot().stream()
                .anyMatch(job -> !job.state().isTerminal()
                        && CoreRoadWork.isRoadJob(job)
                        && pos.equals(job.destination()))) {
            return false;
        }
        ColonyJob job = ColonyJob.builder(UUID.randomUUID(), coreActor(), ColonyJobType.MINE, 1)
                .targetId(CoreRoadWork.RECLAIM)
                .itemId(BuiltInRegistries.ITEM.getKey(Items.DIRT))
                .destination(pos)
                .createdAtTick(now)
                .priority(ColonyJobPriority.CONVENIENCE)
                .maxRetries(16)
                .description("Physically reuse an unused road after five days")
                .build();
        jobQueue.add(job, now);
        setChanged();
        return true;
    }

    public void dropRoadBuildJob(ColonyJob job) {
        if (level == null
                || job == null
                || !CoreRoadWork.BUILD.equals(job.targetId())
                || job.state().isTerminal()) {
            return;
        }
        jobQueue.cancel(job.id(), level.getGameTime(), "The roads grow from biomass now");
        setChanged();
    }

    public boolean performRoadWork(CoreWorkerEntity worker, ColonyJob job) {
        // False means nothing was done: wrong level side, foreign unit, non-road job, unreachable
        // target, or a job this worker has not claimed.
        if (!(level instanceof ServerLevel server)
                || !ownsUnit(worker)
                || !CoreRoadWork.isRoadJob(job)
                || !canReach(worker, job.destination())
                || claimedJob(worker).filter(claim -> claim.id().equals(job.id())).isEmpty()) {
            return false;
        }
        BlockPos pos = job.destination();
        boolean reclamation = CoreRoadWork.RECLAIM.equals(job.targetId());
        if (reclamation && (!roadNetwork.owns(pos) || !roadBlock(server.getBlockState(pos)))) {
            forgetRoad(pos);
            jobQueue.cancel(job.id(), server.getGameTime(), "Road is no longer colony-owned");
            setChanged();
            return true;
        }
        // A reclaim is valid only while the segment is still stale; Integer.MAX_VALUE removes any
        // count limit so fresh traffic anywhere cancels the job.
        if (reclamation
                && !roadNetwork.staleSegments(server.getGameTime(), Integer.MAX_VALUE).contains(pos)) {
            jobQueue.cancel(job.id(), server.getGameTime(), "Traffic returned before the road was reclaimed");
            setChanged();
            return true;
        }
        // Any road job other than a reclaim is cancelled; true means the job was dealt with, not
        // that a block changed.
        if (!reclamation) {
            jobQueue.cancel(job.id(), server.getGameTime(), "The roads grow from biomass now");
            setChanged();
            return true;
        }
        // Refuses while a living entity stands in the cell or the one above, so the dirt never
        // encloses it; returning false leaves the job open for a later try.
        if (!server.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(pos).expandTowards(0.0, 1.0, 0.0),
                LivingEntity::isAlive).isEmpty()) {
            return false;
        }
        // Take the dirt from a copy first so the worker keeps its items if placing fails.
        SimpleContainer staged = new SimpleContainer(worker.inventory().getContainerSize());
        for (int slot = 0; slot < staged.getContainerSize(); slot++) {
            staged.setItem(slot, worker.inventory().getItem(slot).copy());
        }
        if (SharedStorage.take(staged, Items.DIRT, 1).isEmpty()) {
            return false;
        }
        if (!server.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL)) {
            return false;
        }
        UnitBlockPlacing.placed(worker, pos);
        // The staged slots are copied back only after the block is placed, so exactly one dirt is
        // spent, and only on success.
        for (int slot = 0; slot < staged.getContainerSize(); slot++) {
            worker.inventory().setItem(slot, staged.getItem(slot));
        }
        roadNetwork.removeSegment(pos);
        for (ColonyRoomProject room : rooms()) {
            room.retireRoad(pos);
        }
        advanceJob(worker, job.id(), 1, pos);
        setChanged();
        return true;
    }

    /**
     * Road ground carries the colony's current dead-veins state into its DEAD property.
     */
    private BlockState roadGround() {
        return ModBlocks.INFESTED_GROUND.defaultBlockState()
                .setValue(InfestedGroundBlock.DEAD, deadVeins.dead());
    }

}
