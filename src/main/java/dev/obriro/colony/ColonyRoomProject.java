/*
 * Holds one room's lasting state; the full blueprint is not stored here, only cached. Each grow
 * pass calls grew and, when a block grows, placed. Damage inspection calls updateDamage, which
 * moves a standing room between COMPLETE and DAMAGED. noteObstruction, markRelocating,
 * noteRelocationFailure and relocateTo track a room that cannot grow where it is. load rebuilds
 * the room from a skeleton blueprint that only supplies the centre, bounds and storage, then
 * overwrites the rest from the tag; the cached blueprint stays empty until cacheBlueprint is
 * called.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * One room of the colony: where it stands, how far it has grown, which blueprint placements the
 * colony itself placed, its damage and its moves. The blueprint is rebuilt from the type, centre,
 * palette, version and Core, and cached with an index by position.
 */
public final class ColonyRoomProject {
    /**
     * A shared empty result for positions with no placement, so lookups of empty cells allocate
     * nothing.
     */
    private static final int[] NONE = new int[0];

    private final UUID id;
    private final ColonyRoomType type;
    private final BlockPos corePos;
    private final RoomMaterialPalette palette;
    private BlockPos center;
    private RoomBounds bounds;
    private List<BlockPos> storagePositions;
    private int blueprintVersion;
    private RoomConstructionState state = RoomConstructionState.GROWING;
    private int progress;
    /** Bit i is set when the colony placed blueprint placement i. */
    private BitSet placedByColony = new BitSet();
    private int damage;
    private int relocationAttempts;
    @Nullable
    private BlockPos lastObstruction;
    /** Road cells reclaimed to dirt; they are neither grown nor counted as damage. */
    private final Set<BlockPos> retiredRoads = new HashSet<>();
    @Nullable
    private RoomBlueprint cachedBlueprint;
    /**
     * Packed position to placement indices; one position can carry several placements, hence an
     * array per key.
     */
    private final Map<Long, int[]> cachedIndex = new HashMap<>();

    ColonyRoomProject(UUID id, ColonyRoomType type, BlockPos corePos, RoomMaterialPalette palette,
                      RoomBlueprint blueprint) {
        this.id = id;
        this.type = type;
        this.corePos = corePos;
        this.palette = palette;
        takeSite(blueprint);
    }

    private void takeSite(RoomBlueprint blueprint) {
        center = blueprint.center().immutable();
        bounds = blueprint.bounds();
        // The list reference is kept as the blueprint gives it.
        storagePositions = blueprint.storagePositions();
        // Grown blueprints are the swollen bulb; built ones the current storage plan.
        blueprintVersion = blueprint.grown()
                ? ColonyStructurePlanner.SWOLLEN_BULB_VERSION : ColonyStructurePlanner.CURRENT_BLUEPRINT_VERSION;
    }

    public UUID id() {
        return id;
    }

    public ColonyRoomType type() {
        return type;
    }

    public BlockPos center() {
        return center;
    }

    public RoomBounds bounds() {
        return bounds;
    }

    public RoomMaterialPalette palette() {
        return palette;
    }

    public int blueprintVersion() {
        return blueprintVersion;
    }

    public BlockPos corePos() {
        return corePos;
    }

    public RoomConstructionState state() {
        return state;
    }

    /** Placements done, out of all the blueprint's. */
    public int progress() {
        return progress;
    }

    public List<BlockPos> storagePositions() {
        return storagePositions;
    }

    public int damage() {
        return damage;
    }

    public boolean wasPlacedByColony(int placementIndex) {
        // BitSet.get answers false for any index beyond the highest set bit.
        return placedByColony.get(placementIndex);
    }

    /** The colony placed this placement; a blocked or moving room grows again. */
    void placed(int placementIndex) {
        placedByColony.set(placementIndex);
        // Only BLOCKED and RELOCATING are lifted by placing a block; the other states are left
        // unchanged.
        if (state == RoomConstructionState.BLOCKED || state == RoomConstructionState.RELOCATING) {
            state = RoomConstructionState.GROWING;
        }
    }

    /** A room not yet standing is complete once every placement is done. */
    void grew(int done, int all) {
        progress = done;
        // COMPLETE and DAMAGED are left to updateDamage; any other state becomes COMPLETE when
        // done >= all, for example 120 done of 120.
        if (state != RoomConstructionState.COMPLETE && state != RoomConstructionState.DAMAGED && done >= all) {
            state = RoomConstructionState.COMPLETE;
        }
    }

    @Nullable
    public RoomBlueprint cachedBlueprint() {
        return cachedBlueprint;
    }

    /**
     * Rebuilds the position index alongside the cache, so cachedPlacementsAt always refers to this
     * blueprint's indices.
     */
    public void cacheBlueprint(RoomBlueprint built) {
        cachedBlueprint = built;
        cachedIndex.clear();
        List<RoomPlacement> placements = built.placements();
        for (int i = 0; i < placements.size(); i++) {
            // A copy of i that the merge lambda can capture. When placements 0 and 3 share a
            // position, the merge appends and that key maps to [0, 3].
            int index = i;
            cachedIndex.merge(placements.get(i).pos().asLong(), new int[] {i}, (had, one) -> {
                int[] more = Arrays.copyOf(had, had.length + 1);
                more[had.length] = index;
                return more;
            });
        }
    }

    /** Indices into the cached placements at this position; empty for none. */
    public int[] cachedPlacementsAt(BlockPos pos) {
        return cachedIndex.getOrDefault(pos.asLong(), NONE);
    }

    public boolean roadRetired(BlockPos pos) {
        return retiredRoads.contains(pos);
    }

    /** The road cell was reclaimed to dirt. */
    public void retireRoad(BlockPos pos) {
        // immutable() keeps the stored key from changing if the caller reuses a mutable position.
        retiredRoads.add(pos.immutable());
    }

    /** The road cell grew again; the room takes it back. */
    public void renewRoad(BlockPos pos) {
        retiredRoads.remove(pos);
    }

    /** Stored damage is updated only after a full inspection; a standing room is damaged while any is left. */
    public void updateDamage(int damagedBlocks) {
        damage = damagedBlocks;
        // A growing, blocked or relocating room records the count but keeps its state.
        if (state == RoomConstructionState.COMPLETE || state == RoomConstructionState.DAMAGED) {
            state = damagedBlocks > 0 ? RoomConstructionState.DAMAGED : RoomConstructionState.COMPLETE;
        }
    }

    @Nullable
    public BlockPos lastObstruction() {
        return lastObstruction;
    }

    /** A block the room may not grow over stands in its way. */
    void noteObstruction(BlockPos pos) {
        lastObstruction = pos.immutable();
    }

    public void markRelocating(@Nullable BlockPos obstruction) {
        lastObstruction = obstruction;
        state = RoomConstructionState.RELOCATING;
    }

    public int relocationAttempts() {
        return relocationAttempts;
    }

    /** After this the project refers to the new blueprint: nothing of it is placed yet. */
    public void relocateTo(RoomBlueprint newBlueprint) {
        // Every index-based field is reset because placement indices now refer to the new
        // blueprint; the cache is dropped so the new site's blueprint replaces it.
        takeSite(newBlueprint);
        state = RoomConstructionState.GROWING;
        progress = 0;
        placedByColony = new BitSet();
        damage = 0;
        relocationAttempts = 0;
        lastObstruction = null;
        retiredRoads.clear();
        cachedBlueprint = null;
        cachedIndex.clear();
    }

    /** No new site: the room stays blocked, and the next search reaches one ring further out. */
    public void noteRelocationFailure(@Nullable BlockPos obstruction) {
        lastObstruction = obstruction;
        // Attempts only grow here, and only relocateTo sets them back to zero.
        relocationAttempts++;
        state = RoomConstructionState.BLOCKED;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("type", type.name());
        tag.putLong("core", corePos.asLong());
        tag.putString("palette", palette.name());
        tag.putLong("center", center.asLong());
        CompoundTag box = new CompoundTag();
        box.putInt("minX", bounds.minX());
        box.putInt("minY", bounds.minY());
        box.putInt("minZ", bounds.minZ());
        box.putInt("maxX", bounds.maxX());
        box.putInt("maxY", bounds.maxY());
        box.putInt("maxZ", bounds.maxZ());
        tag.put("bounds", box);
        tag.putLongArray("storage", storagePositions.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putInt("blueprintVersion", blueprintVersion);
        tag.putString("state", state.name());
        tag.putInt("progress", progress);
        // toLongArray and BitSet.valueOf read each other's form, so the placed bits survive the
        // save.
        tag.putLongArray("placedByColony", placedByColony.toLongArray());
        tag.putInt("damage", damage);
        tag.putInt("relocationAttempts", relocationAttempts);
        // Written only when set; load checks for the key and leaves the field null without it.
        if (lastObstruction != null) {
            tag.putLong("lastObstruction", lastObstruction.asLong());
        }
        tag.putLongArray("retiredRoads", retiredRoads.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    /** Throws on a record it cannot read (an unknown type, palette or state). */
    public static ColonyRoomProject load(CompoundTag tag) {
        // A missing bounds compound reads as empty, giving zero coordinates.
        CompoundTag box = tag.getCompound("bounds");
        List<BlockPos> storage = new ArrayList<>();
        for (long packed : tag.getLongArray("storage")) {
            storage.add(BlockPos.of(packed));
        }
        ColonyRoomType type = ColonyRoomType.valueOf(tag.getString("type"));
        RoomMaterialPalette palette = RoomMaterialPalette.valueOf(tag.getString("palette"));
        // The skeleton blueprint has empty placement maps and serves only takeSite; the version
        // takeSite picks from it is overwritten next.
        ColonyRoomProject room = new ColonyRoomProject(tag.getUUID("id"), type, BlockPos.of(tag.getLong("core")),
                palette, new RoomBlueprint(type, BlockPos.of(tag.getLong("center")),
                        new RoomBounds(box.getInt("minX"), box.getInt("minY"), box.getInt("minZ"),
                                box.getInt("maxX"), box.getInt("maxY"), box.getInt("maxZ")),
                        Map.of(), Map.of(), storage, palette, List.of()));
        room.blueprintVersion = tag.getInt("blueprintVersion");
        room.state = RoomConstructionState.valueOf(tag.getString("state"));
        room.progress = tag.getInt("progress");
        room.placedByColony = BitSet.valueOf(tag.getLongArray("placedByColony"));
        room.damage = tag.getInt("damage");
        room.relocationAttempts = tag.getInt("relocationAttempts");
        room.lastObstruction = tag.contains("lastObstruction") ? BlockPos.of(tag.getLong("lastObstruction")) : null;
        for (long packed : tag.getLongArray("retiredRoads")) {
            room.retiredRoads.add(BlockPos.of(packed));
        }
        return room;
    }
}
