package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/**
 * The losses the colony is owed, and how they get made whole.
 *
 * <p>When one of its own units dies, the Core {@linkplain #died records} it. Each look
 * ({@link #tick}) rebuilds at most one owed unit, paid with raw materials (or biomass) and XP.
 */
public final class ColonyReinforcements {

    /**
     * Not read anywhere in this class.
     */
    public static final int CRAFTER_GRID = 25;

    /** A kind of rebuildable unit. Turrets split in two: the one on the Core and the one on the roof. */
    public enum Kind {
        BRUTE, BARGE, CORE_TURRET, ROOF_TURRET, WORKER
    }

    /** One raw material and how much of it a rebuild consumes. */
    public record Cost(Item item, int count) {
    }

    /** The raw materials a rebuild of each kind consumes. */
    public static final Map<Kind, List<Cost>> COSTS = Map.of(
            Kind.BRUTE, List.of(new Cost(Items.COBBLESTONE, 20), new Cost(Items.STICK, 5)),
            Kind.BARGE, List.of(new Cost(Items.COBBLESTONE, 16), new Cost(Items.STICK, 6)),
            Kind.CORE_TURRET, List.of(new Cost(Items.COBBLESTONE, 16)),
            Kind.ROOF_TURRET, List.of(new Cost(Items.COBBLESTONE, 16)),
            Kind.WORKER, List.of(new Cost(Items.COBBLESTONE, 12), new Cost(Items.STICK, 4)));

    /** Turret rebuilds spend this much XP on top of the point every rebuild costs. */
    public static final int TURRET_XP = 10;

    /** Every rebuild spends one XP point. */
    public static final int REZ_XP = 1;

    public static final String WAITS_FOR_CRAFTER = "waits for the Grafting Root (still growing)";

    /**
     * A kind whose rebuild was interrupted. The next tick spawns it before anything else. save and
     * load keep it across a reload.
     */
    private Kind building;

    /** How many of each kind are owed a rebuild. */
    private final EnumMap<Kind, Integer> lost = new EnumMap<>(Kind.class);

    /** The roles of the owed Gardeners, oldest death first. */
    private final ArrayDeque<WorkerRole> lostRoles = new ArrayDeque<>();

    /**
     * The reason the last look could not rebuild, shown by status. Each tick clears it and sets it
     * again.
     */
    private String waiting = "";

    /** The XP price of one rebuild of this kind: always one, and for a turret the extra on top. */
    public static int xpCost(Kind kind) {
        return REZ_XP + (turret(kind) ? TURRET_XP : 0);
    }

    /** Records a death, and for a Gardener that adds to the debt, the role it carried. */
    public void died(CoreBlockEntity core, Entity unit) {
        // The role is remembered only if this death raised the Gardener debt. A death below Phase
        // 2, or one already capped, adds no role, so lostRoles keeps pace with the owed Gardeners.
        int before = lost.getOrDefault(Kind.WORKER, 0);
        died(core, unit.getType(), unit.blockPosition());
        if (unit instanceof CoreWorkerEntity worker && lost.getOrDefault(Kind.WORKER, 0) > before) {
            lostRoles.addLast(worker.role());
        }
    }

    /**
     * Types that are not colony units are ignored, and so is every death below Phase 2.
     */
    public void died(CoreBlockEntity core, EntityType<?> type, BlockPos at) {
        if (core.phase().number() < 2) {
            return; // Phase 1 colonies owe no rebuilds.
        }
        Kind kind =
                type == ModEntities.BRUTE ? Kind.BRUTE
                        : type == ModEntities.BARGE ? Kind.BARGE
                        : type == ModEntities.TURRET ? turretKind(core, at)
                        : type == ModEntities.WORKER ? Kind.WORKER : null;
        if (kind == null) {
            return;
        }
        // Add first, then cap. With a starting count of 2 Brutes, a third death still leaves 2
        // owed.
        lost.merge(kind, 1, Integer::sum);
        // Never owe more of a kind than the colony starts with.
        lost.computeIfPresent(kind, (k, n) -> Math.min(n, starting(core, k)));
        // A kind whose starting count is 0 ends at 0 here, and the entry is dropped. This keeps
        // lost free of zero entries.
        if (lost.getOrDefault(kind, 0) == 0) {
            lost.remove(kind); // the colony no longer owes what it no longer runs
        }
        core.setChanged();
    }

    /** A turret within two blocks of the spot above the seat is the Core turret; any other is a roof turret. */
    private static Kind turretKind(CoreBlockEntity core, BlockPos at) {
        // Distance is Manhattan. A turret one block east and one block north of the spot above the
        // seat is at distance 2, so it counts as the Core turret.
        return at.distManhattan(core.seat().above()) <= 2 ? Kind.CORE_TURRET : Kind.ROOF_TURRET;
    }

    /**
     * A unit of this kind came back: one owed rebuild is dropped, and for a Gardener the
     * oldest remembered role is handed back.
     */
    public WorkerRole returned(Kind kind) {
        // With no debt, nothing changes and null is returned. A Gardener can also get null when no
        // role is remembered.
        if (lost.getOrDefault(kind, 0) <= 0) {
            return null;
        }
        // Returning null removes the key, so lost never holds a zero count.
        lost.computeIfPresent(kind, (k, n) -> n > 1 ? n - 1 : null);
        return kind == Kind.WORKER ? lostRoles.pollFirst() : null;
    }

    /** How many of this kind the colony now owes a rebuild. */
    public int owed(Kind kind) {
        return lost.getOrDefault(kind, 0);
    }

    /** Whether the colony owes {@code kind} at least one rebuild. */
    public boolean owes(Kind kind) {
        return lost.getOrDefault(kind, 0) > 0;
    }

    /** Drops any owed Core turret. */
    public void forgetCoreTurret(CoreBlockEntity core) {
        // The Core is marked changed only when something was actually owed.
        if (lost.remove(Kind.CORE_TURRET) != null) {
            core.setChanged();
        }
    }

    /** The biomass, in tenths, a turret rebuild spends. */
    public static long turretBiomass() {
        return ColonyConfig.tenths(ColonyConfig.TURRET_REBUILD_BIOMASS);
    }

    private static boolean turret(Kind kind) {
        return kind == Kind.CORE_TURRET || kind == Kind.ROOF_TURRET;
    }

    /** How many of this kind a colony in this phase starts with. */
    public static int starting(ColonyPhase phase, Kind kind) {
        return switch (kind) {
            // Phase 4 and up gives 2 plus the config extra, Phases 2 and 3 give 2, and below that
            // 1.
            case BRUTE -> phase.number() >= 4 ? 2 + ColonyConfig.get(ColonyConfig.PHASE4_BRUTES)
                    : phase.number() >= 2 ? 2 : 1;
            case BARGE -> phase.number() >= 4 ? 1 + ColonyConfig.get(ColonyConfig.PHASE4_BARGES) : 1;
            case CORE_TURRET, ROOF_TURRET -> 1;
            // The per-phase Gardener counts add up. A Phase 3 colony gets the Phase 1, 2 and 3
            // amounts.
            case WORKER -> ColonyConfig.get(ColonyConfig.PHASE1_WORKERS)
                    + (phase.number() >= 2 ? ColonyConfig.get(ColonyConfig.PHASE2_WORKERS) : 0)
                    + (phase.number() >= 3 ? ColonyConfig.get(ColonyConfig.PHASE3_WORKERS) : 0)
                    + (phase.number() >= 4 ? ColonyConfig.get(ColonyConfig.PHASE4_WORKERS) : 0);
        };
    }

    /** How many of this kind this Core starts with, including what its heart adds. */
    public static int starting(CoreBlockEntity core, Kind kind) {
        // A Core that may not hold a turret starts with none. died then caps that debt to 0 and
        // drops it.
        if (kind == Kind.CORE_TURRET && !core.coreTurretAllowed()) {
            return 0;
        }
        return starting(core.phase(), kind) + core.heartExtra(kind);
    }

    /** The state line for the owed rebuilds, or an empty string when none is owed. */
    public String status() {
        if (lost.isEmpty()) {
            return "";
        }
        List<String> owed = new ArrayList<>();
        // EnumMap walks kinds in declaration order, so the line always lists Brutes first and
        // Gardeners last.
        lost.forEach((kind, n) -> owed.add(n + " " + name(kind)));
        return "owed a rebuild: " + String.join(", ", owed) + (waiting.isEmpty() ? "" : " (" + waiting + ")");
    }

    private static String name(Kind kind) {
        return switch (kind) {
            case BRUTE -> "Brute Guard";
            case BARGE -> "Scout Guard";
            case CORE_TURRET -> "Seedpod Launcher";
            case ROOF_TURRET -> "roof Seedpod Launcher";
            case WORKER -> "Gardener";
        };
    }

    /** Whether a colony with no Gardener left may rebuild one without the XP point. */
    public static boolean firstGardenerWithoutXp() {
        return ColonyConfig.get(ColonyConfig.FIRST_GARDENER_WITHOUT_XP);
    }

    /** Whether the Core has a Gardener: one waiting to be born, a living unwithered one, or one growing. */
    public static boolean hasGardener(CoreBlockEntity core, ServerLevel level) {
        if (core.birthWaiting(ModEntities.WORKER)) {
            return true;
        }
        List<Entity> found = new ArrayList<>(1);
        // The search stops at the first match, with a capacity and limit of 1. A withering
        // Gardener does not count.
        level.getEntities(EntityTypeTest.forClass(Entity.class),
                new AABB(core.seat()).inflate(ColonySubCores.maxOut()),
                e -> e.isAlive() && ((e instanceof CoreWorkerEntity w && !ColonyWithering.withering(w))
                        || (e instanceof CoreGrowthEntity g && g.unbornType() == ModEntities.WORKER))
                        && core.ownsUnit(e),
                found, 1);
        return !found.isEmpty();
    }

    /** Whether a Gardener is waiting to be born or growing. */
    private static boolean gardenerComing(CoreBlockEntity core, ServerLevel level) {
        // Unlike hasGardener, a living Gardener does not count here, only one waiting or growing.
        return core.birthWaiting(ModEntities.WORKER)
                || level.getEntitiesOfClass(CoreGrowthEntity.class,
                new AABB(core.seat()).inflate(ColonySubCores.maxOut()),
                g -> g.isAlive() && g.unbornType() == ModEntities.WORKER && core.ownsUnit(g)).size() > 0;
    }

    /** A line on whether and when a lost Gardener gets rebuilt. */
    public static String gardenerNote(CoreBlockEntity core, ServerLevel level) {
        String G = "Gardener";
        if (gardenerComing(core, level)) {
            return "a new " + G + " is growing";
        }
        ColonyReinforcements rebuilds = core.reinforcements();
        if (!rebuilds.owes(Kind.WORKER)) {
            return "none is owed a rebuild";
        }
        if (!bornNow(core, Kind.WORKER)) {
            return "a lost one is rebuilt from Phase 3";
        }
        // The same XP gate that tick enforces.
        boolean noXp = core.storedXp() < xpCost(Kind.WORKER);
        if (noXp && !firstGardenerWithoutXp()) {
            return "it cannot rebuild one: every rebuild costs an XP point and only "
                    + ColonyNames.plural(G) + " bring XP home";
        }
        long cost = ColonyBiomass.unitCost();
        String how = noXp ? " without the XP point" : "";
        return core.biomass().tenths() >= cost
                ? "one is rebuilt" + how + " at its next look"
                : "one is rebuilt" + how + " once it has " + ColonyBiomass.whole(cost)
                        + " biomass (it has "
                        + ColonyBiomass.whole(java.lang.Math.max(0L, core.biomass().tenths())) + ")";
    }

    /**
     * One look: finish the piece being built, then rebuild the next owed unit if the colony
     * can pay for it. Below Phase 2 the colony owes nothing.
     */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        if (core.phase().number() < 2) {
            return;
        }
        // The interrupted piece is spawned once and cleared before any new rebuild is chosen.
        if (building != null) {
            finish(core, level, building);
            building = null;
            core.setChanged();
        }
        boolean gardenerless = owes(Kind.WORKER) && bornNow(core, Kind.WORKER) && !hasGardener(core, level);
        // The free rebuild needs three things: no Gardener, XP short of the point, and the config
        // allowing it.
        boolean free = gardenerless
                && core.storedXp() < xpCost(Kind.WORKER) && firstGardenerWithoutXp();
        // A colony without a Gardener rebuilds one first; otherwise kinds that may be born now come first.
        Kind missing =
                gardenerless ? Kind.WORKER
                        : lost.entrySet().stream().filter(e -> e.getValue() > 0).map(Map.Entry::getKey)
                        .min(Comparator.comparingInt(k -> bornNow(core, k) ? 0 : 1))
                        .orElse(null);
        // Cleared every look, so a reason from an earlier look never lingers in status.
        waiting = "";
        if (missing == null) {
            return;
        }
        // Once revealed, rebuilds go through the Grafting Root.
        boolean throughCrafter = core.phase().revealed();
        CoreCrafterBlockEntity crafter = throughCrafter ? core.crafterForRebuilds() : null;
        if (throughCrafter) {
            waiting = crafter == null ? WAITS_FOR_CRAFTER : "made by the Grafting Root";
        }
        // Once revealed, with no Grafting Root yet, the materials are never counted. The rebuild
        // can only be paid in biomass.
        boolean paid = !throughCrafter || crafter != null;
        // Every cost is checked with no early exit, so a haul is requested for each item the
        // crafter is short of.
        for (Cost gathered : COSTS.get(missing)) {
            int held = crafter == null ? 0 : crafter.rezHeld(gathered.item());
            if (crafter != null) {
                if (held < gathered.count()) {
                    paid = false;
                    // fetch what the crafter is still short of
                    core.haulRebuildMaterials(level, crafter, gathered.item(), gathered.count() - held);
                }
            } else {
                if (core.countStored(gathered.item()) < gathered.count()) {
                    paid = false;
                }
            }
        }
        if (gardenerless) {
            String G = "Gardener";
            waiting = (waiting.isEmpty() ? "" : waiting + "; ")
                    + (free ? "its first " + G + " without the XP point: it has none left"
                        : core.storedXp() < xpCost(Kind.WORKER)
                           ? "no XP for its point, and no " + G + " left to bring any"
                           : "a " + G + " first: it has none left");
        }
        // Only the free Gardener rebuild skips the XP.
        int xp = free ? 0 : xpCost(missing);
        // If XP is short or the kind cannot be born yet, nothing is spent and the debt stays.
        if (core.storedXp() >= xp && bornNow(core, missing)) {
            // The turret biomass is checked before any material is consumed. It must also leave
            // the sub-core reserve untouched.
            if (paid && turret(missing)
                    && core.biomass().tenths()
                    < turretBiomass() + core.biomassKeptForSubCore()) {
                // Tenths divide down and truncate. For example, 25 tenths reads as 2.
                waiting = "waits for " + turretBiomass() / 10 + " biomass"; // whole points
                return;
            }
            if (!paid) {
                // Without the materials, biomass pays instead.
                if (gardenerless ? !core.spendBiomass(ColonyBiomass.unitCost())
                        : !core.spendBiomassBeyondSubCore(ColonyBiomass.unitCost())) {
                    return;
                }
            } else {
                if (crafter != null) {
                    if (!crafter.useRez(COSTS.get(missing))) {
                        return; // stock short - the crafter waits for the next look
                    }
                } else {
                    for (Cost gathered : COSTS.get(missing)) {
                        if (!core.consumeStored(gathered.item(), gathered.count())) {
                            return;
                        }
                    }
                }
                if (turret(missing) && !core.spendBiomassBeyondSubCore(turretBiomass())) {
                    return;
                }
            }
            if (xp > 0) {
                core.consumeXp(xp);
            }
            // The debt drops only after payment succeeded. A zero count removes the key.
            lost.computeIfPresent(missing, (k, n) -> n > 1 ? n - 1 : null);
            finish(core, level, missing);
            core.setChanged();
            if (gardenerless) {
                ObriRoMod.LOGGER.info(
                        "Core at {}: it had no {} left; one is rebuilt{}",
                        core.seat().toShortString(), "Gardener",
                        free ? " without the XP point (it had no XP, and only Gardeners bring it home)" : "");
            }
        }
    }

    /**
     * May this one be born at this phase? At {@link ColonyPhase#INCUBATION} only turrets are.
     */
    static boolean bornNow(CoreBlockEntity core, Kind kind) {
        return core.phase() != ColonyPhase.INCUBATION
                || (kind != Kind.BRUTE && kind != Kind.BARGE && kind != Kind.WORKER);
    }

    private static void finish(CoreBlockEntity core, ServerLevel level, Kind kind) {
        Entity unit =
                switch (kind) {
                    case BRUTE -> ModEntities.BRUTE.create(level);
                    case BARGE -> ModEntities.BARGE.create(level);
                    case CORE_TURRET, ROOF_TURRET -> ModEntities.TURRET.create(level);
                    case WORKER -> ModEntities.WORKER.create(level);
                };
        // A rebuilt Gardener gets back the role of the oldest lost one, if one is remembered.
        if (unit instanceof CoreWorkerEntity worker) {
            // Roles come out oldest first. returned also takes from this queue, so each role goes
            // to at most one Gardener.
            WorkerRole role = core.reinforcements().lostRoles.pollFirst();
            if (role != null) {
                worker.setRole(role);
            }
        }
        // The Core turret goes on the spot above the seat, the roof turret on its own spot, and
        // every other unit 3 east and 1 up from the seat.
        core.spawnReinforcement(unit, kind == Kind.CORE_TURRET ? core.seat().above()
                : kind == Kind.ROOF_TURRET ? core.roofTurretSpot()
                        : core.seat().offset(3, 1, 0));
    }

    // --- persistence ----

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (building != null) {
            tag.putString("building", building.name());
        }
        // Only positive counts are in lost, so only those are written.
        lost.forEach((kind, n) -> tag.putInt("lost_" + kind.name(), n));
        if (!lostRoles.isEmpty()) {
            // Enum names hold no commas, so a comma join splits back cleanly.
            tag.putString("lostRoles", String.join(",", lostRoles.stream().map(Enum::name).toList()));
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        // Everything is reset first, so a key missing from the tag means nothing owed.
        building = null;
        lost.clear();
        lostRoles.clear();
        // A missing key reads as an empty string, and splitting it yields one empty name. The
        // isEmpty check skips that name.
        for (String name : tag.getString("lostRoles").split(",")) {
            if (!name.isEmpty()) {
                lostRoles.addLast(WorkerRole.parse(name));
            }
        }
        for (Kind kind : Kind.values()) {
            // A missing or zero count leaves the kind out, as died and returned do.
            if (tag.getInt("lost_" + kind.name()) > 0) {
                lost.put(kind, tag.getInt("lost_" + kind.name()));
            }
        }
        // An unknown kind name leaves nothing being built.
        if (tag.contains("building")) {
            try {
                building = Kind.valueOf(tag.getString("building"));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
