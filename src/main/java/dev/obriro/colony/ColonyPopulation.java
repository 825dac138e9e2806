package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Core Colony -- placing a colony's units in the world.
 *
 * Units are real mobs linked to their Core Tree. A unit that cannot be placed yet is saved and held here until a
 * spot for it frees up.
 */
public final class ColonyPopulation {

    /** Saved units waiting for room to be placed. */
    private final List<CompoundTag> pending = new ArrayList<>();

    /** Introduce a unit that is placed directly, without growing. */
    public void introduce(CoreBlockEntity core, ServerLevel level, Entity entity, BlockPos preferred) {
        introduce(core, level, entity, preferred, false, false);
    }

    /** Introduce a unit, marking whether it replaces a phase-one unit. */
    public void introduce(CoreBlockEntity core, ServerLevel level, Entity entity, BlockPos preferred,
                          boolean phaseOneReplacement) {
        introduce(core, level, entity, preferred, phaseOneReplacement, false);
    }

    /** Introduce a unit that is either placed directly or grown, not as phase-two crew. */
    public void introduce(CoreBlockEntity core, ServerLevel level, Entity entity, BlockPos preferred,
                          boolean phaseOneReplacement, boolean grows) {
        introduce(core, level, entity, preferred, phaseOneReplacement, grows, false);
    }

    /** {@code phaseTwoCrew} selects the birth ground rule used when the unit grows. */
    public void introduce(CoreBlockEntity core, ServerLevel level, Entity entity, BlockPos preferred,
                          boolean phaseOneReplacement, boolean grows, boolean phaseTwoCrew) {
        if (entity instanceof Mob mob && entity instanceof CoreLinked linked) {
            mob.setBaby(false);
            linked.obriRo$setCorePos(core.seat());
            mob.moveTo(Vec3.atBottomCenterOf(preferred));
            if (grows ? !plant(core, level, mob, phaseTwoCrew) : !place(level, mob)) {
                // No spot was free: save the unit and hold it until room appears.
                mob.moveTo(Vec3.atBottomCenterOf(preferred));
                CompoundTag data = new CompoundTag();
                // A unit whose save reports false is not held, so it is lost.
                if (mob.save(data)) {
                    // These flags let tick retry the same way. Grows and PhaseTwoCrew are only
                    // written when true, and they read back as false when absent.
                    data.putBoolean("PhaseOneReplacement", phaseOneReplacement);
                    if (grows) data.putBoolean("Grows", true);
                    if (phaseTwoCrew) data.putBoolean("PhaseTwoCrew", true);
                    pending.add(data);
                }
            }
            core.setChanged();
        }
    }

    /**
     * The spot nearest the preferred position where the mob can stand and no living entity other than {@code ignore}
     * is in the way. Null when there is none.
     */
    @Nullable
    public static BlockPos findSpot(ServerLevel level, Mob mob, BlockPos preferred, @Nullable Entity ignore) {
        return findSpot(level, mob, preferred, ignore, false);
    }

    @Nullable
    private static BlockPos findSpot(ServerLevel level, Mob mob, BlockPos preferred, @Nullable Entity ignore,
                                     boolean growth) {
        List<BlockPos> candidates = new ArrayList<>();
        if (mob instanceof CoreTurretEntity) {
            // Turrets only ever go on their exact position.
            candidates.add(preferred);
        } else {
            // Other units may take any position in a box around the preferred one.
            for (BlockPos offset : BlockPos.betweenClosed(preferred.offset(-4, -2, -4), preferred.offset(4, 2, 4))) {
                // betweenClosed reuses one mutable position, so each candidate is copied with
                // immutable().
                candidates.add(offset.immutable());
            }
        }
        // Candidates are sorted nearest first by squared distance. List.sort is stable, so ties
        // keep the box's iteration order.
        candidates.sort(Comparator.comparingDouble(preferred::distSqr));
        return firstFree(level, mob, candidates, ignore, growth);
    }

    /** The first candidate the mob can stand on whose body space holds no other living entity. */
    @Nullable
    private static BlockPos firstFree(ServerLevel level, Mob mob, List<BlockPos> candidates, @Nullable Entity ignore,
                                      boolean growth) {
        for (BlockPos home : candidates) {
            if (!CoreMovement.canStandForWork(mob, home)) continue;
            // Turrets skip the growth clearance test, so they can grow beside a crafter or a
            // container.
            if (growth && !(mob instanceof CoreTurretEntity) && !growthSpotClear(level, home, mob)) continue;
            // The mob's current box is shifted so its bottom centre sits on the candidate, keeping
            // the mob's own size.
            AABB body = mob.getBoundingBox().move(Vec3.atBottomCenterOf(home).subtract(mob.position()));
            // Inflating by 0.05 also counts entities that only touch the body. Dead entities and
            // ignore never block.
            if (level.getEntitiesOfClass(LivingEntity.class, body.inflate(0.05), other -> other.isAlive() && other != ignore).isEmpty()) {
                return home;
            }
        }
        return null;
    }

    private static boolean place(ServerLevel level, Mob mob) {
        BlockPos spot = findSpot(level, mob, mob.blockPosition(), null);
        if (spot == null) return false;
        mob.moveTo(Vec3.atBottomCenterOf(spot));
        return level.addFreshEntity(mob);
    }

    /**
     * Grow a unit: find a spot allowed by the birth ground rule (turrets use their own position) and enclose the mob
     * in a growth entity there. False when the rule is closed, no spot is free, or the growth cannot be added.
     */
    private static boolean plant(CoreBlockEntity core, ServerLevel level, Mob mob, boolean phaseTwoCrew) {
        BlockPos spot;
        if (mob instanceof CoreTurretEntity) {
            // A turret on the roof spot first has the crown above it cleared.
            if (mob.blockPosition().equals(core.roofTurretSpot())) {
                ColonyDome.clearCrown(core, level, mob.blockPosition(), Mth.ceil(mob.getBbHeight()));
            }
            spot = findSpot(level, mob, mob.blockPosition(), null, true);
        } else {
            ColonyBirthGround.Rule rule = ColonyBirthGround.rule(core, phaseTwoCrew);
            if (rule == ColonyBirthGround.Rule.CLOSED) return false;
            List<BlockPos> candidates = ColonyBirthGround.candidates(core, rule, mob.blockPosition());
            candidates.removeIf(spot2 -> !ColonyBirthGround.allows(core, level, rule, spot2));
            spot = firstFree(level, mob, candidates, null, true);
        }
        if (spot == null) return false;
        mob.moveTo(Vec3.atBottomCenterOf(spot));
        CoreGrowthEntity growth = CoreGrowthEntity.enclose(level, mob, core.seat());
        // A null growth or a refused add both count as no room, so the unit stays held.
        return growth != null && level.addFreshEntity(growth);
    }

    /**
     * Whether the space around and under a growth spot is loaded and free of burning blocks, campfires, lava,
     * crafting tables, the core crafter and containers other than the core itself.
     */
    public static boolean growthSpotClear(Level level, BlockPos spot, Mob mob) {
        // The cells checked run from one below the spot up to the top of the mob's body. A height
        // of 1.8 gives ceil 2 and highest 1, which is a 3 x 3 x 3 box. Any height up to 1 gives
        // highest 0.
        int highest = Math.max(1, Mth.ceil(mob.getBbHeight())) - 1;
        for (BlockPos cell : BlockPos.betweenClosed(spot.offset(-1, -1, -1), spot.offset(1, highest, 1))) {
            // An unloaded cell counts as blocked, so a spot at the edge of loaded terrain is never
            // used for growth.
            if (!level.hasChunkAt(cell)) return false;
            BlockState state = level.getBlockState(cell);
            if (state.isAir()) continue;
            if (NodeEvaluator.isBurningBlock(state)
                    || state.is(BlockTags.CAMPFIRES)
                    || state.getFluidState().is(FluidTags.LAVA)
                    || state.getBlock() instanceof CraftingTableBlock
                    || state.is(ModBlocks.CORE_CRAFTER)) return false;
            // The block-entity lookup only runs for blocks that have one. A Core Tree's block
            // entity never counts as a container here.
            if (state.hasBlockEntity() && level.getBlockEntity(cell) instanceof Container
                    && !(level.getBlockEntity(cell) instanceof CoreBlockEntity)) return false;
        }
        return true;
    }

    /**
     * Try to let out each held unit: drop ones that already exist in the world or in a growth, and place or grow the
     * rest that still belong to this core.
     */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        Iterator<CompoundTag> iterator = pending.iterator();
        while (iterator.hasNext()) {
            CompoundTag data = iterator.next();
            // Once the colony has left development, a held phase-one replacement joins as phase-two crew.
            if (data.getBoolean("PhaseOneReplacement")
                    && core.phase() != ColonyPhase.DEVELOPMENT) {
                // The switch is permanent and marked for saving, even if this tick's attempt
                // fails.
                data.putBoolean("PhaseOneReplacement", false);
                data.putBoolean("PhaseTwoCrew", true);
                core.setChanged();
            }
            // A unit that already exists, loose or inside a growth, must not be made a second time.
            if (data.hasUUID("UUID") && (level.getEntity(data.getUUID("UUID")) != null
                    || CoreGrowthEntity.carrying(level, core.seat(), data.getUUID("UUID")))) {
                iterator.remove();
                core.setChanged();
                continue;
            }
            // The entity is loaded from a copy, so a failed attempt leaves the held tag as it was
            // for the next tick.
            Entity entity = EntityType.loadEntityRecursive(data.copy(), level, spawned -> spawned);
            if (entity instanceof Mob mob && entity instanceof CoreLinked linked
                    && core.coreId().equals(linked.obriRo$getCoreId())) {
                boolean placed = data.getBoolean("Grows")
                        ? plant(core, level, mob, data.getBoolean("PhaseTwoCrew")) : place(level, mob);
                // A failed attempt keeps the entry for the next tick.
                if (placed) {
                    iterator.remove();
                    core.setChanged();
                }
            }
        }
    }

    /** Copies of the held units, for saving. */
    public ListTag save() {
        ListTag list = new ListTag();
        pending.forEach(data -> list.add(data.copy()));
        return list;
    }

    /** Restore the held units: at most 32 entries are read, and only colony unit types are kept. */
    public void load(ListTag list) {
        pending.clear();
        // Only the first 32 entries are read, and later ones are discarded.
        for (int i = 0; i < Math.min(32, list.size()); i++) {
            CompoundTag data = list.getCompound(i);
            if (Set.of("core_colony:worker", "core_colony:brute", "core_colony:barge", "core_colony:turret")
                    .contains(data.getString("id"))) pending.add(data.copy());
        }
    }

    /** How many units are held back waiting to be let out. */
    public int pendingCount() { return pending.size(); }

    /** Whether any held unit is of this type. */
    public boolean waiting(EntityType<?> type) {
        String id = EntityType.getKey(type).toString();
        for (CompoundTag data : pending) if (id.equals(data.getString("id"))) return true;
        return false;
    }

}
