/*
 * Detects items players take from a Core's colony storage. A right-click on a storage container
 * starts a per-player Watch holding snapshots of the container and of the player's inventory plus
 * cursor stack. On every server tick the watch is dropped once it no longer applies; otherwise the
 * new snapshots are diffed against the last ones, and the item taken in the largest amount is
 * reported to the Core. A watch ends when its menu closes, when its age passes 1200, or after 10
 * ticks if no menu opened.
 */
package dev.obriro.event;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyLookup;
import dev.obriro.colony.LoadedCoreIndex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Watches players using a Core's storage and reports items they take to the Core. */
public final class ColonyTheftTracker {
    private static final int OPEN_GRACE_TICKS = 10;
    private static final int MAX_WATCH_TICKS = 1_200;
    /**
     * There is one watch per player UUID, so a new right-click on storage replaces that player's
     * previous watch and its snapshots.
     */
    private static final Map<UUID, Watch> WATCHES = new HashMap<>();

    private ColonyTheftTracker() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            Player clicker = event.getEntity();
            Level clickedLevel = event.getLevel();
            BlockHitResult hit = event.getHitVec();
            if (!(clicker instanceof ServerPlayer player)
                    || !(clickedLevel instanceof ServerLevel level)) return;
            BlockPos position = hit.getBlockPos();
            // Takes the first loaded Core that claims this position as colony storage; a watch is
            // created only when the block there is also a Container.
            CoreBlockEntity core = LoadedCoreIndex.loaded(level).stream()
                    .filter(candidate -> candidate.isColonyStorage(position))
                    .findFirst().orElse(null);
            if (core != null && level.getBlockEntity(position) instanceof Container container) {
                WATCHES.put(
                        player.getUUID(),
                        new Watch(
                                level.dimension(),
                                core.seat(),
                                position,
                                snapshot(container),
                                snapshotPlayer(player)));
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Watch>> iterator = WATCHES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Watch> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Watch watch = entry.getValue();
            ServerLevel level = server.getLevel(watch.dimension);
            // 144.0 is 12 squared, so the player must stay within 12 blocks of the storage block's
            // centre. age rises only when every earlier check passes, because || stops at the
            // first true operand.
            if (player == null
                    || level == null
                    || player.level() != level
                    || player.distanceToSqr(
                                    watch.storagePos.getX() + 0.5,
                                    watch.storagePos.getY() + 0.5,
                                    watch.storagePos.getZ() + 0.5)
                            > 144.0
                    || ++watch.age > MAX_WATCH_TICKS) {
                iterator.remove();
                continue;
            }
            BlockEntity block = level.getBlockEntity(watch.storagePos);
            CoreBlockEntity core = ColonyLookup.findCore(level, watch.corePos).orElse(null);
            // If the storage was broken, its Core can no longer be found, or the position no
            // longer counts as that Core's storage, the watch ends without a report.
            if (!(block instanceof Container container)
                    || core == null
                    || !core.isColonyStorage(watch.storagePos)) {
                iterator.remove();
                continue;
            }

            // Any menu other than the player's own inventory counts as open. If none appears
            // within OPEN_GRACE_TICKS, the click is treated as not having opened the storage.
            boolean menuOpen = player.containerMenu != player.inventoryMenu;
            if (menuOpen) watch.opened = true;
            else if (!watch.opened && watch.age > OPEN_GRACE_TICKS) {
                iterator.remove();
                continue;
            }

            // Count as stolen only what left the storage and arrived with the player this tick.
            Map<StackKey, Integer> storageNow = snapshot(container);
            Map<StackKey, Integer> playerNow = snapshotPlayer(player);
            Map<Item, Integer> stolenByItem = new HashMap<>();
            for (Map.Entry<StackKey, Integer> previous : watch.lastStorage.entrySet()) {
                int removed =
                        previous.getValue() - storageNow.getOrDefault(previous.getKey(), 0);
                int gained =
                        playerNow.getOrDefault(previous.getKey(), 0)
                                - watch.lastPlayer.getOrDefault(previous.getKey(), 0);
                // Example: storage held 10 iron and now holds 6 (4 removed), while the player had
                // 2 and now has 5 (3 gained), so 3 count as stolen. Keys come only from the
                // previous storage snapshot, so items newly put in are not counted. Items removed
                // that the player did not gain are not counted either.
                int stolen = Math.min(Math.max(0, removed), Math.max(0, gained));
                if (stolen > 0) stolenByItem.merge(previous.getKey().item(), stolen, Integer::sum);
            }
            // Counts for the same Item with different tags are summed first. There is at most one
            // report per tick, for the largest total.
            stolenByItem.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .ifPresent(
                            best ->
                                    core.onStorageTheft(player, best.getKey(), best.getValue()));
            watch.lastStorage = storageNow;
            watch.lastPlayer = playerNow;
            // Removal happens after the closing tick's diff, so items taken just before the menu
            // closed are still counted.
            if (watch.opened && !menuOpen) iterator.remove();
        }
    }

    private static Map<StackKey, Integer> snapshot(Container container) {
        Map<StackKey, Integer> result = new HashMap<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) result.merge(StackKey.of(stack), stack.getCount(), Integer::sum);
        }
        return result;
    }

    private static Map<StackKey, Integer> snapshotPlayer(ServerPlayer player) {
        Map<StackKey, Integer> result = snapshot(player.getInventory());
        // The carried stack counts as the player's, so an item picked up with the cursor shows as
        // gained at once rather than only when it is placed in the inventory.
        ItemStack cursor = player.containerMenu.getCarried();
        if (!cursor.isEmpty()) result.merge(StackKey.of(cursor), cursor.getCount(), Integer::sum);
        return result;
    }

    /**
     * Two stacks share a key only when both the item and the string form of their component patch
     * match.
     */
    private record StackKey(Item item, String tag) {
        private static StackKey of(ItemStack stack) {
            return new StackKey(stack.getItem(), stack.getComponentsPatch().toString());
        }
    }

    private static final class Watch {
        private final ResourceKey<Level> dimension;
        private final BlockPos corePos;
        private final BlockPos storagePos;
        private Map<StackKey, Integer> lastStorage;
        private Map<StackKey, Integer> lastPlayer;
        /**
         * Ticks this watch has passed the player checks; it is compared against both
         * OPEN_GRACE_TICKS and MAX_WATCH_TICKS.
         */
        private int age;
        private boolean opened;

        private Watch(
                ResourceKey<Level> dimension,
                BlockPos corePos,
                BlockPos storagePos,
                Map<StackKey, Integer> lastStorage,
                Map<StackKey, Integer> lastPlayer) {
            this.dimension = dimension;
            this.corePos = corePos.immutable();
            this.storagePos = storagePos.immutable();
            this.lastStorage = lastStorage;
            this.lastPlayer = lastPlayer;
        }
    }
}
