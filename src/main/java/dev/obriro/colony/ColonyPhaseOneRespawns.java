package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/**
 * Phase-1 respawns: the gardeners (Workers), Brute, Barge and Turret of a Core come back
 * {@link #DELAY} ticks after dying, if they died while the Core was in its development phase.
 *
 * <p>Each slot remembers the UUID of the body it holds, so only the death of that body starts
 * its timer. Gardeners get a slot each (gardener, gardener2, ...); the other units one slot per
 * type.</p>
 */
public final class ColonyPhaseOneRespawns {

    /** Ticks before a dead unit comes back (two minutes). */
    public static final long DELAY = 2400L;

    /** Slot name to the UUID of the body that holds it. */
    private final Map<String, UUID> slots = new HashMap<>();
    /** Per slot, the game tick it comes back - only while a respawn is pending. */
    private final Map<String, Long> due = new HashMap<>();

    /**
     * Gardener slots are named gardener, gardener2, gardener3, and so on.
     */
    static final String GARDENER = "gardener";

    private static String slot(EntityType<?> type) {
        // Workers and any other type map to "" here; Workers get their slot by UUID instead.
        return type == ModEntities.BRUTE ? "brute"
                : type == ModEntities.BARGE ? "barge"
                : type == ModEntities.TURRET ? "turret"
                : "";
    }

    /** The slot a unit holds: for Workers the gardener slot holding its UUID, for the others the slot
     *  of its type. Empty if it has none. */
    private String slot(Entity entity) {
        if (entity.getType() != ModEntities.WORKER) return slot(entity.getType());
        for (Map.Entry<String, UUID> entry : slots.entrySet()) {
            if (entry.getKey().startsWith(GARDENER) && entry.getValue().equals(entity.getUUID())) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** The first gardener slot nobody holds. */
    private String freeGardenerSlot() {
        // Always ends, since the map is finite. The lowest free number wins: with only gardener2
        // held, gardener is returned.
        for (int n = 1; ; n++) {
            String key = n == 1 ? GARDENER : GARDENER + n;
            if (!slots.containsKey(key)) return key;
        }
    }

    /** Put a unit into its slot; a Worker without one takes the first free gardener slot. */
    public void register(Entity entity) {
        if (entity == null) return;
        if (entity.getType() == ModEntities.WORKER) {
            String held = slot(entity);
            // A Worker already holding a slot keeps it on re-registration instead of taking a
            // second one.
            slots.put(held.isEmpty() ? freeGardenerSlot() : held, entity.getUUID());
            return;
        }
        // A second body of the same type replaces the first in its slot, so the first one's death
        // no longer starts a timer.
        if (!slot(entity.getType()).isEmpty()) slots.put(slot(entity.getType()), entity.getUUID());
    }

    /** A unit died: start its slot's respawn timer. */
    public void died(CoreBlockEntity core, Entity entity) {
        died(core, entity.getType(), entity.getUUID());
    }

    /** The id form, for when the body is already gone. Only the body a slot holds, dying during the
     *  development phase, starts the timer. */
    public void died(CoreBlockEntity core, EntityType<?> type, UUID id) {
        String slot = slot(type);
        if (type == ModEntities.WORKER) {
            // Workers are found by the gardener slot that holds their UUID.
            for (Map.Entry<String, UUID> entry : slots.entrySet()) {
                if (entry.getKey().startsWith(GARDENER) && entry.getValue().equals(id)) slot = entry.getKey();
            }
        }
        // The id must be the slot's current holder. A respawned body is put into its slot under
        // its new UUID, so the old body's death report is ignored.
        if (core.phase() != ColonyPhase.DEVELOPMENT || slot.isEmpty() || !id.equals(slots.get(slot))) return;
        // putIfAbsent keeps the first due tick, so a repeated death report does not push the
        // respawn back.
        due.putIfAbsent(slot, core.getLevel().getGameTime() + DELAY);
        core.setChanged();
    }

    /** During the development phase, claim owned units near the Core into empty slots; in any phase,
     *  bring back the units whose time has come. */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        boolean live = core.phase() == ColonyPhase.DEVELOPMENT;
        if (!live && due.isEmpty()) return;
        // The scan runs only while one of the brute, barge and turret slots is free; gardener
        // slots do not count. Workers are never claimed here, because their type maps to "".
        if (live && !slots.keySet().containsAll(List.of("brute", "barge", "turret"))) {
            for (Entity entity : level.getEntitiesOfClass(Mob.class,
                    new AABB(core.seat()).inflate(128), core::ownsUnit)) {
                String slot = slot(entity.getType());
                if (!slot.isEmpty() && !slots.containsKey(slot)) {
                    slots.put(slot, entity.getUUID());
                    core.setChanged();
                }
            }
        }
        // Iterates over a copy, because due.remove runs inside the loop.
        for (String slot : List.copyOf(due.keySet())) {
            if (level.getGameTime() < due.get(slot)) continue;
            boolean gardener = slot.startsWith(GARDENER);
            EntityType<?> type = gardener ? ModEntities.WORKER
                    : slot.equals("brute") ? ModEntities.BRUTE
                    : slot.equals("barge") ? ModEntities.BARGE : ModEntities.TURRET;
            Entity entity = type.create(level);
            // If the body cannot be created, the slot stays due and is tried again next tick.
            if (entity == null) continue;
            if (entity instanceof CoreWorkerEntity worker) {
                worker.setRole(gardenerRole(slot));
            }
            // The new body's UUID holds the slot before it is placed, so its own later death
            // starts a timer.
            slots.put(slot, entity.getUUID());
            // Turret on top of the Core, gardeners alternating on either side, Brute and Barge
            // on the other axis.
            BlockPos site = slot.equals("turret") ? core.seat().above()
                    : gardener ? core.seat().offset(0, 1, gardenerNumber(slot) % 2 == 1 ? 3 : -3)
                    : core.seat().offset(slot.equals("brute") ? 3 : -3, 1, 0);
            if (live) core.introducePhaseOneReplacement(level, entity, site);
            else core.introduceCarriedOverRespawn(level, entity, site);
            due.remove(slot);
            core.setChanged();
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Every slot is written, with its due tick if a respawn is pending.
        for (String slot : slots.keySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", slots.get(slot));
            if (due.containsKey(slot)) entry.putLong("due", due.get(slot));
            tag.put(slot, entry);
        }
        return tag;
    }

    /** A slot's gardener number (gardener = 1, gardener2 = 2, ...). */
    private static int gardenerNumber(String slot) {
        // Only names whose tail is all digits are loaded, so the parse holds for saved slots.
        return slot.equals(GARDENER) ? 1 : Integer.parseInt(slot.substring(GARDENER.length()));
    }

    /** A gardener slot's role: the phase-one roles in turn, by gardener number. */
    private static WorkerRole gardenerRole(String slot) {
        List<WorkerRole> roles = CoreBlockEntity.PHASE_ONE_ROLES;
        // Roles repeat by gardener number. With three roles, gardener4 takes the first role again.
        return roles.get((gardenerNumber(slot) - 1) % roles.size());
    }

    public void load(CompoundTag tag) {
        slots.clear();
        due.clear();
        // The fixed slots, plus every gardener slot the save holds.
        ArrayList<String> names = new ArrayList<>(List.of("brute", "barge", "turret"));
        for (String key : tag.getAllKeys()) {
            // The bare "gardener" key passes too, since \d* also matches an empty tail. Keys of
            // any other form are ignored.
            if (key.startsWith(GARDENER) && key.substring(GARDENER.length()).matches("\\d*")) names.add(key);
        }
        for (String slot : names) {
            CompoundTag entry = tag.getCompound(slot);
            // A slot missing from the save reads as an empty compound without an id and is
            // skipped.
            if (!entry.hasUUID("id")) continue;
            slots.put(slot, entry.getUUID("id"));
            if (entry.contains("due")) due.put(slot, entry.getLong("due"));
        }
    }
}
