/*
 * Pools every item container within eight blocks of a colony core into one inventory for counting,
 * withdrawing and inserting items. Positions are found by scanning a cube around the core's seat
 * and cached per core for 100 game ticks. Each call still looks the containers up live from those
 * positions. The list runs in a fixed order: the scanned storage, then the core itself, then any
 * chests of an unfinished storage room. Every pooled operation walks that list, so the order
 * decides which containers are drained or filled first. A withdrawal keeps copies of what it took
 * so that restore can put the items back.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class SharedStorage {
    /**
     * Half-width of the cube, used by both withinReach and the scan, so the box spans offsets -8
     * to 8, 17 blocks per side.
     */
    private static final int RADIUS = 8;
    private static final long DISCOVERY_CACHE_TICKS = 100;
    /**
     * Weak keys let an entry go once its core is otherwise unreachable; reads and writes happen
     * only inside the synchronized containers and invalidate.
     */
    private static final Map<CoreBlockEntity, ContainerCache> DISCOVERY_CACHE = new WeakHashMap<>();

    private SharedStorage() {
    }

    /**
     * A cube test, not a sphere: with the seat at (0,64,0), (8,72,-8) is in reach but (9,64,0) is
     * not.
     */
    public static boolean withinReach(CoreBlockEntity core, BlockPos pos) {
        BlockPos origin = core.seat();
        return Math.abs(pos.getX() - origin.getX()) <= RADIUS
                && Math.abs(pos.getY() - origin.getY()) <= RADIUS
                && Math.abs(pos.getZ() - origin.getZ()) <= RADIUS;
    }

    public static synchronized List<Container> containers(ServerLevel level, CoreBlockEntity core) {
        List<Container> result = new ArrayList<>();
        BlockPos origin = core.seat();
        long now = level.getGameTime();
        ContainerCache cache = DISCOVERY_CACHE.get(core);
        // Rescans when no entry exists or the entry is at least 100 ticks old, so a discovery at
        // tick 1000 is reused through tick 1099 and redone at 1100.
        if (cache == null || now - cache.discoveredAt() >= DISCOVERY_CACHE_TICKS) {
            LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
            List<BlockPos> roomChests = core.usableColonyStoragePositions();
            boolean roomFinished = core.hasFunctionalStorageRoom();
            // Adding room chests first puts them at the front of the insertion-ordered set, and
            // the scan re-adding them changes nothing; they also skip the loot and claim checks
            // below.
            if (roomFinished) positions.addAll(roomChests);
            for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-RADIUS, -RADIUS, -RADIUS), origin.offset(RADIUS, RADIUS, RADIUS))) {
                // The seat is skipped because the core is appended separately, and while the room
                // is unfinished its chests are left for the after-core list.
                if (!pos.equals(origin) && !core.roomSalvage().contains(pos) && level.hasChunkAt(pos)
                        && (roomFinished || !roomChests.contains(pos))) {
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    // Unopened loot chests and claimed structure loot are not colony storage.
                    if (blockEntity instanceof Container
                            && !(blockEntity instanceof CoreBlockEntity)
                            && !(blockEntity instanceof AbstractFurnaceBlockEntity)
                            && !(blockEntity instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null)
                            && !core.structureLoot().claimed(pos)) positions.add(pos.immutable());
                }
            }
            // Chests of an unfinished storage room are only used after the core itself.
            cache = new ContainerCache(now, List.copyOf(positions), roomFinished ? List.of() : List.copyOf(roomChests));
            // Only positions are cached, so a container broken or replaced since discovery is
            // caught at lookup time rather than here.
            DISCOVERY_CACHE.put(core, cache);
        }
        // The core sits between the scanned storage and any unfinished room chests, so pooled
        // takes and inserts reach those chests only after the core.
        addContainers(level, core, cache.positions(), result);
        result.add(core);
        addContainers(level, core, cache.afterCore(), result);
        return result;
    }

    private static void addContainers(ServerLevel level, CoreBlockEntity core, List<BlockPos> positions,
                                      List<Container> result) {
        for (BlockPos pos : positions) {
            // Salvage, loaded chunks, the core type and furnaces are rechecked because the cached
            // positions can be up to 100 ticks old and the after-core list was never filtered.
            if (!core.roomSalvage().contains(pos) && level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof Container container
                    && !(container instanceof CoreBlockEntity) && !(container instanceof AbstractFurnaceBlockEntity)) result.add(container);
        }
    }

    /**
     * The next containers call for this core rescans instead of waiting out the 100 ticks.
     */
    public static synchronized void invalidate(CoreBlockEntity core) {
        DISCOVERY_CACHE.remove(core);
    }

    public record StorageLocation(BlockPos pos, Container container) {
    }

    /**
     * Keeps only containers that are block entities; the core qualifies, so it appears under its
     * own position.
     */
    public static List<StorageLocation> locations(ServerLevel level, CoreBlockEntity core) {
        return containers(level, core).stream()
                .filter(container -> container instanceof BlockEntity)
                .map(container -> new StorageLocation(((BlockEntity) container).getBlockPos(), container))
                .toList();
    }

    public static int count(Container container, Item item) {
        int amount = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).is(item)) amount += container.getItem(slot).getCount();
        }
        return amount;
    }

    /**
     * Removes from the first matching slot only and stops there, so slots of 10 and 20 with a
     * maximum of 16 yield just 10.
     */
    public static ItemStack take(Container container, Item item, int maximum) {
        if (maximum <= 0) return ItemStack.EMPTY;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).is(item)) {
                ItemStack result = container.removeItem(slot, maximum);
                container.setChanged();
                return result;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Each usable slot offers room up to the lower of the container's and the item's stack limit,
     * so 40 items fit an empty 64-slot at once.
     */
    public static boolean canInsert(Container container, ItemStack stack) {
        if (stack.isEmpty()) return true;
        int remaining = stack.getCount();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.canPlaceItem(slot, stack)) continue;
            ItemStack present = container.getItem(slot);
            if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(stack, present)) continue;
            remaining -= Math.max(0, Math.min(container.getMaxStackSize(), stack.getMaxStackSize()) - present.getCount());
            if (remaining <= 0) return true;
        }
        return false;
    }

    public static int count(ServerLevel level, CoreBlockEntity core, Item item) {
        return count(level, core, stack -> stack.is(item));
    }

    /**
     * Sums the counts of every matching stack in the pooled list.
     */
    public static int count(ServerLevel level, CoreBlockEntity core, Predicate<ItemStack> predicate) {
        int count = 0;
        for (Container container : containers(level, core)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (predicate.test(stack)) count += stack.getCount();
            }
        }
        return count;
    }

    public static boolean consume(ServerLevel level, CoreBlockEntity core, Item item, int amount) {
        return consume(level, core, stack -> stack.is(item), amount);
    }

    public static Optional<Withdrawal> withdraw(ServerLevel level, CoreBlockEntity core, Item item, int amount) {
        return withdraw(level, core, stack -> stack.is(item), amount);
    }

    public static boolean consume(ServerLevel level, CoreBlockEntity core, Predicate<ItemStack> predicate, int amount) {
        // A zero or negative amount counts as success without touching storage, whereas withdraw
        // returns empty for it.
        return amount <= 0 || withdraw(level, core, predicate, amount).isPresent();
    }

    public static Optional<Withdrawal> withdraw(ServerLevel level, CoreBlockEntity core, Predicate<ItemStack> predicate,
                                                 int amount) {
        // Checking the pooled total first means a shortfall normally ends here with nothing
        // removed.
        if (amount <= 0 || count(level, core, predicate) < amount) return Optional.empty();
        int remaining = amount;
        List<ItemStack> withdrawn = new ArrayList<>();
        for (Container container : containers(level, core)) {
            for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                if (!predicate.test(stack)) continue;
                // With 20 wanted and matching slots of 15 and 10, the first gives 15 and the
                // second 5.
                int removed = Math.min(remaining, stack.getCount());
                // The receipt copies the stack's item and components, so restore can reinsert
                // matching items.
                ItemStack receiptStack = stack.copy();
                receiptStack.setCount(removed);
                withdrawn.add(receiptStack);
                stack.shrink(removed);
                remaining -= removed;
                container.setChanged();
            }
            // Checked after each container, so a withdrawal stops at the first container that
            // completes it.
            if (remaining == 0) return Optional.of(new Withdrawal(List.copyOf(withdrawn)));
        }
        // Not enough could be taken after all; put back what was already removed.
        restore(level, core, new Withdrawal(List.copyOf(withdrawn)));
        return Optional.empty();
    }

    /**
     * Stacks go back through the pooled insert in list order, so items may land in other
     * containers than they came from; false means some did not fit, and that leftover is not
     * handed back.
     */
    public static boolean restore(ServerLevel level, CoreBlockEntity core, Withdrawal withdrawal) {
        boolean restoredAll = true;
        for (ItemStack stack : withdrawal.stacks()) restoredAll &= insert(level, core, stack).isEmpty();
        return restoredAll;
    }

    public static ItemStack insert(ServerLevel level, CoreBlockEntity core, ItemStack offered) {
        // Works on a copy, so the caller's stack is never shrunk.
        ItemStack remaining = offered.copy();
        for (Container container : containers(level, core)) {
            remaining = insert(container, remaining);
            if (remaining.isEmpty()) return ItemStack.EMPTY;
        }
        return remaining;
    }

    /**
     * Capacity adds up across all containers, so 100 items succeed after two empty 64-slots (64,
     * then 128).
     */
    public static boolean canInsert(ServerLevel level, CoreBlockEntity core, ItemStack offered) {
        if (offered.isEmpty()) return true;
        int capacity = 0;
        for (Container container : containers(level, core)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (!container.canPlaceItem(slot, offered)) continue;
                ItemStack present = container.getItem(slot);
                if (present.isEmpty()) capacity += Math.min(offered.getMaxStackSize(), container.getMaxStackSize());
                else if (ItemStack.isSameItemSameComponents(present, offered)) {
                    capacity += Math.max(0, Math.min(present.getMaxStackSize(), container.getMaxStackSize()) - present.getCount());
                }
                if (capacity >= offered.getCount()) return true;
            }
        }
        return false;
    }

    /**
     * Returns what did not fit; an empty stack means everything was placed.
     */
    public static ItemStack insert(Container container, ItemStack offered) {
        ItemStack remaining = offered.copy();
        // Top up matching stacks first, then fill empty slots.
        for (int slot = 0; slot < container.getContainerSize() && !remaining.isEmpty(); slot++) {
            ItemStack present = container.getItem(slot);
            if (present.isEmpty() || !container.canPlaceItem(slot, remaining)
                    || !ItemStack.isSameItemSameComponents(present, remaining)) continue;
            // A slot with 50 of 64 and 20 offered takes 14, leaving 6 for later slots.
            int move = Math.min(remaining.getCount(), Math.min(present.getMaxStackSize(), container.getMaxStackSize()) - present.getCount());
            if (move <= 0) continue;
            present.grow(move);
            remaining.shrink(move);
            container.setChanged();
        }
        for (int slot = 0; slot < container.getContainerSize() && !remaining.isEmpty(); slot++) {
            if (!container.getItem(slot).isEmpty() || !container.canPlaceItem(slot, remaining)) continue;
            // An empty slot takes at most one full stack, capped by the container's own limit.
            int move = Math.min(remaining.getCount(), Math.min(remaining.getMaxStackSize(), container.getMaxStackSize()));
            ItemStack moved = remaining.copy();
            moved.setCount(move);
            container.setItem(slot, moved);
            remaining.shrink(move);
            container.setChanged();
        }
        return remaining;
    }

    public record Withdrawal(List<ItemStack> stacks) {
        /**
         * Stores an unmodifiable copy of the receipt list.
         */
        public Withdrawal {
            stacks = List.copyOf(stacks);
        }

        /**
         * Gives a copy only when the items came from a single slot; otherwise it returns an empty
         * stack.
         */
        public ItemStack singleStack() {
            return stacks.size() == 1 ? stacks.get(0).copy() : ItemStack.EMPTY;
        }
    }

    /**
     * Cached scan result: the tick of discovery, positions used before the core, and positions
     * used after it.
     */
    private record ContainerCache(long discoveredAt, List<BlockPos> positions, List<BlockPos> afterCore) {
    }
}
