/*
 * Delivers the one-time capsule. On login, an eligible player who has not received one is either
 * given the items at once or queued in PENDING with a due server tick. tick runs every ten game
 * ticks and handles each due entry in one of four ways: it drops the entry, gives the items,
 * leaves the entry waiting, or searches for a spot. The search runs surface, landable, streak and
 * start, in that order. A found spot is handed to the capsule entity, and the player is flagged at
 * once. crash runs later at touchdown and repeats the ground checks against the world as it is
 * then.
 */
package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.item.CoreDetectorItem;
import dev.obriro.registry.ModBlocks;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Once per player, a while after they log in, a message capsule falls somewhere nearby: a
 * falling entity that crashes at the end of a short scorched streak and leaves a capsule block
 * holding a note and a core detector.
 *
 * <p>This class picks the landing spot. The capsule entity flies the fall and, on touchdown,
 * calls {@link #crash} to scorch the streak, place the capsule block and play the impact.
 */
public final class MessageCapsule {
    /** The once-per-player gate (player persistent data). */
    public static final String FLAG = "core_colony.message_capsule";

    /** Fewest cells worth calling a streak. */
    public static final int MIN_STREAK = 2;
    /** Most cells a crash ever chars, however many the search rolled. */
    public static final int MAX_STREAK = 4;
    /** Landing spots within this many blocks of a loaded colony core are refused. */
    public static final int COLONY_CLEARANCE = 48;
    /** Surface samples tried per search. */
    public static final int TRIES = 64;
    /** A search that found no spot is retried after this many ticks. */
    public static final int RETRY_TICKS = 100;

    /** Lang prefix of the note's keys; pages are {@code page1} onward. */
    public static final String NOTE_KEY = "book.core_colony.capsule_note.";
    /** Page count the note is built with. */
    public static final int NOTE_PAGES = 1;
    /** Where the capsule lands, the way it travels, its streak length, and where its fall starts. */
    public record Spot(BlockPos ground, Direction heading, int streak, Vec3 start) {}

    /** Pending players mapped to the server tick their capsule is due. */
    private static final Map<UUID, Long> PENDING = new ConcurrentHashMap<>();

    /**
     * Test-only eligibility filter. While non-null, only players whose UUID is in the set are
     * eligible; while null, every player is.
     */
    public static volatile @org.jetbrains.annotations.Nullable Set<UUID> testsOnly;

    private MessageCapsule() {
    }

    /**
     * On login, an eligible player who hasn't received a capsule yet either gets its contents
     * directly or is scheduled for a drop after the configured delay.
     */
    public static void loggedIn(ServerPlayer player) {
        // Players without a server or not eligible are never queued, so tick only sees players who
        // passed this check.
        if (player.getServer() == null || !eligible(player)) {
            return;
        }

        if (ColonyConfig.get(ColonyConfig.MESSAGE_CAPSULE) && !received(player)) {
            if (ColonyConfig.get(ColonyConfig.MESSAGE_CAPSULE_GIVE_CONTENTS)) {
                giveContents(player);
                return;
            }

            // The delay is in seconds and becomes ticks at 20 per second: a 30-second delay puts
            // the due time 600 ticks past the server's current tick count. tick compares against
            // that same counter.
            PENDING.put(player.getUUID(),
                player.getServer().getTickCount()
                    + 20L * ColonyConfig.get(ColonyConfig.MESSAGE_CAPSULE_DELAY_SECONDS));
        }
    }

    private static boolean eligible(ServerPlayer player) {
        if (Showcase.ENABLED) {
            return false;
        }
        // Reading the volatile once means a concurrent change cannot make the null check and the
        // contains call see different sets.
        Set<UUID> only = testsOnly;
        return only == null || only.contains(player.getUUID());
    }

    /** Polled every ten game ticks: launch due capsules, or retry later if no spot is found. */
    public static void tick(ServerLevel level) {
        // Because of this gate, an entry can wait up to nine ticks past its due time. The gate
        // follows the level's game time, but the due time is measured against the server's tick
        // count.
        if (PENDING.isEmpty() || level.getGameTime() % 10L != 0L) {
            return;
        }

        long now = level.getServer().getTickCount();
        // ConcurrentHashMap lets this loop remove entries and call setValue while iterating.
        for (Map.Entry<UUID, Long> pending : PENDING.entrySet()) {
            if (pending.getValue() > now) {
                continue;
            }

            UUID id = pending.getKey();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            // An offline player's entry is discarded. That player is not flagged, so the next
            // login queues them again.
            if (player == null || !ColonyConfig.get(ColonyConfig.MESSAGE_CAPSULE) || received(player)) {
                PENDING.remove(id);
                continue;
            }

            // With give-contents enabled the items go straight to the player instead of a drop.
            if (ColonyConfig.get(ColonyConfig.MESSAGE_CAPSULE_GIVE_CONTENTS)) {
                giveContents(player);
                PENDING.remove(id);
                continue;
            }

            // The entry keeps its due time and is tried again when tick runs for a level that
            // holds the player.
            if (player.level() != level || player.isSpectator()) {
                // Players in another level or spectating stay pending.
                continue;
            }
            Spot spot = findSpot(level, player.position(), level.getRandom(),
                minDistance(), maxDistance());
            if (spot == null) {
                // A failed search pushes the entry back 100 ticks instead of removing it, so the
                // player keeps getting searches until one succeeds.
                pending.setValue(now + RETRY_TICKS);
                continue;
            }

            MessageCapsuleEntity.launch(level, spot);
            // The flag is set at launch, not at touchdown.
            markReceived(player);
            PENDING.remove(id);
            dev.obriro.ObriRoMod.LOGGER.info(
                "A message capsule falls for {} at {} (heading {}, streak {})",
                player.getGameProfile().getName(), spot.ground().above().toShortString(),
                spot.heading().getName(), spot.streak());
        }
    }

    /** Drops every pending capsule. */
    public static void clear() {
        PENDING.clear();
    }

    public static boolean pending(UUID player) {
        return PENDING.containsKey(player);
    }

    public static int minDistance() {
        return ColonyConfig.get(ColonyConfig.MESSAGE_CAPSULE_MIN_DISTANCE);
    }

    /** Never below the minimum distance. */
    public static int maxDistance() {
        // If the configured maximum is below the minimum, for example min 80 and max 50, this
        // returns 80. The ring then becomes a circle of radius 80, and findSpot's max - min is
        // never negative.
        return Math.max(minDistance(), ColonyConfig.get(ColonyConfig.MESSAGE_CAPSULE_MAX_DISTANCE));
    }

    public static boolean received(Player player) {
        return player.getPersistentData().getCompound("PlayerPersisted").getBoolean(FLAG);
    }

    /** Marks the player so the capsule is delivered only once. */
    public static void markReceived(Player player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        persisted.putBoolean(FLAG, true);
        // A missing nested compound comes back as a new, unattached tag, so it has to be put back
        // or the flag would be lost.
        data.put("PlayerPersisted", persisted);
    }

    /** What a capsule carries: the note and a core detector. */
    public static List<ItemStack> contents() {
        return List.of(note(), new ItemStack(ModBlocks.CORE_DETECTOR));
    }

    /** The capsule's note: a written book built from lang keys. */
    public static ItemStack note() {
        return CoreDetectorItem.writtenBook(NOTE_KEY + "page", NOTE_PAGES, "book.core_colony.capsule_note.title", "What Fell Here",
            "book.core_colony.capsule_note.author", "the escape vessel's computer");
    }

    /** Is this the capsule's note (as opposed to anything else that is a book)? */
    public static boolean isNote(ItemStack stack) {
        if (!stack.is(Items.WRITTEN_BOOK)) {
            return false;
        }

        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        // Only a one-page book whose first page is a translatable component keyed NOTE_KEY +
        // "page" + NOTE_PAGES counts. With NOTE_PAGES at 1 that key ends in page1, so a book with
        // the same title but other text is not treated as the note.
        return book != null && book.pages().size() == NOTE_PAGES
            && book.pages().get(0).raw().getContents() instanceof TranslatableContents page
            && page.getKey().equals(NOTE_KEY + "page" + NOTE_PAGES);
    }

    private static void giveContents(ServerPlayer player) {
        for (ItemStack item : contents()) {
            // Anything the inventory cannot take is dropped instead, so the items are not lost,
            // and the player is flagged either way.
            if (!player.getInventory().add(item)) {
                player.drop(item, false);
            }
        }
        markReceived(player);
    }

    /**
     * Samples points in the ring between {@code min} and {@code max} blocks around
     * {@code around} for a landable spot with a streak of at least {@link #MIN_STREAK} cells and
     * a clear fall path. Returns null if none of the {@link #TRIES} samples works.
     */
    @Nullable
    public static Spot findSpot(ServerLevel level, Vec3 around, RandomSource random,
        int min, int max) {
        for (int attempt = 0; attempt < TRIES; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Angle and distance are drawn uniformly. With min 64 and max 128, every sample lies
            // between 64 and 128 blocks out before rounding.
            double distance = min + random.nextDouble() * (max - min);
            int x = Mth.floor(around.x + Math.cos(angle) * distance);
            int z = Mth.floor(around.z + Math.sin(angle) * distance);
            // Rounding to a block can push the sample outside the ring.
            double across = Math.hypot(x + 0.5 - around.x, z + 0.5 - around.z);
            if (across < min || across > max) {
                continue;
            }

            BlockPos ground = surface(level, x, z);
            if (ground == null || !landable(level, ground)) {
                continue;
            }

            Direction heading = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            // nextInt(3) gives 0 to 2, so wanted is 2, 3 or 4 cells.
            int wanted = MIN_STREAK + random.nextInt(MAX_STREAK - MIN_STREAK + 1);
            // Starting from a random heading, all four are tried clockwise with the same wanted
            // length. The first heading with a streak of at least two cells and a clear fall path
            // wins.
            for (int turn = 0; turn < 4; turn++, heading = heading.getClockWise()) {
                int streak = streak(level, ground, heading, wanted);
                if (streak < MIN_STREAK) {
                    continue;
                }

                Vec3 start = start(level, ground, heading);
                if (start != null) {
                    return new Spot(ground, heading, streak, start);
                }
            }
        }
        return null;
    }

    @Nullable
    private static BlockPos surface(Level level, int x, int z) {
        // Shifting by 4 gives the chunk coordinates. Columns in chunks that are not loaded are
        // refused, so the search never loads chunks.
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return null;
        }

        // The heightmap gives the height just above the topmost motion-blocking block, so
        // subtracting 1 points at that block. A result at or below the minimum build height means
        // there is no ground.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        return top <= level.getMinBuildHeight() ? null : new BlockPos(x, top, z);
    }

    /**
     * Natural ground with open space above, two full, fluid-free blocks below, no colony core
     * within {@link #COLONY_CLEARANCE} and no colony blocks close by.
     */
    private static boolean landable(ServerLevel level, BlockPos ground) {
        if (!naturalGround(level.getBlockState(ground))
            || !open(level.getBlockState(ground.above()))) {
            return false;
        }

        for (int down = 1; down <= 2; down++) {
            BlockState below = level.getBlockState(ground.below(down));
            // Both blocks beneath must have a full collision box and no fluid, so the landing does
            // not sit on a thin crust over a cave or water.
            if (!below.getFluidState().isEmpty() || !below.isCollisionShapeFullBlock(level, ground.below(down))) {
                return false;
            }
        }

        if (LoadedCoreIndex.nearest(level, ground, COLONY_CLEARANCE).isPresent()) {
            return false;
        }

        // The box spans 5 by 4 by 5 blocks, from one below the ground to two above it.
        for (BlockPos near : BlockPos.betweenClosed(ground.offset(-2, -1, -2), ground.offset(2, 2, 2))) {
            if (colonys(level.getBlockState(near))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Greedy continuation from the landing: up to {@code wanted} cells stepping back against the
     * heading (cell 0 is the landing), stopping at the first column without a usable top.
     */
    private static int streak(ServerLevel level, BlockPos ground, Direction heading, int wanted) {
        // The landing counts as the first cell, so a streak below MIN_STREAK means the first tail
        // column already failed.
        int cells = 1;
        for (int i = 1; i < wanted; i++) {
            BlockPos top = streakTop(level, ground.relative(heading.getOpposite(), i), ground.getY());
            if (top == null) {
                break;
            }
            cells++;
        }
        return cells;
    }

    /** A tail cell's ground top, up to one block above or below the landing height. */
    @Nullable
    private static BlockPos streakTop(Level level, BlockPos column, int y) {
        if (!level.hasChunkAt(column)) {
            return null;
        }
        // Rising ground is tried first (dy = 1), then level, then falling. The block below only
        // has to be non-air and free of fluid, not a full block.
        for (int dy = 1; dy >= -1; dy--) {
            BlockPos at = column.atY(y + dy);
            BlockState state = level.getBlockState(at);
            BlockState below = level.getBlockState(at.below());
            if (naturalGround(state) && open(level.getBlockState(at.above()))
                && below.getFluidState().isEmpty() && !below.isAir()) {
                return at;
            }
        }
        return null;
    }

    /** The fall's start behind and above the landing, or null if it is too low, either end
     * isn't entity-ticking, or a block lies on the line down to the landing. */
    @Nullable
    private static Vec3 start(ServerLevel level, BlockPos ground, Direction heading) {
        Vec3 landing = Vec3.atBottomCenterOf(ground.above());
        double top = level.getMaxBuildHeight() - 2.0;
        Vec3 start = landing.add(heading.getOpposite().getStepX() * 18.0,
            Math.min(48.0, top - landing.y), heading.getOpposite().getStepZ() * 18.0);
        if (start.y <= landing.y + 8.0) {
            return null;
        }

        // Both ends must be entity-ticking so the falling entity keeps moving along the whole
        // path.
        if (!level.isPositionEntityTicking(BlockPos.containing(start))
            || !level.isPositionEntityTicking(ground.above())) {
            return null;
        }

        // The ray ends half a block above the landing block and stops on any collider or fluid, so
        // a tree or pond in the way rejects this heading.
        BlockHitResult hit = level.clip(new ClipContext(start, landing.add(0.0, 0.5, 0.0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? start : null;
    }

    /** Ground a capsule may scar: dirt, sand, stone, gravel or terracotta, fluid-free and not a
     * colony block. */
    public static boolean naturalGround(net.minecraft.world.level.block.state.BlockState state) {
        // Colony blocks are refused before the tag checks, so a colony block in one of these tags
        // still does not count as ground.
        if (colonys(state) || !state.getFluidState().isEmpty()) {
            return false;
        }

        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
            || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.GRAVEL)
            || state.is(BlockTags.TERRACOTTA);
    }

    private static boolean open(net.minecraft.world.level.block.state.BlockState state) {
        // A replaceable block holding fluid, such as water, is not open.
        return state.isAir() || (state.canBeReplaced() && state.getFluidState().isEmpty());
    }

    private static boolean colonys(net.minecraft.world.level.block.state.BlockState state) {
        // Any block registered under the core_colony namespace counts as a colony block.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("core_colony");
    }

    /**
     * The crash's mark on the ground: sand turns to smooth basalt; dirt to blackstone under the
     * capsule and coarse dirt along the tail; anything else to basalt under the capsule and
     * blackstone along the tail.
     */
    public static net.minecraft.world.level.block.state.BlockState scorched(
        net.minecraft.world.level.block.state.BlockState ground, boolean underPod) {
        if (ground.is(BlockTags.SAND)) {
            return Blocks.SMOOTH_BASALT.defaultBlockState();
        }
        if (ground.is(BlockTags.DIRT)) {
            return (underPod ? Blocks.BLACKSTONE : Blocks.COARSE_DIRT).defaultBlockState();
        }
        return (underPod ? Blocks.BASALT : Blocks.BLACKSTONE).defaultBlockState();
    }

    /**
     * Touchdown: scorch the landing cell and up to {@link #MAX_STREAK} - 1 tail cells back
     * against the heading, place the crashed capsule one to three blocks above the ground and
     * fill it with the contents, then play the impact sound and particles. Returns the capsule
     * cell, or null if there was no room; if the capsule can't be placed and filled, the contents
     * are dropped as items instead.
     */
    @Nullable
    public static BlockPos crash(ServerLevel level, BlockPos ground, Direction heading,
        int streak, RandomSource random) {
        net.minecraft.world.level.block.state.BlockState hit = level.getBlockState(ground);
        // The streak is clamped to between 1 and MAX_STREAK. A streak of 0 still scorches the
        // landing, and a streak of 9 scorches at most four cells.
        for (int i = 0; i < net.minecraft.util.Mth.clamp(streak, 1, MAX_STREAK); i++) {
            // The landing cell is used only if it is still natural ground, and tail cells are
            // found again with streakTop, so the scorching follows the world as it stands at
            // impact.
            BlockPos top = i == 0 ? (naturalGround(hit) ? ground : null)
                : streakTop(level, ground.relative(heading.getOpposite(), i), ground.getY());
            // Unlike streak, a failed cell does not stop the loop, so tail cells beyond a gap can
            // still be scorched.
            if (top == null) {
                continue;
            }

            net.minecraft.world.level.block.state.BlockState was = level.getBlockState(top);
            // Clear replaceable blocks such as plants sitting on the scorched cell.
            if (!level.getBlockState(top.above()).isAir()
                && open(level.getBlockState(top.above()))) {
                level.destroyBlock(top.above(), false);
            }
            level.setBlock(top, scorched(was, i == 0), Block.UPDATE_ALL);
        }

        BlockPos cell = null;
        // The capsule takes the first open block one to three above the ground. A non-air
        // replaceable block there is destroyed without drops first.
        for (int up = 1; up <= 3 && cell == null; up++) {
            BlockPos at = ground.above(up);
            if (open(level.getBlockState(at))) {
                if (!level.getBlockState(at).isAir()) {
                    level.destroyBlock(at, false);
                }
                cell = at;
            }
        }

        java.util.List<net.minecraft.world.item.ItemStack> contents = contents();

        // Slots are filled only if the block was placed and its block entity is a capsule.
        // Otherwise, including when no cell was found, the contents fall as item entities at the
        // cell or one block above the ground.
        if (cell != null && level.setBlock(cell, ModBlocks.MESSAGE_CAPSULE.defaultBlockState()
            .setValue(dev.obriro.block.MessageCapsuleBlock.FACING, heading)
            .setValue(dev.obriro.block.MessageCapsuleBlock.CRASHED, true), Block.UPDATE_ALL)
            && level.getBlockEntity(cell) instanceof dev.obriro.block.entity.MessageCapsuleBlockEntity capsule) {
            for (int slot = 0; slot < contents.size(); slot++) {
                capsule.setItem(slot, contents.get(slot));
            }
            capsule.smokeFor(1200);
        } else {
            BlockPos lie = cell == null ? ground.above() : cell;
            for (net.minecraft.world.item.ItemStack item : contents) {
                level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level,
                    lie.getX() + 0.5, lie.getY() + 0.5, lie.getZ() + 0.5, item));
            }
        }

        // The sound and particles always play, using the cell or the block above the ground as
        // their centre, even when the capsule could not be placed.
        BlockPos at = cell == null ? ground.above() : cell;
        Vec3 middle = Vec3.atBottomCenterOf(at);
        level.playSound(null, at, dev.obriro.registry.ModSounds.MESSAGE_CAPSULE_IMPACT,
            net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
            middle.x, middle.y + 0.3, middle.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
            middle.x, middle.y + 0.4, middle.z, 24, 0.8, 0.3, 0.8, 0.03);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
            middle.x, middle.y + 0.3, middle.z, 6, 0.4, 0.2, 0.4, 0.0);
        // hit was read before the ground was scorched, so the debris particles show the original
        // ground block.
        if (!hit.isAir()) {
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, hit),
                middle.x, middle.y + 0.1, middle.z, 30, 0.9, 0.2, 0.9, 0.15);
        }
        // Returns null when no open block was found, even though the ground was scorched and the
        // items were dropped.
        return cell;
    }
}
