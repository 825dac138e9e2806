package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Grows the colony's rooms block by block from biomass, using up stored materials where there are
 * some. It regrows what breaks, moves a room held up for long, and takes the blocks of a moved
 * room back into storage.
 */
public final class ColonyRoomGrower {
    /** Ticks between two grown blocks. */
    private static final int GROW_TICKS = 10;
    /** Ticks between two damage inspections of a standing room. */
    private static final int INSPECT_TICKS = 200;
    /** Ticks between two passes over a moved room's blocks. */
    private static final int TAKE_BACK_TICKS = 40;
    /** Tries a growing room waits on a block it may not grow over before it moves. */
    private static final int STUCK_TRIES = 60;

    /** Blocks of a moved room still to take back. */
    private final List<RoomPlacement> takeBack = new ArrayList<>();
    /** Why each room waits. */
    private final Map<UUID, String> waiting = new HashMap<>();
    private int stuck;

    /** Biomass tenths per grown block, a room's or a road's. */
    public static long growCost() {
        return ColonyBiomass.regrowCost();
    }

    public int toTakeBack() {
        return takeBack.size();
    }

    /** "" while nothing is broken. */
    public String brokenNote(ColonyRoomProject room) {
        return room.damage() > 0 ? room.damage() + " blocks broken, regrowing" : "";
    }

    /** Why the room waits; null when it does not. */
    @Nullable
    public String growingNote(ColonyRoomProject room) {
        return waiting.get(room.id());
    }

    public void tick(CoreBlockEntity core, ServerLevel level) {
        long now = level.getGameTime();
        if (!takeBack.isEmpty() && now % TAKE_BACK_TICKS == 0) {
            takeBack(core, level);
        }
        if (now % GROW_TICKS != 0) return;
        for (ColonyRoomProject room : core.rooms()) {
            if (CoreBlockEntity.roomStands(room) && now % INSPECT_TICKS == 0) {
                ColonyStructurePlanner.inspectRoomDamage(level, room);
            }
            grow(core, level, room);
        }
    }

    /** Counts what is done and grows the first placement that is not. */
    private void grow(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room) {
        RoomBlueprint blueprint = ColonyStructurePlanner.roomBlueprint(room);
        List<RoomPlacement> placements = blueprint.placements();
        int done = 0;
        int next = -1;
        for (int i = 0; i < placements.size(); i++) {
            RoomPlacement placement = placements.get(i);
            if (placement.role() == RoomPlacement.Role.ROAD && room.roadRetired(placement.pos())) {
                done++;
                continue;
            }
            // Unloaded placements are neither done nor grown.
            if (!level.hasChunkAt(placement.pos())) continue;
            BlockState here = level.getBlockState(placement.pos());
            if (placement.isSatisfiedBy(here) || !wanted(placement, here)) {
                done++;
            } else if (next < 0) {
                next = i;
            }
        }
        room.grew(done, placements.size());
        String why = next < 0 ? null : growOne(core, level, room, blueprint, next);
        if (why == null) {
            waiting.remove(room.id());
        } else {
            waiting.put(room.id(), why);
        }
    }

    /** Terrain support only goes into air or replaceable cells, ground only over grass or dirt. */
    private static boolean wanted(RoomPlacement placement, BlockState here) {
        return switch (placement.policy()) {
            case TERRAIN_SUPPORT -> here.isAir() || here.canBeReplaced();
            case GROUND -> here.is(Blocks.GRASS_BLOCK) || here.is(Blocks.DIRT);
            case REQUIRED -> true;
        };
    }

    /** Why the placement did not grow, or null when it grew. */
    @Nullable
    private String growOne(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room,
                           RoomBlueprint blueprint, int index) {
        RoomPlacement placement = blueprint.placements().get(index);
        BlockPos pos = placement.pos();
        BlockState here = level.getBlockState(pos);
        // The colony's own temporary way gives way to the room.
        boolean way = ColonyStructurePlanner.colonyWay(level, room, pos, here);
        if (!way && !ColonyStructurePlanner.mayTake(level, placement, here, blueprint.grown())) {
            return obstructed(core, level, room, pos);
        }
        if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), LivingEntity::isAlive).isEmpty()) {
            return "waiting for a creature to step aside";
        }
        if (!core.spendBiomass(growCost())) return "waiting for biomass";
        // A stored material is used up; without one the Core grows the block itself.
        Item material = CoreBlockEntity.roomMaterial(placement);
        ItemStack used = ItemStack.EMPTY;
        if (material != Items.AIR) {
            used = core.takeOneStored(material);
        }
        if (way) {
            ColonyStructurePlanner.takeBackWay(level, room, pos, here);
        }
        if (!ColonyStructurePlanner.placeRoomBlock(level, placement)) {
            // Nothing grew: the biomass and the material go back to the Core.
            core.addBiomass(growCost());
            Block.popResource(level, pos, core.insertStored(used));
            return "the block would not grow";
        }
        room.placed(index);
        stuck = 0;
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                4, 0.35, 0.2, 0.35, 0.02);
        core.setChanged();
        return null;
    }

    /** A growing room held up long enough looks for a new site; the blocks it had grown are taken back. */
    @Nullable
    private String obstructed(CoreBlockEntity core, ServerLevel level, ColonyRoomProject room, BlockPos pos) {
        room.noteObstruction(pos);
        if (CoreBlockEntity.roomStands(room) || ++stuck < STUCK_TRIES) {
            return "held up at " + pos.toShortString();
        }
        stuck = 0;
        ColonyStructurePlanner.RelocationResult moved = ColonyStructurePlanner.replanRoom(level, room,
                core.grove().reserved(level), ColonyStructurePlanner.otherRooms(level, room));
        core.setChanged();
        // Without a new site the room is blocked, and its line says so.
        if (!moved.relocated()) return null;
        takeBack.addAll(moved.reclaimablePlacements());
        SharedStorage.invalidate(core);
        ObriRoMod.LOGGER.info("{} held up at {}: it moves from {} to {}", room.type().label(), pos.toShortString(),
                moved.oldBlueprint().center().toShortString(), room.center().toShortString());
        return null;
    }

    /**
     * One pass over a moved room's blocks: what still matches goes into storage. Blocks holding a
     * block entity (its chests) are left to salvage jobs; unloaded or unstorable ones wait.
     */
    private void takeBack(CoreBlockEntity core, ServerLevel level) {
        List<ColonyRoomProject> rooms = core.rooms();
        if (rooms.isEmpty()) {
            takeBack.clear();
            return;
        }
        // The result only carries the placements still to take back.
        RoomBlueprint current = ColonyStructurePlanner.roomBlueprint(rooms.get(0));
        ColonyStructurePlanner.DismantleResult result = ColonyStructurePlanner.dismantleRelocatedRoom(level,
                new ColonyStructurePlanner.RelocationResult(true, current, Optional.of(current), takeBack, Optional.empty()),
                new ColonyStructurePlanner.RoomMaterialRecovery() {
                    @Override
                    public boolean canRecover(RoomPlacement placement, ItemStack reclaimed) {
                        return core.canInsertStored(reclaimed);
                    }

                    @Override
                    public void recover(RoomPlacement placement, ItemStack reclaimed) {
                        Block.popResource(level, placement.pos(), core.insertStored(reclaimed));
                    }
                });
        Set<BlockPos> left = new HashSet<>(result.unloaded());
        for (BlockPos pos : result.retained()) {
            if (level.getBlockEntity(pos) != null) {
                core.roomSalvage().record(pos, level.getBlockState(pos));
            } else {
                left.add(pos);
            }
        }
        takeBack.removeIf(placement -> !left.contains(placement.pos()));
        core.setChanged();
    }

    public CompoundTag save() {
        ListTag list = new ListTag();
        for (RoomPlacement placement : takeBack) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", placement.pos().asLong());
            entry.putString("block", BuiltInRegistries.BLOCK.getKey(placement.state().getBlock()).toString());
            entry.putString("role", placement.role().name());
            list.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("takeBack", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        takeBack.clear();
        waiting.clear();
        stuck = 0;
        for (Tag raw : tag.getList("takeBack", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            ResourceLocation block = ResourceLocation.tryParse(entry.getString("block"));
            if (block == null) continue;
            takeBack.add(new RoomPlacement(BlockPos.of(entry.getLong("pos")),
                    BuiltInRegistries.BLOCK.get(block).defaultBlockState(),
                    RoomPlacement.Role.valueOf(entry.getString("role")), RoomPlacement.Policy.REQUIRED));
        }
    }
}
