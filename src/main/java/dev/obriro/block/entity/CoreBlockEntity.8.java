package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyOffering;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.ColonyResourceSurvey;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.RoomMaterialPalette;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobQueue;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {

    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private final List<ColonyRequest> wanted = new ArrayList<>();
    private ColonyJobQueue jobQueue = new ColonyJobQueue();
    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    private final ColonyResourceSurvey resourceSurvey = new ColonyResourceSurvey();
    private boolean colonyOver;
    private ColonyRoomProject storageRoom;
    private final ColonyGrove grove = new ColonyGrove();
    private final Map<Item, Integer> storageCache = new HashMap<>();
    @Nullable
    private BlockPos seat;

    /** Highest stock target for the item, ignoring the Core's own feeding request. */
    private int desiredStockBesidesFeeding(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // Returns 0 when no request other than the feeding one names the item.
        return wanted.stream()
                .filter(request -> request.itemId().equals(id)
                && !request.reason().equals("Living matter to feed the Core (logs, leaves, crops, bread...)"))
                .mapToInt(ColonyRequest::targetCount).max().orElse(0);
    }

    /**
     * This text must match the reason used in updateFeedRow character for character, or feed
     * orders are no longer recognised.
     */
    public static boolean isFeedOrder(ColonyJob job) {
        return job != null && job.type() == ColonyJobType.ITEM
                && "Living matter to feed the Core (logs, leaves, crops, bread...)".equals(job.description());
    }

    private long phase3FedMovedAt = Long.MIN_VALUE;

    /** True once feeding has made no progress for the configured exploration delay. */
    private boolean feedingStalled() {
        if (level == null) {
            return false;
        }
        long now = level.getGameTime();
        // Long.MIN_VALUE means "not yet started". A mark later than the current game time is also
        // reset, so the elapsed time can never be negative.
        if (phase3FedMovedAt == Long.MIN_VALUE || phase3FedMovedAt > now) {
            phase3FedMovedAt = now;
        }
        // 20 ticks per second: a delay of 60 seconds needs 1200 ticks without progress.
        return now - phase3FedMovedAt >= 20L * ColonyConfig.get(ColonyConfig.PHASE3_EXPLORE_AFTER_SECONDS);
    }

    private long feedKindSince = Long.MIN_VALUE;
    public static final String FEED_JOB = "Feed the Core";

    /** True when feeding has stalled and the current kind of food has been asked for just as long. */
    private boolean feedKindStalled() {
        // The kind timer only starts once feeding itself has stalled, and then needs the same
        // delay again.
        if (level != null && feedingStalled()) {
            long now = level.getGameTime();
            if (feedKindSince == Long.MIN_VALUE || feedKindSince > now) {
                feedKindSince = now;
            }
            return now - feedKindSince >= 20L * ColonyConfig.get(ColonyConfig.PHASE3_EXPLORE_AFTER_SECONDS);
        }
        return false;
    }

    /**
     * Moves the mark back exactly one delay, so the next feedingStalled check passes at once
     * because it uses >=.
     */
    public void debugFeedingStalled() {
        if (level != null) {
            phase3FedMovedAt = level.getGameTime() - 20L * ColonyConfig.get(ColonyConfig.PHASE3_EXPLORE_AFTER_SECONDS);
        }
    }

    /** Keeps exactly one request for living matter to feed the Core, switching kinds when one runs dry. */
    private void updateFeedRow() {
        // Drops Core-owned rows carrying the short reason text, so only the row with the full text
        // tracked below remains.
        if (wanted.removeIf(request -> request.requester() == null
                && request.reason().equals("Living matter to feed the Core"))) {
            setChanged();
        }
        ColonyRequest row = wanted.stream()
                .filter(request -> request.requester() == null
                && request.reason().equals("Living matter to feed the Core (logs, leaves, crops, bread...)"))
                .findFirst().orElse(null);
        Item log = null;
        if (feedingTheCore()) {
            Item had = row == null ? null : BuiltInRegistries.ITEM.get(row.itemId());
            boolean hadLog = had != null && new ItemStack(had).is(ItemTags.LOGS);
            boolean hadPlant = had != null && ColonyBiomass.forage(new ItemStack(had));
            // The current log kind is kept while the survey still lists sources for it. Otherwise
            // the nearest surveyed log to the seat is chosen. Plants follow the same rule.
            Item tree = hadLog && !resourceSurvey.sources(had).isEmpty() ? had
                    : resourceSurvey.nearestItem(item -> new ItemStack(item).is(ItemTags.LOGS), seat());
            Item plant = hadPlant && !resourceSurvey.sources(had).isEmpty() ? had
                    : resourceSurvey.nearestItem(item -> ColonyBiomass.forage(new ItemStack(item)), seat());
            // && binds tighter than ||: the previous item counts as kept only if it is still the
            // pick for its own kind.
            Item kept = hadLog && had == tree || hadPlant && had == plant ? had : null;
            if (kept != null && !feedKindStalled()) {
                log = kept;
            } else if (kept != null) {
                // The current kind has stalled: try the other kind first.
                log = hadLog ? (plant != null ? plant : tree) : (tree != null ? tree : plant);
            } else {
                log = tree != null ? tree : plant;
            }
            // Falls back to oak logs when the survey finds nothing, but only after feeding has
            // stalled and while the shell is complete or the phase is DEVELOPMENT.
            if (log == null && (isInitialShellComplete() || phase == ColonyPhase.DEVELOPMENT) && feedingStalled()) {
                log = hadLog ? had : Items.OAK_LOG;
            }
            // A new kind restarts the kind timer, so it gets a full delay before being switched
            // away from.
            if (log != null && log != had && level != null) {
                feedKindSince = level.getGameTime();
            }
        }
        if (row != null && (log == null || !row.itemId().equals(BuiltInRegistries.ITEM.getKey(log)))) {
            wanted.remove(row);
            setChanged();
            // Open item jobs for the dropped kind are cancelled only if no other request still
            // wants it. Jobs with an active claim are left to finish.
            if (level != null && desiredStock(BuiltInRegistries.ITEM.get(row.itemId())) == 0) {
                for (ColonyJob job : jobQueue.snapshot()) {
                    if (job.type() == ColonyJobType.ITEM && !job.state().isTerminal() && !job.state().hasActiveClaim()
                            && row.itemId().equals(job.itemId())) {
                        jobQueue.cancel(job.id(), level.getGameTime(), "The Core is fed enough");
                    }
                }
            }
        }
        if (log != null) {
            // The target is whatever is kept plus 16 per load: with 1 to 4 loads, that is 16 to 64
            // above keptLiving().
            ensureRequest(log, keptLiving() + 16 * feedLoads(), ColonyRequest.Priority.DEVELOPMENT,
                    "Living matter to feed the Core (logs, leaves, crops, bread...)");
        }
    }

    private int feedLoads() {
        // Clamps the starting worker count to 1..4: a value of 0 still gives one load, and 6 gives
        // four.
        return Math.max(1, Math.min(4, ColonyReinforcements.starting(phase, ColonyReinforcements.Kind.WORKER)));
    }

    /** Eats spare food held by the Core and queues one haul of spare stored food to the Core. */
    private void planCoreFeeding(long now) {
        if (!colonyOver() && level instanceof ServerLevel server) {
            for (int slot = 0; slot < items.size(); slot++) {
                ItemStack stack = items.get(slot);
                // Vein items are eaten whole and their slot is cleared. Other stacks give up only
                // their spare part.
                if (ModBlocks.veinItem(stack)) {
                    eatGround(stack.copy());
                    items.set(slot, ItemStack.EMPTY);
                    invalidateStorageCache();
                    setChanged();
                } else {
                    int spare = Math.min(stack.getCount(), spareFood(stack.getItem()));
                    // If feed refuses the food, the stack stays untouched.
                    if (spare > 0 && feed(stack.copyWithCount(spare))) {
                        stack.shrink(spare);
                        if (stack.isEmpty()) {
                            items.set(slot, ItemStack.EMPTY);
                        }
                        invalidateStorageCache();
                        setChanged();
                    }
                }
            }
            ResourceLocation purpose = ResourceLocation.fromNamespaceAndPath("core_colony", "core_feed");
            // Only one feed haul is kept open at a time: finding any open one ends planning. It is
            // cancelled only while nothing is in transit and its item is no longer spare, so a
            // load already picked up still gets delivered.
            for (ColonyJob job : jobQueue.snapshot()) {
                if (job.type() == ColonyJobType.HAUL && !job.state().isTerminal() && purpose.equals(job.targetId())) {
                    if (job.inTransitCount() == 0 && job.itemId() != null
                            && spareFood(BuiltInRegistries.ITEM.get(job.itemId())) == 0) {
                        jobQueue.cancel(job.id(), now, "The food is no longer spare");
                    }
                    return;
                }
            }
            boolean feedJob = feedingTheCore();
            if (feedJob) {
                // Gardeners only take feed hauls while a living worker owned by this Core is
                // within 128 blocks.
                feedGardener = !server.getEntitiesOfClass(CoreWorkerEntity.class, new AABB(seat()).inflate(128.0),
                        worker -> worker.isAlive() && ownsUnit(worker)).isEmpty();
            }
            refreshStorageCache(false);
            // Iterates over a copy so that changes to the cache during planning cannot break the
            // loop.
            for (Item item : List.copyOf(storageCache.keySet())) {
                int spare = spareFood(item);
                // While the Core is being fed, spare amounts under 16 stay in storage if a
                // gathering order for that item is still open, unless feeding has stalled.
                if (spare > 0 && (!feedJob || spare >= 16 || !gatheringOrderOpen(item) || feedingStalled())) {
                    // A load is a full stack while feeding (64 oak logs) and 16 otherwise.
                    spare = Math.min(feedJob ? new ItemStack(item).getMaxStackSize() : 16, spare);
                    BlockPos source = storageSource(item).orElse(null);
                    // Food in the Core's own slots is eaten above, so a source at the seat is
                    // never hauled.
                    if (source != null && !source.equals(seat())) {
                        Container inventory = storageAt(source);
                        int load = inventory == null ? 0 : Math.min(spare, SharedStorage.count(inventory, item));
                        if (load <= 0) {
                            continue;
                        }
                        if (feedJob) {
                            ensureHaul(item, load, source, seat(), "core_feed", "Feed the Core",
                                    ColonyJobPriority.CRITICAL, now);
                        } else {
                            ensureHaul(item, load, source, seat(), "core_feed",
                                    "Carry spare food to the Core to be eaten", now);
                        }
                        // At most one feed haul is queued per call.
                        return;
                    }
                }
            }
            return;
        }
    }

    public boolean feedingTheCore() {
        return feedingPhase() && fedEaten() < feedGoal();
    }

    private boolean feedGardener = true;
    public static final String REZ_HAUL = "crafter_rez";

    public boolean feedJobForGardeners(ColonyJob job) {
        return isPhase3FeedJob(job) && feedGardener;
    }

    public static boolean isPhase3FeedJob(ColonyJob job) {
        return job.type() == ColonyJobType.HAUL && isFeedHaul(job) && job.priority() == ColonyJobPriority.CRITICAL
                && !job.state().isTerminal();
    }

    private boolean gatheringOrderOpen(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        for (ColonyJob job : jobQueue.snapshot()) {
            if (job.type() == ColonyJobType.ITEM && !job.state().isTerminal() && id.equals(job.itemId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFeedHaul(ColonyJob job) {
        return job.targetId() != null && "core_colony".equals(job.targetId().getNamespace())
                && "core_feed".equals(job.targetId().getPath());
    }

    @Nullable
    public CoreCrafterBlockEntity graftingRoot() {
        BlockPos pos = coreCrafterSpot();
        return level != null && level.hasChunkAt(pos)
                && level.getBlockEntity(pos) instanceof CoreCrafterBlockEntity crafter ? crafter : null;
    }

    @Nullable
    public CoreCrafterBlockEntity crafterForRebuilds() {
        return graftingRoot();
    }

    /** Moves rebuild materials to the crafter: directly when no worker can carry them, otherwise by a haul job. */
    public void haulRebuildMaterials(ServerLevel server, CoreCrafterBlockEntity crafter, Item item, int count) {
        if (count <= 0) {
            return;
        }
        boolean carrier = !server.getEntitiesOfClass(CoreWorkerEntity.class, new AABB(seat()).inflate(128.0),
                worker -> worker.isAlive() && ownsUnit(worker)).isEmpty();
        if (!carrier) {
            // With no carrier nearby, stored materials go straight to the crafter, but only if
            // consumeStored succeeds.
            int moved = Math.min(count, countStored(item));
            if (moved > 0 && consumeStored(item, moved)) {
                crafter.addRez(item, moved);
            }
            return;
        }
        storageSource(item).ifPresent(source -> {
            Container inventory = storageAt(source);
            if (inventory == null) {
                return;
            }
            // The count may be 0 when the source holds none. ensureHaul then queues nothing.
            ensureHaul(item, Math.min(count, SharedStorage.count(inventory, item)), source, crafter.getBlockPos(),
                    "crafter_rez", "Carry a lost unit's rebuild to the Grafting Root", server.getGameTime());
        });
    }

    private void planCrafterHauls(CoreCrafterBlockEntity crafter, long now) {
        for (ItemStack output : crafter.availableOutputs()) {
            // Hauls carry at most 32 outputs at a time.
            storageDestination(output.copyWithCount(Math.min(32, output.getCount())))
                    .ifPresent(destination -> ensureHaul(output.getItem(), Math.min(32, output.getCount()),
                    crafter.getBlockPos(), destination, "crafter_output",
                    "Carry the Grafting Root's Core Saplings to storage", now));
        }
    }

    private void ensureHaul(Item item, int count, BlockPos source, BlockPos destination, String purpose,
            String description, long now) {
        ensureHaul(item, count, source, destination, purpose, description, ColonyJobPriority.DEVELOPMENT, now);
    }

    /** Queues a haul job unless a matching one is still open. */
    private void ensureHaul(Item item, int count, BlockPos source, BlockPos destination, String purpose,
            String description, ColonyJobPriority priority, long now) {
        // Zero counts and hauls whose source is their destination never become jobs.
        if (count > 0 && !source.equals(destination)) {
            ResourceLocation purposeId = ResourceLocation.fromNamespaceAndPath("core_colony", purpose);
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            // A matching open haul blocks a new one. Purposes starting with "furnace_" match
            // whatever the item. Purposes ending in "output" are matched by source, all others by
            // destination, so two feed hauls from different chests to the Core count as
            // duplicates.
            boolean active = jobQueue.snapshot().stream()
                    .anyMatch(job -> job.type() == ColonyJobType.HAUL && !job.state().isTerminal()
                    && purposeId.equals(job.targetId())
                    && (purpose.startsWith("furnace_") || itemId.equals(job.itemId())) && (purpose.endsWith("output")
                    ? source.equals(job.source()) : destination.equals(job.destination())));
            if (active) {
                return;
            }
            jobQueue.add(ColonyJob.builder(UUID.randomUUID(), coreActor(), ColonyJobType.HAUL, count)
                    .targetId(purposeId).itemId(itemId).source(source).destination(destination).priority(priority)
                    .description(description).createdAtTick(now).maxRetries(8).build(), now);
            return;
        }
    }

    /** Takes a claimed haul's items from its source: the crafter, a furnace's output slot, or storage. */
    public ItemStack collectHaul(Entity worker, ColonyJob job, int maximum) {
        if (canReach(worker, job.source()) && job.itemId() != null && job.type() == ColonyJobType.HAUL
                && !claimedJob(worker).filter(active -> active.id().equals(job.id())).isEmpty()) {
            Item item = BuiltInRegistries.ITEM.get(job.itemId());
            // Stranded items are collected again along with those still outstanding.
            int amount = Math.min(maximum, job.outstandingCount() + job.strandedCount());
            if (isFeedHaul(job)) {
                // A feed haul never takes more than is spare, so stock other requests still want
                // stays in storage.
                amount = Math.min(amount, spareFood(item));
            }
            if (amount <= 0) {
                return ItemStack.EMPTY;
            }
            ItemStack result;
            if (level.getBlockEntity(job.source()) instanceof CoreCrafterBlockEntity crafter) {
                // The crafter only hands outputs to CoreWorkerEntity carriers.
                result = worker instanceof CoreWorkerEntity carrier ? crafter.takeOutput(carrier, item, amount)
                        : ItemStack.EMPTY;
            } else if (level.getBlockEntity(job.source()) instanceof AbstractFurnaceBlockEntity furnace
                    && (job.targetId() != null && job.targetId().getPath().equals("furnace_output")
                    && furnace.getItem(2).is(item))) {
                // Slot 2 is the furnace's result slot.
                result = furnace.removeItem(2, amount);
                furnace.setChanged();
            } else {
                Container source = storageAt(job.source());
                result = source == null ? ItemStack.EMPTY : SharedStorage.take(source, item, amount);
            }
            if (!result.isEmpty()) {
                invalidateStorageCache();
                setChanged();
                UnitContainerUse.used(worker, this, job.source());
            }
            return result;
        }
        return ItemStack.EMPTY;
    }

    /** Delivers a claimed haul's carried items to its destination and returns how many were recorded. */
    public int deliverHaul(Entity worker, ColonyJob job, Container cargo) {
        if (canReach(worker, job.destination()) && job.itemId() != null && job.type() == ColonyJobType.HAUL
                && !claimedJob(worker).filter(active -> active.id().equals(job.id())).isEmpty()) {
            Item item = BuiltInRegistries.ITEM.get(job.itemId());
            int delivered = 0;
            for (int slot = 0; slot < cargo.getContainerSize() && job.inTransitCount() > 0; slot++) {
                ItemStack carried = cargo.getItem(slot);
                if (carried.is(item)) {
                    ItemStack offered = carried.copyWithCount(Math.min(carried.getCount(), job.inTransitCount()));
                    ItemStack remainder;
                    if (isFeedHaul(job)) {
                        // Offering is all or nothing: a refused offer keeps the whole amount in
                        // the cargo.
                        remainder = ColonyOffering.offer(this, worker, offered) ? ItemStack.EMPTY : offered;
                    } else if (level.getBlockEntity(job.destination()) instanceof CoreCrafterBlockEntity crafter) {
                        remainder = worker instanceof CoreWorkerEntity carrier
                                && (job.targetId() != null && job.targetId().getPath().equals("crafter_rez"))
                                ? crafter.insertRez(carrier, offered) : offered.copy();
                    } else if (level.getBlockEntity(job.destination()) instanceof AbstractFurnaceBlockEntity furnace
                            && (job.targetId() != null && (job.targetId().getPath().equals("furnace_input")
                            || job.targetId().getPath().equals("furnace_fuel")))) {
                        // Slot 1 is the furnace's fuel slot, slot 0 its input.
                        int destinationSlot = job.targetId().getPath().equals("furnace_fuel") ? 1 : 0;
                        ItemStack present = furnace.getItem(destinationSlot);
                        remainder = offered.copy();
                        if (furnace.canPlaceItem(destinationSlot, offered)
                                && (present.isEmpty() || ItemStack.isSameItemSameComponents(present, offered))) {
                            // Limited by the room left in the slot: with 60 coal present and 10
                            // offered, 4 are moved.
                            int move = Math.min(offered.getCount(), offered.getMaxStackSize() - present.getCount());
                            if (move > 0) {
                                if (present.isEmpty()) {
                                    furnace.setItem(destinationSlot, offered.copyWithCount(move));
                                } else {
                                    present.grow(move);
                                }
                                remainder.shrink(move);
                                furnace.setChanged();
                            }
                        }
                    } else {
                        Container destination = storageAt(job.destination());
                        remainder = destination == null ? offered : SharedStorage.insert(destination, offered);
                    }
                    int moved = offered.getCount() - remainder.getCount();
                    carried.shrink(moved);
                    // The total counts what recordJobDelivery accepts, which can differ from what
                    // was moved.
                    delivered += recordJobDelivery(worker, job.id(), moved, job.destination());
                }
            }
            if (delivered > 0) {
                cargo.setChanged();
                invalidateStorageCache();
                setChanged();
                UnitContainerUse.used(worker, this, job.destination());
            }
            return delivered;
        }
        return 0;
    }

    /** Plans the storage room once the Core's own slots fill up. */
    private void maintainStorageRoom(ServerLevel serverLevel) {
        if (storageRoom == null) {
            // The storage room is planned only once at least 5 of the Core's 27 slots are full.
            // Once planned, it is never re-planned here.
            if (fullCoreSlotCount() < 5) {
                return;
            }
            storageRoom = ColonyStructurePlanner.planStorageRoom(serverLevel, seat(),
                    RoomMaterialPalette.QUARTZ_ACCENTED, grove.reserved(serverLevel)).orElse(null);
            if (storageRoom == null) {
                // Site rejections are logged and cleared only with the core_colony.trace system
                // property set.
                if (Boolean.getBoolean("core_colony.trace") && !ColonyStructurePlanner.SITE_REJECTIONS.isEmpty()) {
                    ObriRoMod.LOGGER.info("Storage room sites rejected: {}", ColonyStructurePlanner.SITE_REJECTIONS);
                    ColonyStructurePlanner.SITE_REJECTIONS.clear();
                }
                return;
            }
            ObriRoMod.LOGGER.info("The colony plans its storage room at {}", storageRoom.center().toShortString());
            SharedStorage.invalidate(this);
            setChanged();
        }
        // Logs during the first 20 ticks of every 600.
        if (Boolean.getBoolean("core_colony.trace") && serverLevel.getGameTime() % 600L < 20L) {
            ObriRoMod.LOGGER.info("Rooms of the Core at {}: {}", seat().toShortString(), roomStatusLine());
        }
    }

    /**
     * Descriptions must match the queued job descriptions exactly.
     */
    private static final Set<String> ROOM_BUILD_JOBS = Set.of("Construct the first functional storage room",
            "Repair the functional storage room", "Construct the tree farm", "Repair the tree farm",
            "Construct the farm", "Repair the farm", "Construct the armory", "Repair the armory",
            "Construct the observatory", "Repair the observatory", "Build the bedroom", "Construct the bedroom",
            "Repair the bedroom");
    private static final String CRAFTER_XP_JOB = "Power the Core Crafter for one Minecraft day";
    static final int ROADS_GROWN_PER_LOOK = 4;
}
