package dev.obriro.entity;
import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.UnitMind;
import dev.obriro.registry.ModBlocks;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {

    public enum State { FEEDING, CHRYSALIS, HOME, POUNCE, DRAG, FIGHT, DOWNED, REVIVING, FORAGE, SPIN, HUNT, DIG }

    /** Guardians that have spun a web; a touched Sap Web is checked against their webs. */
    private static final Set<CoreGuardianEntity> LOADED;

    /** Bodies already pinned by a guardian, mapped to that guardian. */
    private static final java.util.Map<LivingEntity, CoreGuardianEntity> PINNED;

    private BlockPos corePos;
    @Nullable
    private UUID coreId;

    private int stateTicks;
    @Nullable
    private BlockPos home;
    /** Sap Web cells this guardian owns, as packed block positions. */
    private final LongOpenHashSet webs = new LongOpenHashSet();
    private final LongOpenHashSet largeWebSet = new LongOpenHashSet();
    private final List<ItemStack> stuck = new ArrayList<>();
    @Nullable
    private LivingEntity prey;
    @Nullable
    private LivingEntity held;
    @Nullable
    private LivingEntity pinned;
    @Nullable
    private LivingEntity target;
    @Nullable
    private UUID pinnedId;
    private int webWait;
    /** The ground cell the guardian is heading to in order to spin a web. */
    @Nullable
    private BlockPos spinAt;
    /** The ring slot being spun, so a failed spin can mark it without re-deriving it. */
    private int spinSlot = -1;
    /** Ticks spent standing at the spot before the web is spun. */
    private int spinFor;
    /** Prey the guardian is hunting. */
    @Nullable
    private LivingEntity quarry;
    /** The web cell that caught the quarry, or null when hunting an intruder. */
    @Nullable
    private BlockPos quarryWeb;
    /** Whether the quarry is being hunted from its pit. */
    private boolean quarryFromPit;
    /** Ring slots to skip, keyed by slot, with the game time at which they may be tried again. */
    private final java.util.Map<Integer, Long> badSlots = new java.util.HashMap<>();
    /** Number of catches its Sap Webs have made. */
    private int catches;
    /** Its pit, if it has one. */
    @Nullable
    private GuardianPit.Pit pit;

    private void dropStuck(ServerLevel level, Vec3 at, String why) {
        if (stuck.isEmpty()) return;
        // The count is taken before the list is cleared, for the record.
        int n = stuck.size();
        for (ItemStack stack : stuck) {
            ItemEntity ie = new ItemEntity(level, at.x, at.y, at.z, stack);
            ie.setDefaultPickUpDelay();
            level.addFreshEntity(ie);
        }
        stuck.clear();
        // Clients are synced only after the list is emptied.
        syncStuck();
        UnitMind.think(this, why + ": " + n + " stuck item(s) dropped", BlockPos.containing(at));
    }

    /** Only a level-one guardian spins Sap Webs. */
    public boolean spinsWebs() {
        return guardianLevel() == 1;
    }

    /** Squared flat distance from the core's centre, or from the guardian itself when it has no core. */
    private double flatFromCore(double x, double z) {
        double cx = corePos == null ? getX() : corePos.getX() + 0.5;
        double cz = corePos == null ? getZ() : corePos.getZ() + 0.5;
        // The result is squared, so callers take the square root for blocks.
        return (x - cx) * (x - cx) + (z - cz) * (z - cz);
    }

    /** Where ring slot {@code k} of {@code n} sits: evenly spread angles turned by a per-core seed, at a seeded radius within the web ring. */
    public Vec3 slotSpot(int k, int n) {
        // The seed comes only from the core's id, else its position, else 0, so the same core
        // always yields the same slot spots with no random state involved.
        long seed = coreId != null ? coreId.getMostSignificantBits() * 31L + coreId.getLeastSignificantBits()
            : corePos == null ? 0L : corePos.asLong();
        // Slots are spaced 2π/n apart and the whole set is turned by one seeded angle. With n = 4
        // the slots are 90° apart. Math.max(1, n) keeps a cap of zero from dividing by zero.
        double turn = unit(seed) * Math.PI * 2.0 + k * Math.PI * 2.0 / Math.max(1, n);
        double min = webRingMin(), max = webRingMax();
        // The fraction 0.2 + 0.6 * unit stays in [0.2, 0.8), so a slot sits in the middle of the
        // ring. With a ring of 10 to 20, the radius falls in [12, 18).
        double r = min + (max - min) * (0.2 + 0.6 * unit(seed + 7146057691288625177L * (k + 1L)));
        double cx = corePos == null ? getX() : corePos.getX() + 0.5;
        double cz = corePos == null ? getZ() : corePos.getZ() + 0.5;
        return new Vec3(cx + Math.cos(turn) * r, 0, cz + Math.sin(turn) * r);
    }

    /** A splitmix-style hash of {@code seed}, mapped to [0, 1): a stable, well-spread per-spot fraction independent of any RandomSource. */
    private static double unit(long seed) {
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // The top 53 bits times 2^-53 give a double in [0, 1) with no rounding up to 1; the
        // largest result is (2^53 - 1) / 2^53.
        return (z >>> 11) * (1.0 / (1L << 53));
    }

    /** Whether one of this guardian's webs lies within flat distance {@code reach} of (x, z). */
    private boolean nearWeb(double x, double z, double reach) {
        for (long key : webs) {
            BlockPos pos = BlockPos.of(key);
            double dx = pos.getX() + 0.5 - x, dz = pos.getZ() + 0.5 - z;
            if (dx * dx + dz * dz < reach * reach) return true;
        }
        return false;
    }

    /** Forgets owned cells in loaded chunks that no longer hold a Sap Web, takes down webs outside the ring, and adopts the core's orphaned webs up to the cap. */
    void pruneWebs(ServerLevel level, @Nullable CoreBlockEntity core) {
        // The one block of slack on each side is wider than webCell's bounds, so webs spun at the
        // ring's edge are not taken down.
        double min = webRingMin() - 1, max = webRingMax() + 1;
        // This iterates a copy, because cells are removed from the set inside the loop.
        for (long key : webs.toLongArray()) {
            BlockPos pos = BlockPos.of(key);
            // A cell in an unloaded chunk is kept as owned, since its block can't be checked.
            if (!level.hasChunkAt(pos)) continue;
            if (!level.getBlockState(pos).is(ModBlocks.SAP_WEB)) {
                webs.remove(key);
                continue;
            }
            double r = Math.sqrt(flatFromCore(pos.getX() + 0.5, pos.getZ() + 0.5));
            // With no core position, distances are measured from the guardian itself, so the ring
            // check is skipped.
            if (corePos != null && (r < min || r > max)) {
                webs.remove(key);
                level.removeBlock(pos, false);
                UnitMind.think(this, "Took down its Sap Webs outside its ring", pos);
            }
        }
        // Orphan webs are adopted only up to the gap below the cap.
        if (core != null && webs.size() < webCap())
            webs.addAll(core.phase8Creatures().takeOrphanWebs(core, level, webCap() - webs.size()));
    }

    /** The nearest ring slot that is not marked bad and has none of its webs close by, or -1. */
    int nextWebSlot(ServerLevel level) {
        int n = webCap();
        int best = -1;
        double bestD = Double.MAX_VALUE;
        long now = level.getGameTime();
        for (int k = 0; k < n; k++) {
            // Skip slots marked bad until their time runs out.
            Long blockedUntil = badSlots.get(k);
            // A slot becomes usable again at exactly its stored game time.
            if (blockedUntil != null && blockedUntil > now) continue;
            Vec3 spot = slotSpot(k, n);
            // A slot with one of its webs within 5 blocks counts as already spun.
            if (nearWeb(spot.x, spot.z, 5.0)) continue;
            double d = flatDistanceSqr(position(), spot);
            if (d < bestD) {
                best = k;
                bestD = d;
            }
        }
        return best;
    }

    /** Marks a spot to stay out of for a while. */
    private void badSlot(ServerLevel level, int slot) {
        // A slot of -1 means no slot, so nothing is marked. 6000 ticks is five minutes at 20 ticks
        // a second.
        if (slot >= 0)
            badSlots.put(slot, level.getGameTime() + 6000L);
    }

    /** A web cell within three columns of {@code spot}, searched in growing square rings; prefers one outside the miasma, else the first inside it, else null. */
    @Nullable
    BlockPos webCellNear(ServerLevel level, CoreBlockEntity core, Vec3 spot) {
        int cx = net.minecraft.util.Mth.floor(spot.x), cz = net.minecraft.util.Mth.floor(spot.z);
        BlockPos inMiasma = null;
        for (int d = 0; d <= 3; d++)
            for (int dx = -d; dx <= d; dx++)
                for (int dz = -d; dz <= d; dz++) {
                    // Only cells on the edge of the square at Chebyshev distance d are taken, so
                    // nearer columns are tried first. Rings 0 to 3 cover 1 + 8 + 16 + 24 = 49
                    // columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
                    BlockPos cell = webCell(level, core, cx + dx, cz + dz);
                    if (cell == null) continue;
                    // The first cell outside the miasma wins at once. The first one inside it is
                    // only kept as a fallback.
                    if (!inMiasma(core, cell)) return cell;
                    if (inMiasma == null) inMiasma = cell;
                }
        return inMiasma;
    }

    /** The web cell a guardian would spin in column (x, z), or null if that column can't hold one: unloaded, off the ring, too close to another of its webs, already a web, not free, no sturdy ground below, or kept off by the core's tendrils. */
    @Nullable
    private BlockPos webCell(ServerLevel level, CoreBlockEntity core, int x, int z) {
        // Only the column's chunk is checked, so the y of 0 does not matter.
        if (!level.hasChunkAt(new BlockPos(x, 0, z))) return null;
        double r = Math.sqrt(flatFromCore(x + 0.5, z + 0.5));
        if (r < webRingMin() || r > webRingMax()) return null;
        if (nearWeb(x + 0.5, z + 0.5, webSpacing())) return null;
        BlockPos cell = column(level, x + 0.5, z + 0.5, 0);
        BlockPos below = cell.below();
        BlockState here = level.getBlockState(cell);
        if (SapWebBlock.sapWeb(here)) return null;
        // Only air, or a replaceable block holding no fluid, can take the web.
        if (!(here.isAir() || (here.canBeReplaced() && here.getFluidState().isEmpty()))) return null;
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return null;
        // Both the web cell and the block under it must be clear of the tendrils.
        return core.tendrilsKeepOff(cell) || core.tendrilsKeepOff(below) ? null : cell;
    }

    /** Heads out to spin a Sap Web at the nearest free ring slot, if it has fewer webs than its cap. */
    private boolean goSpin(ServerLevel level, CoreBlockEntity core) {
        // Pruning comes first so the cap is checked against webs that still exist.
        pruneWebs(level, core);
        if (webs.size() >= webCap()) return false;
        int slot = nextWebSlot(level);
        if (slot < 0) return false;
        // This passes webCap() as n, the same as nextWebSlot, so the slot index maps to the same
        // spot.
        Vec3 spot = slotSpot(slot, webCap());
        spinSlot = slot;
        // The ground cell at the slot's spot.
        spinAt = column(level, spot.x, spot.z, home == null ? getBlockY() : home.getY());
        spinFor = 0;
        setHidden(false);
        resetProgress();
        setState(State.SPIN);
        UnitMind.think(this, "Out to spin a Sap Web (" + webs.size() + " of " + webCap() + ") at " + spinAt.toShortString(), spinAt);
        return true;
    }

    /** Crawls to the chosen spot, stands there a moment, then spins a web in a free cell around it; gives up on a spot it cannot reach. */
    private void spinStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        if (core == null || spinAt == null || !spinsWebs()) { endSpin(); return; }
        // After a minute without reaching the spot, mark it bad and go home.
        if (stateTicks > 1200) {
            badSlot(level, spinSlot);
            UnitMind.think(this, "Could not reach its Sap Web's spot at " + spinAt.toShortString() + ": home", spinAt);
            endSpin();
            return;
        }
        // Every 10 ticks, re-find the ground under the spot.
        if ((stateTicks % 10) == 0)
            spinAt = column(level, spinAt.getX() + 0.5, spinAt.getZ() + 0.5, spinAt.getY());
        Vec3 to = Vec3.atBottomCenterOf(spinAt);
        // Not yet within 1.5 blocks of the spot: keep walking.
        if (flatDistanceSqr(position(), to) > 1.5 * 1.5) {
            // Leaving the spot resets the count, so the 20 ticks must be spent standing there
            // without a break.
            spinFor = 0;
            goTo(to, 1.0);
            return;
        }
        stop();
        resetProgress();
        // 20 ticks of standing at the spot (about a second) to lay the block.
        if (++spinFor < 20) return;
        // The search is around the spot itself, within three columns, not only its exact cell.
        BlockPos cell = webCellNear(level, core, to);
        if (cell == null) {
            badSlot(level, spinSlot);
            UnitMind.think(this, "No ground for a Sap Web round " + spinAt.toShortString() + ": another spot next time", spinAt);
        } else
            spinWeb(level, cell);
        // Success or not, each trip ends after one attempt.
        endSpin();
    }

    private void endSpin() {
        spinAt = null;
        spinSlot = -1;
        spinFor = 0;
        resetProgress();
        setState(State.HOME);
    }

    /** Lays the Sap Web block and claims the cell. */
    private void spinWeb(ServerLevel level, BlockPos cell) {
        // Joining LOADED is what lets webTouched find this guardian's webs.
        LOADED.add(this);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(cell, ModBlocks.SAP_WEB.defaultBlockState(), 3);
        webs.add(cell.asLong());
        level.playSound(null, cell, net.minecraft.sounds.SoundEvents.HONEY_BLOCK_PLACE, net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 0.6F);
        UnitMind.think(this, "Spun a Sap Web " + Math.round(Math.sqrt(flatFromCore(cell.getX() + 0.5, cell.getZ() + 0.5))) + " blocks out (" + webs.size() + " of " + webCap() + ")", cell);
    }

    /** A body touched the Sap Web at {@code pos}: the living guardian that owns it answers, or else a core holding it as an orphan web sends a squad. */
    public static void webTouched(ServerLevel level, BlockPos pos, LivingEntity body) {
        long key = pos.asLong();
        // The first live guardian in this level that owns the cell answers. Dead, removed or
        // other-level guardians are passed over.
        for (CoreGuardianEntity guardian : LOADED) {
            if (guardian.level() != level || !guardian.isAlive() || guardian.isRemoved()) continue;
            if (guardian.webs.contains(key)) {
                guardian.webCatch(level, pos, body);
                return;
            }
        }
        // A cell owned by no guardian and no core is ignored.
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level))
            if (core.phase8Creatures().orphanWeb(key)) {
                core.phase8Creatures().webSquad(core, level, pos, body, "its Guardian is dead");
                return;
            }
    }

    /** Whether this guardian can go after a catch: at home or spinning, with a home, not cocooning, and a web spinner. */
    public boolean canAnswer() {
        State now = state();
        return
            (now == State.HOME || now == State.SPIN) && home != null && !cocooning() && spinsWebs();
    }

    private void webCatch(ServerLevel level, BlockPos web, LivingEntity body) {
        // Bodies this guardian is already handling, or that any guardian has pinned, are ignored.
        if (!preyable(body) || PINNED.containsKey(body) || body == held || body == prey || body == quarry) return;
        if (canAnswer()) {
            hunt(body, web);
            return;
        }
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        if (core != null)
            core.phase8Creatures().webSquad(core, level, web, body, "its Guardian is " + (cocooning() ? "cocooning a catch" : state().name().toLowerCase(java.util.Locale.ROOT)));
    }

    /** Sends every living guardian of {@code core} that will go after {@code body}; returns how many went. */
    public static int huntRival(ServerLevel level, CoreBlockEntity core, LivingEntity body) {
        int went = 0;
        for (UUID id : core.phase8Creatures().guardians())
            if (level.getEntity(id) instanceof CoreGuardianEntity guardian && guardian.isAlive() && guardian.goForRival(body)) went++;
        return went;
    }

    /** Starts hunting {@code body} if it is prey within {@link #fightRange} of its rest and this guardian is at home or spinning, has a home and is not cocooning. */
    private boolean goForRival(LivingEntity body) {
        // A false result keeps this guardian out of huntRival's count.
        if (body == quarry || body == prey || body == held || body == pinned || body == target) return false; // already on it
        State now = state();
        if ((now != State.HOME && now != State.SPIN) || cocooning() || home == null) return false;
        if (!preyable(body) || PINNED.containsKey(body)) return false;
        // Range is measured from its rest spot, not from the guardian.
        if (flatDistanceSqr(body.position(), homeSpot()) > (double) fightRange() * fightRange()) return false;
        quarry = body;
        // A null quarryWeb marks an intruder hunt, for which huntStep checks distance from the
        // rest spot and sight instead of the web.
        quarryWeb = null;
        quarryFromPit = false;
        // Dropping a spin part-way restarts the web wait and clears the target spot.
        if (now == State.SPIN) {
            spinAt = null;
            spinSlot = -1;
            webWait = webRegenTicks();
        }
        setHidden(false);
        resetProgress();
        setState(State.HUNT);
        playSound(net.minecraft.sounds.SoundEvents.SPIDER_AMBIENT, 1.5F, 0.6F);
        UnitMind.think(this, "An intruder in its colony's land (" + body.getName().getString() + "): hunting it", body.blockPosition());
        return true;
    }

    private void hunt(LivingEntity body, BlockPos web) {
        quarry = body;
        quarryWeb = web.immutable();
        quarryFromPit = false;
        if (state() == State.SPIN) {
            spinAt = null;
            spinSlot = -1;
            webWait = webRegenTicks();
        }
        setHidden(false);
        resetProgress();
        setState(State.HUNT);
        // Only web catches are counted, never rival hunts.
        catches++;
        playSound(net.minecraft.sounds.SoundEvents.SPIDER_AMBIENT, 1.5F, 0.6F);
        UnitMind.think(this, "Its Sap Web caught " + body.getName().getString() + " " + Math.round(Math.sqrt(distanceToSqr(Vec3.atCenterOf(web)))) + " blocks off: going for it", web);
    }

    private void huntStep(ServerLevel level) {
        LivingEntity body = quarry;
        String lost = null;
        // The first matching reason is the one recorded.
        if (body == null || !body.isAlive() || body.isRemoved() || body.level() != level)
            lost = "gone";
        else if (!preyable(body) || PINNED.containsKey(body))
            lost = "no longer prey";
        else if (quarryWeb != null && flatDistanceSqr(body.position(), Vec3.atBottomCenterOf(quarryWeb)) > 64.0)
            lost = "away from the web";
        else if (quarryWeb == null && !quarryFromPit && flatDistanceSqr(body.position(), homeSpot()) > (double) fightRange() * fightRange())
            lost = "too far from its rest";
        else if (stateTicks > 1200)
            lost = "out of reach";
        else if (home == null)
            lost = "homeless";
        else if (quarryWeb == null && !quarryFromPit && ColonySight.lost(this, body))
            lost = "out of sight";
        if (lost != null) {
            UnitMind.think(this, (quarryWeb == null && !quarryFromPit ? "Its prey is " : "Its catch is ") + lost + ": home", quarryWeb);
            quarry = null;
            quarryWeb = null;
            quarryFromPit = false;
            resetProgress();
            setState(State.HOME);
            return;
        }
        // A body held in its pit can be pounced on without line of sight.
        boolean inPit = pit != null && pit.holds(body);
        // Within reach and seen (or in its pit): pounce; otherwise keep closing in.
        if (distanceTo(body) <= pounceReach() && (hasLineOfSight(body) || inPit)) {
            // The pit flag is read before the hunt fields are cleared.
            boolean fromPit = quarryFromPit;
            quarry = null;
            quarryWeb = null;
            quarryFromPit = false;
            pounce(body, fromPit ? "fell into its pit" : (GuardianWarden.is(this) ? "was stalked" : "was caught in its Sap Web"));
            return;
        }
        goTo(body.position(), 1.3);
    }

    public boolean cocooning() {
        // Either a live reference or just a stored id counts as cocooning.
        return pinned != null || pinnedId != null;
    }

    public boolean preyable(LivingEntity body) {
        return body != this
            && body.isAlive() && !body.isRemoved()
            && !(body instanceof dev.obriro.colony.CoreLinked)
            && !(body instanceof net.minecraft.world.entity.decoration.ArmorStand)
            && body.isAttackable() && !body.isInvulnerable()
            && !(body instanceof Player player && (player.isCreative() || player.isSpectator()))
            && !ColonyCarry.isTied(body)
            && !ColonyCarry.captured(body)
            && !ColonyThralls.is(body)
            && !body.getType().is(Tags.EntityTypes.BOSSES);
    }
    /** True when {@code body}'s view vector points at the guardian within {@link #ambushFacingDegrees}. */
    public boolean facing(LivingEntity body) {
        Vec3 look = body.getViewVector(1.0F);
        Vec3 to = position().add(0.0, getBbHeight() * 0.5, 0.0).subtract(body.getEyePosition());
        double len = to.length();
        // An eye almost at the guardian's centre counts as facing, which avoids normalising a
        // near-zero vector.
        if (len < 1.0E-3) return true;
        // The dot product of unit vectors is the cosine of the angle between them. A 60° limit
        // needs a dot of at least 0.5.
        return look.dot(to.scale(1.0 / len)) >= Math.cos(Math.toRadians(ambushFacingDegrees()));
    }

    /** True when {@code body}'s hitbox is within {@link #ambushClose} of the guardian's hitbox. */
    public boolean tooClose(LivingEntity body) {
        double c = ambushClose();
        // A closeness of zero or less turns this rule off.
        return c > 0.0 && gap(getBoundingBox(), body.getBoundingBox()) <= c;
    }

    /** The shortest distance between two boxes, zero when they overlap. */
    private static double gap(AABB a, AABB b) {
        // Each axis gap is zero where the boxes overlap on that axis. On x, [0, 1] and [3, 4] give
        // 2.
        double dx = Math.max(0.0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        double dy = Math.max(0.0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        double dz = Math.max(0.0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** True when {@code body} stands in one of this guardian's large webs. */
    public boolean onLargeWeb(ServerLevel level, LivingEntity body) {
        BlockPos at = body.blockPosition();
        // A cell counts only while it is both owned and still a large web block.
        if (largeWebSet.contains(at.asLong()) && LargeSapWebBlock.is(level.getBlockState(at))) return true;
        // With the orb, any large web cell the body's box overlaps counts.
        if (!orb()) return false;
        AABB box = body.getBoundingBox();
        // Subtracting 1e-7 keeps a box edge that lies exactly on a block boundary from reaching
        // into the next cell. A maxX of 2.0 gives floor(1.9999999) = 1.
        for (BlockPos cell : BlockPos.betweenClosed(net.minecraft.util.Mth.floor(box.minX), net.minecraft.util.Mth.floor(box.minY), net.minecraft.util.Mth.floor(box.minZ), net.minecraft.util.Mth.floor(box.maxX - 1.0E-7), net.minecraft.util.Mth.floor(box.maxY - 1.0E-7), net.minecraft.util.Mth.floor(box.maxZ - 1.0E-7)))
            if (largeWebSet.contains(cell.asLong()) && LargeSapWebBlock.is(level.getBlockState(cell))) return true;
        return false;
    }

    /** Why the guardian ambushes {@code body}, or null: it stands on a large web, or, within {@link GuardianHeartwood} reach, it came {@link #tooClose} or within {@link #ambushRadius} of the web without {@link #facing} it. */
    @Nullable
    public String ambushReason(ServerLevel level, LivingEntity body) {
        if (onLargeWeb(level, body)) return "stepped onto its large web";
        if (!GuardianHeartwood.inReach(this, body)) return null;
        if (tooClose(body)) return "came within " + blocks(ambushClose()) + " of it";
        Vec3 web = homeSpot();
        double r = ambushRadius();
        // The body must also be within 3 blocks of the web's height.
        if (flatDistanceSqr(body.position(), web) > r * r || Math.abs(body.getY() - web.y) > 3.0) return null;
        if (facing(body)) return null;
        return "came within " + blocks(r) + " of its web, not facing it";
    }

    /** Formats a distance for the record: whole numbers without the trailing ".0". */
    private static String blocks(double n) {
        // 4.0 prints as "4 blocks" and 2.5 as "2.5 blocks".
        return (n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n)) + " blocks";
    }

    /** The nearest prey around its web that has an {@link #ambushReason} and is on a large web or in line of sight, or null. */
    @Nullable
    LivingEntity ambushTarget(ServerLevel level) {
        Vec3 web = homeSpot();
        // The search box is sized so bodies that trip either the radius rule or the closeness rule
        // fall inside it, with a block of margin.
        double reach = Math.max(ambushRadius(), ambushClose() + getBbWidth() + 1.2) + 1.0;
        java.util.List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, new AABB(web.x - reach, web.y - 3, web.z - reach, web.x + reach, web.y + 3 + 1.0, web.z + reach),
            cand -> preyable(cand) && !PINNED.containsKey(cand));
        // Sorting by distance to the guardian makes the nearest qualifying body the target.
        near.sort(java.util.Comparator.comparingDouble(this::distanceToSqr));
        for (LivingEntity body : near) {
            if (ambushReason(level, body) == null) continue;
            if (onLargeWeb(level, body) || hasLineOfSight(body)) return body;
        }
        return null;
    }

    /** Every 5 ticks while not cocooning, pounces on an ambush target if there is one; returns true when it did. */
    private boolean ambushStep(ServerLevel level) {
        if (cocooning()) return false;
        // Scanning only on every fifth tick limits entity queries.
        if ((stateTicks % 5) != 0) return false;
        LivingEntity body = ambushTarget(level);
        if (body == null) return false;
        String why = ambushReason(level, body);
        pounce(body, why == null ? "came near" : why);
        return true;
    }
}
