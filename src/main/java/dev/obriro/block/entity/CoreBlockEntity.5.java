package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyCoreRoots;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyFires;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyLava;
import dev.obriro.colony.ColonyNames;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhase8Creatures;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyTreeStage;
import dev.obriro.colony.ColonyWorms;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreMiteEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The colony's heart: a 27-slot inventory, per-player hostility timers, the colony's phase and
 * age, and each colony subsystem's state.
 */
public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {

    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    /**
     * Cleared whenever the player is marked hostile.
     */
    private final Map<UUID, Long> warnedUntil = new HashMap<>();

    /** Global game time until which each player stays marked hostile. */
    private final Map<UUID, Long> hostileUntil = new HashMap<>();

    /** Whether the colony may mark players hostile at all. */
    private boolean hostileMarking;

    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    private long ageTicks;
    /** ageTicks when the current phase began. */
    private long phaseEnteredAge;
    /** Experience stored in the colony. */
    private int storedXp;
    private final ColonyClaims claims = new ColonyClaims();
    /** The living dome. */
    private final ColonyDome dome = new ColonyDome();
    /** Test-only: while held, the dome does not grow. */
    private boolean domeHeldForTests;
    /** The colony's tendrils. */
    private final ColonyTendrils tendrils = new ColonyTendrils();
    /** The colony's worms. */
    private final ColonyWorms worms = new ColonyWorms();
    /** The heart's roots. */
    private final ColonyCoreRoots coreRoots = new ColonyCoreRoots();
    /** The colony's biomass. */
    private final ColonyBiomass biomass = new ColonyBiomass();
    /** Fires the colony tracks. */
    private final ColonyFires fires = new ColonyFires();
    /** The known lava pools. */
    private final ColonyLava lava = new ColonyLava();
    /** Breaches in the dome. */
    private final ColonyBreaches breaches = new ColonyBreaches();
    /** The stockpile saved for the heart's death. */
    private final ColonyStockpile stockpile = new ColonyStockpile();
    /** Upgrades granted to the Grafting Root. */
    private final ColonyCrafterUpgrades crafterUpgrades = new ColonyCrafterUpgrades();
    private boolean hatched;
    /** Times the heart has been rebuilt. */
    private int rebuilds;
    /** Whether the colony is over after its heart died. */
    private boolean colonyOver;
    /** The colony's SubCore Trees. */
    private final ColonySubCores subCores = new ColonySubCores();
    /** The colony's Ascended Trees. */
    private final ColonyCarcasses carcasses = new ColonyCarcasses();
    /** The Ascended Tree's growth stage. */
    private final ColonyTreeStage treeStage = new ColonyTreeStage();
    /** Phase 8 guardians. */
    private final ColonyPhase8Creatures phase8Creatures = new ColonyPhase8Creatures();
    private final ColonyBloom bloom = new ColonyBloom();
    /**
     * Reaching Integer.MAX_VALUE means the dome is complete.
     */
    private int shellProgress;
    private final ColonyGrove grove = new ColonyGrove();
    /** Cached item counts across the shared storage. */
    private final Map<Item, Integer> storageCache = new HashMap<>();
    @Nullable
    private BlockPos seat;
    /**
     * Kept unchanged by a deposit that moved nothing.
     */
    private long storageChanges;

    /** Game time when each player's first refused access attempt happened. */
    private final Map<UUID, Long> deniedAccessAt = new HashMap<>();

    /** Refuses access to the inventory; a player who tries again 60 ticks or more
     *  after the first refusal is marked hostile. */
    public Component denyInventoryAccess(Player player) {
        long now = level == null ? 0L : level.getGameTime();
        Long first = deniedAccessAt.get(player.getUUID());
        // A stored time later than now restarts the window. An attempt under 60 ticks after the
        // first keeps the original time. For example, refused at 100, again at 130 does nothing,
        // and again at 160 marks the player hostile.
        if (first == null || now < first) {
            deniedAccessAt.put(player.getUUID(), now);
        } else if (now - first >= 60L) {
            // The entry is dropped before marking, so the player's next refusal opens a fresh
            // 60-tick window rather than marking again at once.
            deniedAccessAt.remove(player.getUUID());
            // Unlike markHostile, this path does not require a revealed phase.
            if (hostileMarking && !player.isCreative() && !player.isSpectator()) {
                recordHostility(player, "Tried to open the Core again");
            }
        }
        return Component.literal("You do not have access to this block");
    }

    /**
     * Marks a player hostile once the colony is revealed, unless they are in
     * creative or spectator mode.
     */
    public void markHostile(Player player, String reason) {
        if (hostileMarking && phase.revealed() && !player.isCreative()
                && !player.isSpectator()) recordHostility(player, reason);
    }

    private void recordHostility(Player player, String reason) {
        if (!hostileMarking) return;
        // Overworld time is used so that expiry times stay comparable whichever dimension the
        // player is in.
        long now = globalTime(player);
        // An entry that has already expired counts as not hostile, so an old mark still triggers
        // the log line and the shriek.
        boolean wasAlreadyHostile = hostileUntil.getOrDefault(player.getUUID(), 0L) > now;
        // 72000 ticks is three in-game days at 24000 ticks per day. A repeat offence resets the
        // expiry to now plus 72000 and does not add to the time left.
        hostileUntil.put(player.getUUID(), now + 72000L);
        warnedUntil.remove(player.getUUID());
        // Only a fresh mark logs and shrieks, so repeat offences while hostile silently extend the
        // timer.
        if (!wasAlreadyHostile) {
            ObriRoMod.LOGGER.info("Core at {}: marked {} hostile ({})",
                    seat().toShortString(), player.getName().getString(), reason);
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.playSound(null, worldPosition,
                        SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.0F, 0.7F);
            }
        }
        setChanged();
    }

    private void broadcastWarning(ServerPlayer player, String warning) {
        ObriRoMod.LOGGER.info("Core at {}: warned {} ({})",
                seat().toShortString(), player.getName().getString(), warning);
        // The warning is logged even when no server level is present.
        if (!(level instanceof ServerLevel serverLevel)) return;
        List<LivingEntity> colonyUnits = new ArrayList<>();
        for (Entity entity : serverLevel.getAllEntities()) {
            // Growths and mites are excluded. A unit belongs to this colony only if its core
            // resolves to this very block entity.
            if (entity instanceof LivingEntity living
                    && !(living instanceof CoreGrowthEntity)
                    && !(living instanceof CoreMiteEntity)
                    && living instanceof CoreLinked linked
                    && linked.obriRo$getCore(serverLevel).orElse(null) == this) {
                colonyUnits.add(living);
            }
        }
        for (LivingEntity unit : colonyUnits) {
            serverLevel.playSound(null, unit.blockPosition(), SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 1.15F, 0.72F + unit.getRandom().nextFloat() * 0.12F);
        }
    }

    /**
     * Falls back to the player's own level time when there is no server.
     */
    private static long globalTime(Player player) {
        return player.getServer() == null ? player.level().getGameTime()
                : player.getServer().overworld().getGameTime();
    }

    /**
     * Moves a unit's carried items into the shared storage; what does not fit
     * stays with the unit.
     */
    public void depositFromUnit(Container unitInventory) {
        depositFromUnit(null, unitInventory);
    }

    /** Whether stored stock of this bulk item has reached its surplus limit, or
     *  storage is nearly full with no room left in partial stacks. */
    public boolean bulkSurplus(Item item) {
        // Items with no limit are never surplus.
        int limit = surplusLimit(item);
        if (limit < 0) return false;
        if (countStored(item) >= limit) return true;
        // Below the limit, an item still counts as surplus when two or fewer slots are free and no
        // partial stack of it has room.
        return freeStorageSlots() <= 2 && partStackRoom(item) <= 0;
    }

    /**
     * Sums the space left in existing stacks of this item across shared storage. A slot holds at
     * most the smaller of the stack's and the container's maximum, so 40 in a 64 slot leaves 24.
     * Returns 0 off the server.
     */
    private int partStackRoom(Item item) {
        if (!(level instanceof ServerLevel server)) return 0;
        int room = 0;
        for (SharedStorage.StorageLocation location : SharedStorage.locations(server, this)) {
            Container container = location.container();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.is(item)) {
                    room += Math.max(0, Math.min(stack.getMaxStackSize(), container.getMaxStackSize())
                            - stack.getCount());
                }
            }
        }
        return room;
    }

    /** Storage limit for cheap bulk materials, or -1 for items without one. */
    public static int surplusLimit(Item item) {
        if (item == Items.DIRT || item == Items.COARSE_DIRT || item == Items.ROOTED_DIRT
                || item == Items.GRASS_BLOCK || item == Items.PODZOL
                || item == Items.MYCELIUM) {
            return 192;
        }
        if (item == Items.COBBLESTONE) return 192;
        if (item == Items.GRAVEL || item == Items.SAND || item == Items.RED_SAND
                || item == Items.GRANITE || item == Items.DIORITE || item == Items.ANDESITE
                || item == Items.TUFF || item == Items.CALCITE
                || item == Items.COBBLED_DEEPSLATE
                || item == Items.NETHERRACK) return 64;
        return -1;
    }

    /** Discards surplus bulk items from a unit's cargo. */
    public void shedSurplus(Container cargo) {
        boolean changed = false;
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            ItemStack stack = cargo.getItem(slot);
            if (stack.isEmpty() || !bulkSurplus(stack.getItem())) continue;
            cargo.setItem(slot, ItemStack.EMPTY);
            changed = true;
        }
        if (changed) cargo.setChanged();
    }

    public void depositFromUnit(@Nullable Entity unit, Container unitInventory) {
        if (!(level instanceof ServerLevel)) return;
        // With no unit, items go to the seat and no reach check is made.
        BlockPos destination = unit == null ? seat() : storageDestination(unitInventory);
        // If the unit cannot reach its destination, nothing is deposited, not even into nearby
        // containers.
        if (unit != null && !canReach(unit, destination)) return;
        Container destinationInventory = storageAt(destination);
        if (destinationInventory == null) return;
        ArrayList<BlockPos> targets = new ArrayList<>(List.of(destination));
        ArrayList<Container> containers = new ArrayList<>(List.of(destinationInventory));
        if (unit != null) {
            for (SharedStorage.StorageLocation location : SharedStorage.locations((ServerLevel) level, this)) {
                // Other storage locations count only when their centre is within 4.5 blocks of the
                // unit (4.5 squared is 20.25).
                if (!location.pos().equals(destination)
                        && unit.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(location.pos())) <= 20.25D) {
                    targets.add(location.pos());
                    containers.add(location.container());
                }
            }
        }
        dev.obriro.colony.job.ColonyJob claimed = unit == null ? null
                : claimedJob(unit).orElse(null);
        boolean movedAny = false;
        for (int slot = 0; slot < unitInventory.getContainerSize(); slot++) {
            ItemStack stack = unitInventory.getItem(slot);
            if (stack.isEmpty()) continue;
            // Items with no surplus limit may move as a whole stack. Bulk items may only fill up
            // to their limit. For example, cobblestone with 150 stored gets room for 42.
            int limit = surplusLimit(stack.getItem());
            int room = limit < 0 ? stack.getCount()
                    : Math.max(0, limit - countStored(stack.getItem()));
            // When two or fewer storage slots are free, bulk items may only top up existing
            // partial stacks and never open a new slot. In the example, with 10 left in partial
            // stacks, room drops from 42 to 10.
            if (limit >= 0 && freeStorageSlots() <= 2) {
                room = Math.min(room, partStackRoom(stack.getItem()));
            }
            if (room <= 0) continue;
            Item item = stack.getItem();
            boolean forJob = claimed != null
                    && claimed.type() == dev.obriro.colony.job.ColonyJobType.ITEM
                    && claimed.itemId() != null
                    && claimed.itemId().equals(net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getKey(item));
            // The offer is a copy, and the unit's stack shrinks only by what the containers
            // actually accepted.
            ItemStack offer = stack.copyWithCount(Math.min(room, stack.getCount()));
            int handed = 0;
            // Containers are tried in order, with the destination first. Each one receives what
            // the previous one refused.
            for (int index = 0; index < containers.size() && !offer.isEmpty(); index++) {
                int before = offer.getCount();
                offer = SharedStorage.insert(containers.get(index), offer);
                int deposited = before - offer.getCount();
                if (deposited <= 0) continue;
                handed += deposited;
                if (unit != null) UnitContainerUse.used(unit, this, targets.get(index));
                // Job deliveries are recorded per container and amount, so one stack split across
                // containers records several deliveries.
                if (forJob) recordJobDelivery(unit, claimed.id(), deposited, targets.get(index));
            }
            if (handed <= 0) continue;
            movedAny = true;
            stack.shrink(handed);
            unitInventory.setItem(slot,
                    stack.isEmpty() ? ItemStack.EMPTY : stack);
        }
        // The counter is saved because the cache is invalidated even when nothing moved.
        long changesBefore = storageChanges;
        invalidateStorageCache();
        // Nothing moved: keep the storage change counter as it was.
        if (!movedAny) storageChanges = changesBefore;
        setChanged();
        unitInventory.setChanged();
    }

    /** Adds experience to the colony's store, capped at Integer.MAX_VALUE. */
    public void depositXp(int points) {
        if (points <= 0) return;
        // The sum is done in long so that it cannot wrap. For example, MAX_VALUE minus 5 plus 10
        // gives MAX_VALUE.
        storedXp = (int) Math.min((long) Integer.MAX_VALUE, (long) storedXp + points);
        setChanged();
    }

    /** Deposits a unit's experience when it can reach the heart. */
    public void depositXpFromUnit(Entity unit, int points) {
        // Experience is banked only if the unit can reach the heart's seat.
        if (points <= 0 || !canReach(unit, seat())) return;
        depositXp(points);
    }

    /** Spends stored experience if enough is available. */
    public boolean consumeXp(int points) {
        // All or nothing: a partial amount is never taken, and zero or negative requests fail.
        if (points <= 0 || storedXp < points) return false;
        storedXp -= points;
        setChanged();
        return true;
    }

    public int countStored(final Item item) {
        // Off the server, only this block's own 27 slots are counted, not the shared storage.
        if (!(level instanceof ServerLevel)) {
            int count = 0;
            for (final ItemStack stack : items) {
                if (stack.is(item)) count += stack.getCount();
            }
            return count;
        }
        refreshStorageCache(false);
        return storageCache.getOrDefault(item, 0);
    }

    public boolean consumeStored(final Item item, final int amount) {
        // Off the server nothing is consumed. The cache is invalidated only when consumption
        // succeeded.
        if (!(level instanceof ServerLevel server)) return false;
        boolean consumed = SharedStorage.consume(server, this, item, amount);
        if (consumed) {
            invalidateStorageCache();
            setChanged();
        }
        return consumed;
    }

    public ItemStack takeOneStored(final Item item) {
        if (!(level instanceof ServerLevel server)) return ItemStack.EMPTY;
        Optional<SharedStorage.Withdrawal> withdrawal = SharedStorage.withdraw(server, this, item, 1);
        if (withdrawal.isEmpty()) return ItemStack.EMPTY;
        invalidateStorageCache();
        setChanged();
        return withdrawal.get().singleStack();
    }

    public ItemStack insertStored(final ItemStack stack) {
        // Off the server the stack comes back untouched, meaning nothing was inserted.
        if (!(level instanceof ServerLevel server)) return stack;
        ItemStack remainder = SharedStorage.insert(server, this, stack);
        invalidateStorageCache();
        setChanged();
        return remainder;
    }

    public boolean canInsertStored(final ItemStack stack) {
        return level instanceof ServerLevel server && SharedStorage.canInsert(server, this, stack);
    }

    public void setPhaseForDebug(ColonyPhase newPhase) {
        // Jumps the age to the earliest age at which the phase can begin. Every phase from
        // AWAKENING on starts at development plus incubation. The switch must cover every phase,
        // so a new phase needs a case here.
        long debugAge = switch (newPhase) {
            case DEVELOPMENT -> 0;
            case INCUBATION -> developmentDuration();
            case AWAKENING, REVELATION, HATCHING, SPREADING, SEEDING, GUARDIANS,
                    RISING -> developmentDuration()
                    + incubationDuration();
        };
        ageTicks = debugAge;
        // Staying in the same phase only restarts its clock; enterPhase runs only on a real
        // change.
        if (phase == newPhase) {
            phaseEnteredAge = debugAge;
            setChanged();
        } else enterPhase(newPhase, debugAge);
    }

    public void advanceDaysForDebug(int days) {
        // Negative day counts are ignored, and the long multiplier keeps large day counts from
        // overflowing.
        ageTicks += Math.max(0, days) * 24000L;
        setChanged();
    }

    public void prepareStorageRoomForDebug() {
        if (!phase.revealed()) setPhaseForDebug(ColonyPhase.REVELATION);
        int filled = fullCoreSlotCount();
        // Fills empty heart slots with full cobblestone stacks until at least five slots count as
        // full, leaving two or fewer free.
        for (int slot = 0; slot < items.size() && filled < 5; slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, new ItemStack(Items.COBBLESTONE, Items.COBBLESTONE.getDefaultMaxStackSize()));
                filled++;
            }
        }
        debugInsertStacks(Items.COBBLESTONE, 4);
        debugInsertStacks(Items.REDSTONE, 4);
        debugInsertStacks(Items.COBBLED_DEEPSLATE, 2);
        debugInsertStacks(Items.OAK_LOG, 3);
        debugInsertStacks(Items.COAL, 1);
        debugInsertStacks(Items.RAW_IRON, 2);
        depositXp(20);
        invalidateStorageCache();
        updateWantedList();
        setChanged();
    }

    private void debugInsertStacks(Item item, int stacks) {
        for (int index = 0; index < stacks; index++) {
            insertStored(new ItemStack(item, item.getDefaultMaxStackSize()));
        }
    }

    /** What is holding back the next phase, or null if nothing is. */
    @Nullable
    public String nextPhaseBlocker() {
        // Only phases 2 and 3 can be held back, and only by the dome once the feed goal is met.
        if ((phase == ColonyPhase.AWAKENING || phase == ColonyPhase.INCUBATION)
                && fedThisPhase() >= feedGoal() && !isInitialShellComplete()) {
            return "the dome to finish growing (dome: " + domeStatus() + ")";
        }
        return null;
    }

    /** Biomass fed this phase, and what is still digesting. */
    private String fedLine() {
        return "fed " + ColonyBiomass.whole(fedThisPhase()) + "/"
                + ColonyBiomass.whole(feedGoal()) + " biomass of living matter"
                + (biomass.undigestedFed() > 0
                ? " (" + ColonyBiomass.grouped(biomass.undigestedFed()) + " more digesting)" : "");
    }

    public String statusLine() {
        // Whole days only; the remainder is dropped.
        long days = ageTicks / 24000L;
        String blocker = nextPhaseBlocker();
        String goal = switch (phase) {
            case DEVELOPMENT -> fedLine() + " | age " + ageTicks
                    + "/" + developmentDuration() + " ticks (at least)";
            case INCUBATION -> fedLine() + " | age in phase "
                    + (ageTicks - phaseEnteredAge) + "/" + incubationDuration()
                    + " ticks (at least)"
                    + (blocker == null ? "" : " | Phase 3 waits for " + blocker);
            case AWAKENING -> fedLine() + (blocker == null ? ""
                    : " | Phase 4 waits for " + blocker);
            case REVELATION -> "roots " + coreRoots.fullerStatus(this)
                    + " | Phase 5 hatches at "
                    + ColonyBiomass.whole(hatchingBiomass()) + " biomass, once the roots are full";
            case HATCHING -> "hatched | Phase 6 at a SubCore Tree ("
                    + ColonySubCores.cost() / 10 + " biomass)";
            case SPREADING -> "spreading | Phase 7 at " + phase7SubCores() + " "
                    + ColonyNames.plural("SubCore Tree") + " standing (" + subCores.standing()
                    + " now) and " + phase7Biomass() / 10 + " biomass";
            case SEEDING -> "seeding: connected Ascended Trees breathe miasma | " + treeStage.status(this) + " | "
                    + phase8Creatures.goalLine(this);
            case GUARDIANS -> "guardians: " + phase8Creatures.status() + " | connected Ascended Trees breathe miasma | "
                    + treeStage.status(this) + " | Phase 9 " + (bloom.waitingFor(this).isEmpty() ? "next"
                    : "waits for " + String.join(", ", bloom.waitingFor(this)));
            case RISING -> "rising: " + bloom.status(this) + " | guardians: " + phase8Creatures.status();
        };
        // Once the colony is over, the phase goals and every other section are left out.
        if (colonyOver) {
            return phase.component().getString() + " | the colony is over: its heart died"
                    + revivalNote() + dieOutNote();
        }
        // Each section appears only while it applies, such as dome from phase 2 or heart details
        // after hatching. Sections that need the server are left out on the client.
        return phase.component().getString() + " | colony age " + days + "d | " + goal
                + " | XP " + storedXp + " | biomass " + biomass.status() + digestNote()
                + (hatched || stockpile.saved()
                ? " | stockpile for death: " + stockpile.status() : "")
                + (crafterUpgrades.upgraded() || graftingRoot() != null
                ? " | Grafting Root: " + crafterUpgrades.status() : "")
                + (phase.number() >= 2 ? " | dome: " + domeStatus()
                + " | land " + claims.size() + " chunks" : "")
                + (ColonyGrove.growing(this) ? " | grove: " + grove.status() : "")
                + (phase.revealed() ? " | tendrils: " + tendrils.status(this) : "")
                + (phase.number() >= 3 && level instanceof ServerLevel server
                ? " | worms: " + worms.status(server) : "")
                + (hatched ? " | heart: " + heartStatus() : "")
                + (hatched && level instanceof ServerLevel server
                ? " | SubCore Trees: " + subCores.status(this, server) : "")
                + (breaches.orders() > 0 && level instanceof ServerLevel server
                ? " | breaches: " + breaches.status(server) : "")
                + (lava.known() > 0 ? " | lava: " + lava.status() : "")
                + (fires.squads() > 0 && level instanceof ServerLevel firesLevel
                ? " | fires: " + fires.status(firesLevel) : "")
                + (carcasses.count() > 0 && level instanceof ServerLevel server
                ? " | Ascended Trees: " + carcasses.status(server) : "")
                + " | chunks: " + ColonyChunkTickets.status(this)
                + " | " + ColonyDifficulty.statusNote()
                + (rebuilds > 0 ? " | rebuilt " + rebuilds + (rebuilds == 1 ? " time" : " times") : "");
    }

    public String domeStatus() {
        // Integer.MAX_VALUE marks a finished dome. It is checked before the test hold, so a
        // finished dome reads complete even while held.
        if (shellProgress == Integer.MAX_VALUE) return "complete";
        if (domeHeldForTests) return "held for a test (does not grow)";
        return dome.status(this);
    }

}
