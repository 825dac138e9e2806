package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * The colony's purchasable crafter upgrades. First the crafter itself is upgraded once, then each
 * {@link Upgrade} is made in a fixed order; every purchase is paid from biomass beyond the sub-core's
 * floor ({@link CoreBlockEntity#spendBiomassBeyondSubCore}). Units read their colony's upgrades through
 * {@link #colonyHas}.
 */
public final class ColonyCrafterUpgrades {

    /** Biomass (in tenths) the colony must hold before the crafter upgrade is bought. From the config. */
    public static long upgradeAt() { return ColonyConfig.tenths(ColonyConfig.CRAFTER_UPGRADE_AT); }

    /** The biomass (in tenths) the crafter upgrade costs. From the config. */
    public static long upgradeCost() { return ColonyConfig.tenths(ColonyConfig.CRAFTER_UPGRADE_COST); }

    /** The biomass (in tenths) each item upgrade costs. From the config. */
    public static long unitUpgradeCost() { return ColonyConfig.tenths(ColonyConfig.UNIT_UPGRADE_COST); }

    /** An upgrade the upgraded crafter can make, in the order they are made. */
    public enum Upgrade {
        /** Turrets fire in bursts. */
        TURRET_BURST("turret burst"),
        /** Unit packs grow by half. */
        BIGGER_PACKS("bigger packs");

        /** The readable label, used in logs and status text. */
        public final String label;
        /**
         * The label is only for readable text. Saving uses the constant's name().
         */
        Upgrade(String label) { this.label = label; }
    }

    /** How many bolts a turret fires in one burst. From the config. */
    public static int burstBolts() { return ColonyConfig.get(ColonyConfig.TURRET_BURST_BOLTS); }
    /** The ticks between bolts of a burst. From the config. */
    public static int burstGapTicks() { return ColonyConfig.get(ColonyConfig.TURRET_BURST_GAP_TICKS); }

    /** Has the crafter upgrade been bought? The prerequisite for every {@linkplain Upgrade item upgrade}. */
    private boolean upgraded;
    /** The item upgrades made so far, each at most once. */
    private final EnumSet<Upgrade> made = EnumSet.noneOf(Upgrade.class);

    /** Has this colony bought the crafter upgrade? */
    public boolean upgraded() { return upgraded; }

    /** Has this item {@link Upgrade} been made? */
    public boolean has(Upgrade u) { return made.contains(u); }

    /**
     * The next item {@link Upgrade} to make, in declaration order, or {@code null} once all are made.
     */
    @Nullable
    public Upgrade next() {
        // The declaration order is the purchase order. Reordering the constants changes what gets
        // bought next.
        for (Upgrade u : Upgrade.values()) if (!made.contains(u)) return u;
        return null;
    }

    /**
     * Buy the next upgrade if the colony can. Runs only on a living, revealed colony that has a crafter: first the
     * one-time crafter upgrade once the colony holds {@link #upgradeAt()} biomass, then one item upgrade at a time,
     * each paid via {@link CoreBlockEntity#spendBiomassBeyondSubCore}.
     *
     * @param core the core whose upgrades to advance
     */
    public void plan(CoreBlockEntity core) {
        // Nothing is bought for a colony that is over, not yet revealed, or has no crafter.
        if (core.colonyOver() || !core.phase().revealed()) return;
        if (core.crafterForRebuilds() == null) return; // no crafter, nothing to upgrade
        if (!upgraded) { // the one-time crafter upgrade
            // Both the holding threshold and the spend must pass. A failed spend leaves upgraded
            // unset, and the next call tries again.
            if (core.biomass().tenths() < upgradeAt()
                    || !core.spendBiomassBeyondSubCore(upgradeCost())) return;
            upgraded = true;
            core.setChanged();
            ObriRoMod.LOGGER.info("Core at {}: its Grafting Root is upgraded for {} biomass",
                    core.seat().toShortString(), ColonyBiomass.whole(upgradeCost()));
            // At most one purchase per call, so item upgrades begin on a later call.
            return;
        }
        Upgrade next = next();
        // Item upgrades have no holding threshold; only the spend gates them.
        if (next == null || !core.spendBiomassBeyondSubCore(unitUpgradeCost())) return; // nothing left, or not enough biomass
        made.add(next);
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: its Grafting Root made the {} upgrade ({} biomass)",
                core.seat().toShortString(), next.label, ColonyBiomass.whole(unitUpgradeCost()));
    }

    /** Readable upgrade status: whether the crafter is upgraded, the item upgrades made, and the next one with its cost. */
    public String status() {
        if (!upgraded) {
            return "not upgraded (at " + ColonyBiomass.whole(upgradeAt()) + " biomass, for "
                    + ColonyBiomass.whole(upgradeCost()) + ")";
        }
        StringBuilder s = new StringBuilder("upgraded");
        // EnumSet iterates in declaration order, so the made upgrades list in purchase order.
        List<String> got = made.stream().map(u -> u.label).toList();
        Upgrade next = next();
        if (!got.isEmpty() || next != null) {
            s.append(" (");
            if (!got.isEmpty()) s.append("made: ").append(String.join(", ", got));
            if (next != null)
                s.append(got.isEmpty() ? "" : "; ").append("next: ").append(next.label)
                        .append(", ").append(ColonyBiomass.whole(unitUpgradeCost())).append(" biomass");
            s.append(")");
        }
        return s.toString();
    }

    // Unit hooks: the upgrades live on the colony; a unit resolves its core on every read.

    /** Does the colony {@code unit} belongs to hold {@code u}? False off a server level, for an unlinked unit,
     *  or when its core isn't found. */
    public static boolean colonyHas(Mob unit, Upgrade u) {
        // Off a server level, or for a mob that isn't CoreLinked, the colony holds nothing.
        if (!(unit.level() instanceof ServerLevel sl) || !(unit instanceof CoreLinked linked)) return false;
        CoreBlockEntity core = linked.obriRo$getCore(sl).orElse(null);
        return core != null && core.crafterUpgrades().has(u);
    }

    /** The bigger-packs size: {@code base} plus half of it (e.g. 64 → 96). */
    public static int biggerPack(int base) { return base + base / 2; }

    /**
     * The {@code unit}'s pack, grown to {@link #biggerPack} of {@code base} when its colony holds
     * {@link Upgrade#BIGGER_PACKS}; otherwise the same object.
     */
    public static SimpleContainer pack(Mob unit, SimpleContainer pack, int base) {
        // Resolving the core is costly, so the upgrade is only checked every 40 ticks, staggered by entity id.
        if ((unit.tickCount + unit.getId()) % 40 != 0 || !colonyHas(unit, Upgrade.BIGGER_PACKS)) return pack;
        // Checked only on one tick in 40; on other ticks the pack passes through unchanged. A pack
        // is never shrunk if the upgrade is lost.
        return grown(pack, biggerPack(base));
    }

    /**
     * The pack grown to {@code size} slots, its contents carried over — the same object when already that wide.
     */
    public static SimpleContainer grown(SimpleContainer pack, int size) {
        // Never shrinks. A pack already at least size wide comes back as the same object.
        if (pack.getContainerSize() >= size) return pack;
        SimpleContainer grown = new SimpleContainer(size);
        // Stacks keep their slot indices. The new slots past the old size start empty.
        for (int i = 0; i < pack.getContainerSize(); i++) grown.setItem(i, pack.getItem(i));
        return grown;
    }

    /** The pack to load saved stacks into: grown to hold {@code savedStacks} slots so no saved stack is lost. */
    public static SimpleContainer forLoad(SimpleContainer pack, int savedStacks) {
        // Grows to fit the saved stacks but never below the current size.
        return grown(pack, Math.max(pack.getContainerSize(), savedStacks));
    }

    /** Test hook — set the upgrades directly without buying them. */
    public void setForTest(boolean crafterUpgraded, Upgrade... makes) {
        // This can set item upgrades without the crafter upgrade, but those are neither saved nor
        // loaded.
        this.upgraded = crafterUpgraded;
        made.clear();
        made.addAll(List.of(makes));
    }

    public void save(CompoundTag tag) {
        // Nothing is written until the crafter upgrade is bought, so item upgrades persist only
        // together with it.
        if (!upgraded) return;
        CompoundTag c = new CompoundTag();
        c.putBoolean("upgraded", true);
        // Keys are the enum constant names, so renaming a constant loses that saved upgrade.
        for (Upgrade u : made) c.putBoolean(u.name(), true);
        tag.put("crafterUpgrades", c);
    }

    public void load(CompoundTag tag) {
        CompoundTag c = tag.getCompound("crafterUpgrades");
        upgraded = c.getBoolean("upgraded");
        made.clear();
        // Item upgrades load only when the crafter upgrade does. A missing tag loads as nothing
        // bought.
        for (Upgrade u : Upgrade.values()) if (upgraded && c.getBoolean(u.name())) made.add(u);
    }
}
