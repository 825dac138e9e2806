package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.InfestedChestBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModParticles;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Loot from chests on the colony's claimed land: chests with loot tables, and filled chests the
 * colony may take (including a player's, Finders Keepers), are claimed and emptied by workers into
 * their inventory. When a player's chest is emptied the owner is awarded the Finders Keepers
 * advancement, or owed it until they are online.
 */
public final class ColonyStructureLoot {
    /** The colony job the Core posts to loot chests, addressed by this id. */
    public static final ResourceLocation JOB =
            ResourceLocation.fromNamespaceAndPath("core_colony", "structure_loot");
    /** Scan period: claims are rescanned every thirty seconds, not per tick. */
    private static final long SCAN_TICKS = 600L;
    /** Ticks between taking one stack and the next. */
    private static final int TAKE_TICKS = 10;
    /** Chests more than this far below the seat are not claimed. */
    private static final int MAX_DEPTH = 24;
    /** A chest a worker could not reach is remembered this long before anyone is sent again. */
    private static final long RETRY_TICKS = 24_000L;

    /**
     * Insertion order is kept, so the 128-chest limit in showClaimed keeps the earliest claims.
     */
    private final Set<BlockPos> claimed = new LinkedHashSet<>();
    private final Set<UUID> owed = new LinkedHashSet<>();
    /**
     * Chest position mapped to the game tick until which handOut skips it. This is not saved, so a
     * reload forgets the delay.
     */
    private final Map<BlockPos, Long> waiting = new HashMap<>();
    /**
     * Marks "never scanned" so the first plan scans at once. It is tested explicitly because now -
     * Long.MIN_VALUE would overflow.
     */
    private long lastScan = Long.MIN_VALUE;
    /** Horizontal radius within which claimed chests are sent to a player. */
    public static final double SHOW_RANGE = 160.0;

    /**
     * Whether the last list sent to players was non-empty.
     */
    private boolean shown;

    public static boolean isJob(final ColonyJob job) {
        return job != null && JOB.equals(job.targetId());
    }

    public boolean claimed(final BlockPos pos) {
        return claimed.contains(pos);
    }

    /** True when {@code pos} is a claimed chest without a player owner (see {@link ChestOwnership}). */
    public boolean claimedLoot(final ServerLevel level, final BlockPos pos) {
        return claimed.contains(pos) && ChestOwnership.ownerId(level, pos) == null;
    }

    /**
     * Whether this colony may take the contents of a chest: a chest of the tracked kind that is not
     * an infested chest and does not belong to this colony.
     */
    public static boolean takes(
            final CoreBlockEntity core, final ServerLevel level, final BlockEntity blockEntity) {
        if (!ChestOwnership.kind(blockEntity)
                || blockEntity instanceof InfestedChestBlockEntity) {
            return false;
        }
        return !ChestOwnership.colonys(level, core, blockEntity.getBlockPos());
    }

    /** The number of claimed chests. */
    public int size() {
        return claimed.size();
    }

    /** True when {@code player}'s chest was emptied while they were offline and the advancement
     *  is still waiting for them ({@link #settleOwed}). */
    public boolean owes(final UUID player) {
        return owed.contains(player);
    }

    /** Clears the debt to {@code player}: true when one was owed, false otherwise. */
    public boolean settleOwed(final CoreBlockEntity core, final UUID player) {
        final boolean was = owed.remove(player);
        if (was) {
            core.setChanged();
        }
        return was;
    }

    /** Reads the players owed the advancement from an older save's {@code findersOwed} list. */
    public void oweFromOlderSave(final CompoundTag standing) {
        // 10 is the NBT compound tag type. Entries without a player UUID are skipped, and players
        // already owed are kept.
        for (final var entry : standing.getList("findersOwed", 10)) {
            if (((CompoundTag) entry).hasUUID("player")) {
                owed.add(((CompoundTag) entry).getUUID("player"));
            }
        }
    }

    /** Periodic: find the chests, withdraw claims that are done, and hand out the work. */
    public void plan(final CoreBlockEntity core) {
        // Nothing is claimed, shown or handed out before phase 3.
        if (core.phase().number() < 3 || !(core.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final long now = level.getGameTime();
        if (lastScan == Long.MIN_VALUE || now - lastScan >= SCAN_TICKS) {
            lastScan = now;
            for (final ChunkPos chunk : core.claims().chunks()) {
                if (!level.hasChunk(chunk.x, chunk.z)) {
                    continue; // never force a chunk load for a scan
                }
                for (final BlockEntity blockEntity :
                        level.getChunk(chunk.x, chunk.z).getBlockEntities().values()) {
                    // Only chests no more than MAX_DEPTH below the seat count. A seat at Y 64
                    // reaches down to Y 40. Colony storage is never claimed.
                    if (blockEntity.getBlockPos().getY() >= core.seat().getY() - MAX_DEPTH
                            && !core.isColonyStorage(blockEntity.getBlockPos())) {
                        // A loot-table chest is claimed whoever may take it. Any other chest must
                        // be takeable and hold something.
                        final boolean loot = blockEntity instanceof RandomizableContainerBlockEntity chest
                                && chest.getLootTable() != null;
                        final boolean theirs = !loot && takes(core, level, blockEntity)
                                && !((Container) blockEntity).isEmpty();
                        // add returns false for a chest already claimed, so only new claims mark
                        // the Core changed. An immutable copy is stored so a mutable position
                        // cannot alter the set.
                        if ((loot || theirs)
                                && claimed.add(blockEntity.getBlockPos().immutable())) {
                            core.setChanged();
                        }
                    }
                }
            }
        }
        // Drop claims on loaded chests that are gone, emptied, or no longer takeable.
        if (claimed.removeIf(pos -> {
            // A chest in an unloaded chunk keeps its claim until it can be checked.
            if (!level.hasChunkAt(pos)) {
                return false;
            }
            final BlockEntity blockEntity = level.getBlockEntity(pos);
            // Dropped when no container is left. A chest with an unrolled loot table is always
            // kept. Any other chest is dropped once it is empty, or once it is of the tracked kind
            // and no longer takeable.
            return !(blockEntity instanceof Container c)
                    || (!(c instanceof RandomizableContainerBlockEntity loot)
                            || loot.getLootTable() == null)
                            && (c.isEmpty()
                                    || (ChestOwnership.kind(level.getBlockEntity(pos))
                                            && !takes(core, level, level.getBlockEntity(pos))));
        })) {
            core.setChanged();
        }
        showClaimed(core, level);
        // Only one loot job is open at a time. The next is posted when the open one ends.
        if (claimed.isEmpty()
                || core.colonyJobs().stream()
                        .anyMatch(job -> isJob(job) && !job.state().isTerminal())) {
            return;
        }
        handOut(core, level, now);
    }

    /**
     * Sends the loaded claimed chests (at most 128) to every player within {@link #SHOW_RANGE} of
     * the seat. Once something has been shown, an empty list is sent to clear it.
     */
    private void showClaimed(final CoreBlockEntity core, final ServerLevel level) {
        final List<BlockPos> chests = claimed.stream()
                .filter(level::hasChunkAt)
                .limit(128)
                .toList();
        // Once a non-empty list has been sent, the empty one that follows clears it on the client,
        // and then nothing more is sent.
        if (chests.isEmpty() && !shown) {
            return; // nothing ever shown: do not send an empty retraction either
        }
        shown = !chests.isEmpty();
        final ColonyNetwork.ClaimedChests payload = new ColonyNetwork.ClaimedChests(core.seat(), chests);
        final BlockPos center = core.seat();
        for (final ServerPlayer player : level.players()) {
            // Measured horizontally from the seat's block centre; height is ignored.
            if (Math.hypot(player.getX() - center.getX() - 0.5, player.getZ() - center.getZ() - 0.5)
                    <= SHOW_RANGE) {
                ColonyNetwork.send(player, payload);
            }
        }
    }

    /** Plays a locked-chest sound and a few particles at a chest the colony was refused. */
    public static void refused(final ServerLevel level, final BlockPos pos) {
        level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.8F, 0.6F);
        level.sendParticles(ModParticles.MIASMA_SEED, pos.getX() + 0.5, pos.getY() + 0.9,
                pos.getZ() + 0.5, 6, 0.3, 0.1, 0.3, 0.01);
    }

    /** Posts a job for the nearest loaded claim that is not waiting for a retry. */
    private void handOut(final CoreBlockEntity core, final ServerLevel level, final long now) {
        // Expired retry delays are dropped before choosing.
        waiting.values().removeIf(until -> until <= now);
        // The nearest claim by squared distance to the seat. Chests in unloaded chunks are
        // skipped.
        final BlockPos next = claimed.stream()
                .filter(pos -> level.hasChunkAt(pos) && !waiting.containsKey(pos))
                .min(Comparator.comparingDouble(pos -> pos.distSqr(core.seat())))
                .orElse(null);
        if (next == null) {
            return;
        }
        core.addStructureLootJob(ColonyJob.builder(
                        UUID.randomUUID(),
                        new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                        ColonyJobType.MINE,
                        1)
                .targetId(JOB)
                .itemId(BuiltInRegistries.ITEM.getKey(Items.CHEST))
                .destination(next)
                .priority(ColonyJobPriority.DEVELOPMENT)
                .description(ChestOwnership.ownerId(level, next) != null
                        ? "Empty a player's chest on the colony's land into colony storage"
                                + " (Finders Keepers)"
                        : level.getBlockEntity(next) instanceof RandomizableContainerBlockEntity loot
                                && loot.getLootTable() != null
                                ? "Take the loot of a structure's chest into colony storage"
                                : "Empty a chest on the colony's land into colony storage")
                .createdAtTick(now)
                .build());
    }

    /**
     * Carries the raid through when a worker reaches the chest: unpacks a loot-table chest in
     * place, then takes its contents one stack at a time into the worker's inventory. When the
     * chest is empty or gone, the claim is withdrawn and the job advanced.
     */
    public boolean perform(
            final CoreBlockEntity core, final CoreWorkerEntity worker, final ColonyJob job) {
        // False when the job's chest is no longer claimed, so a withdrawn claim is never raided.
        if (!(core.getLevel() instanceof final ServerLevel level)
                || job == null
                || !claimed.contains(job.destination())) {
            return false;
        }
        final BlockPos pos = job.destination();
        if (!(level.getBlockEntity(pos) instanceof Container container)) {
            finish(core, worker, job, pos); // the chest is gone: withdraw quietly
            return true;
        }
        // Measured from the worker's eyes to the chest centre, 4.5 blocks, squared.
        if (worker.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 4.5 * 4.5) {
            return false; // still walking over
        }
        worker.getNavigation().stop(); // the raid stands the worker still while it lasts
        worker.getMoveControl().setWantedPosition(worker.getX(), worker.getY(), worker.getZ(), 0.0);
        worker.getLookControl().setLookAt(Vec3.atCenterOf(pos));
        core.showContainerUse(pos); // and the chest shows as in use for the duration
        if (container instanceof final RandomizableContainerBlockEntity loot
                && loot.getLootTable() != null) {
            // Roll the loot table into the chest; the items are taken on later ticks.
            loot.unpackLootTable(null);
            level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5F, 1.0F);
            worker.swing(InteractionHand.MAIN_HAND);
            return true;
        }
        // One stack every TAKE_TICKS of the worker's own tick count, so about half a second at 20
        // ticks per second.
        if (worker.tickCount % TAKE_TICKS != 0) {
            return true; // rifling a chest takes a moment
        }
        // Only the first non-empty slot is taken before returning. The loop runs to its end only
        // when the chest is already empty.
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            final ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // The job advances but the claim stays, so the chest is handed out again later to
            // empty the rest.
            if (!SharedStorage.canInsert(worker.inventory(), stack)) {
                core.advanceJob(worker, job.id(), 1, pos); // the worker's inventory is full
                return true;
            }
            SharedStorage.insert(worker.inventory(), container.removeItem(slot, stack.getCount()));
            container.setChanged();
            worker.swing(InteractionHand.MAIN_HAND);
            // Finders Keepers: awarded to the chest's owner once it is emptied if they are online,
            // otherwise booked as a debt to settle later.
            final UUID owner = ChestOwnership.ownerId(level, pos);
            // The advancement is given only when the last stack leaves a player's chest. add
            // returns false for a player already owed, so a debt is booked once.
            if (owner != null && container.isEmpty()) {
                if (level.getServer().getPlayerList().getPlayer(owner)
                        instanceof final ServerPlayer online) {
                    ColonyAdvancements.award(online, "finders_keepers");
                } else if (owed.add(owner)) {
                    core.setChanged();
                }
            }
            return true;
        }
        level.playSound(null, pos, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5F, 1.0F);
        finish(core, worker, job, pos);
        return true;
    }

    /** A worker could not reach the chest: leave it alone for a while rather than send the next
     *  worker to the same place. */
    public void leaveForLater(final CoreBlockEntity core, final BlockPos pos) {
        if (core.getLevel() != null) {
            waiting.put(pos.immutable(), core.getLevel().getGameTime() + RETRY_TICKS);
        }
    }

    private void finish(
            final CoreBlockEntity core,
            final CoreWorkerEntity worker,
            final ColonyJob job,
            final BlockPos pos) {
        // The claim is removed before handOut so the same chest is not posted again.
        claimed.remove(pos);
        core.advanceJob(worker, job.id(), 1, pos);
        core.setChanged();
        if (!claimed.isEmpty() && core.getLevel() instanceof final ServerLevel level) {
            // Post the next raid straight away.
            handOut(core, level, level.getGameTime());
        }
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        // Positions are packed as longs through BlockPos.asLong and unpacked with BlockPos.of.
        tag.put("claimed", new LongArrayTag(claimed.stream().mapToLong(BlockPos::asLong).toArray()));
        final ListTag owners = new ListTag();
        for (final UUID player : owed) {
            final CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            owners.add(entry);
        }
        tag.put("owed", owners);
        return tag;
    }

    public void load(final CompoundTag tag) {
        // The saved state replaces what is held. Retry delays and the shown flag start fresh.
        claimed.clear();
        owed.clear();
        for (final long value : tag.getLongArray("claimed")) {
            claimed.add(BlockPos.of(value));
        }
        for (final Tag entry : tag.getList("owed", 10)) {
            if (((CompoundTag) entry).hasUUID("player")) {
                owed.add(((CompoundTag) entry).getUUID("player"));
            }
        }
    }
}
