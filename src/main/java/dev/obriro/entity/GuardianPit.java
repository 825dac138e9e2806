/*
 * Plans, digs, disguises and springs a covered pit trap. atMouth and inCave pick a 2 x 2 lid site
 * and pass it through check, which returns either a Pit or the reason there is none. Pit.next then
 * gives the cells still to dig, in order. rimGround and spin make the lid match the ground around
 * it. onLid, open and dropIn spring the trap, and bodies lists what is down the shaft. A Pit is
 * plain data saved as three numbers, so the trap's progress lives only in the world's blocks and
 * is read fresh on each call.
 */
package dev.obriro.entity;

import dev.obriro.block.SilkLidBlock;
import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The level-2 guardian's pit trap: a 2 x 2 shaft dug {@link #DEPTH} deep into the ground at its
 * lair's mouth or beside its cave home, covered by a {@link SilkLidBlock} lid that passes for the
 * ground around it and gives way under a body.
 */
final class GuardianPit {
    /** How deep the shaft goes under the lid. */
    static final int DEPTH = 3;

    private GuardianPit() {}

    /**
     * A pit: its lid's north-west cell, the shaft's depth under the lid and where the guardian
     * stands to dig it.
     */
    record Pit(BlockPos northWest, int depth, BlockPos stand) {
        /** The four lid cells, north-west first. */
        List<BlockPos> lid() {
            // northWest holds the smallest x and z, so the other three cells are +x, +z and both.
            return List.of(northWest, northWest.east(), northWest.south(), northWest.south().east());
        }

        /** The shaft's cells under the lid, top layer first. */
        List<BlockPos> cells() {
            // Builds a new list on every call; with depth 3 it holds 12 cells, four per layer,
            // from one to three blocks below the lid.
            List<BlockPos> cells = new ArrayList<>();
            for (int down = 1; down <= depth; down++) {
                for (BlockPos lid : lid()) cells.add(lid.below(down));
            }
            return cells;
        }

        /** The next cell still to dig: the lid layer (a lid counts as dug) and then the shaft; null when all is dug. */
        @Nullable BlockPos next(ServerLevel level) {
            // A cell that already holds a lid counts as done, so a spun lid is never taken back
            // out for digging.
            for (BlockPos cell : lid()) {
                BlockState state = level.getBlockState(cell);
                if (!GuardianLair.dug(state) && !SilkLidBlock.lid(state)) return cell;
            }
            // The lid layer is handled first, so no shaft cell is offered until all four top cells
            // are open or lidded.
            for (BlockPos cell : cells()) {
                if (!GuardianLair.dug(level.getBlockState(cell))) return cell;
            }
            return null;
        }

        /** Every lid cell holds a lid. */
        boolean whole(ServerLevel level) {
            // True only when all four cells hold a lid; a broken or half-spun lid reads as not
            // whole.
            for (BlockPos cell : lid()) {
                if (!SilkLidBlock.lid(level.getBlockState(cell))) return false;
            }
            return true;
        }

        boolean lidCell(BlockPos pos) {
            return lid().contains(pos);
        }

        /** The shaft's space, from its floor up to the lid's top. */
        AABB space() {
            // The box is two blocks wide in x and z and runs from depth below the lid cells' y to
            // the top of the lid cell. For example, a lid at y 64 with depth 3 gives y 61 to 65.
            return new AABB(northWest.getX(), northWest.getY() - depth, northWest.getZ(),
                    northWest.getX() + 2, northWest.getY() + 1, northWest.getZ() + 2);
        }

        /** The body's feet are down in the shaft, under the lid's top. */
        boolean holds(LivingEntity body) {
            // Bodies whose feet are at or above the lid cell's middle (y + 0.5) fall in onLid's
            // box instead, so the two lists do not overlap.
            return space().contains(body.getX(), body.getY() + 0.1, body.getZ()) && body.getY() < northWest.getY() + 0.5;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            // Both block positions are packed with asLong and unpacked by BlockPos.of in load, so
            // the keys here and there must match.
            tag.putLong("NorthWest", northWest.asLong());
            tag.putInt("Depth", depth);
            tag.putLong("Stand", stand.asLong());
            return tag;
        }

        static Pit load(CompoundTag tag) {
            // A missing Depth reads as 0, which leaves cells empty.
            return new Pit(BlockPos.of(tag.getLong("NorthWest")), tag.getInt("Depth"), BlockPos.of(tag.getLong("Stand")));
        }
    }

    /** A planned pit, or null with the reason there is none. */
    record Planned(@Nullable Pit pit, String why) {
    }

    /**
     * A pit at a lair's mouth: its lid is the ground under the mouth and the cell beyond it along
     * {@code way}, two wide to the way's clockwise side. The guardian digs it from the ramp's top step.
     */
    static Planned atMouth(ServerLevel level, @Nullable CoreBlockEntity core, BlockPos mouth, Direction way) {
        // The lid's near corner is the ground block directly under the mouth.
        BlockPos lid = mouth.below();
        // far is the diagonal corner, one step along way and one step to its clockwise side. For
        // example, way NORTH from lid (10,64,10) gives far (11,64,9).
        BlockPos far = lid.relative(way).relative(way.getClockWise());
        // Taking the minimum of both corners finds the north-west cell whatever the way faces; the
        // example above gives (10,64,9).
        BlockPos northWest = new BlockPos(Math.min(lid.getX(), far.getX()), lid.getY(), Math.min(lid.getZ(), far.getZ()));
        return check(level, core, new Pit(northWest, DEPTH, mouth.relative(way.getOpposite()).below()));
    }

    /** A pit in the cave floor two blocks out from its home, on the first side that has room. */
    static Planned inCave(ServerLevel level, CoreBlockEntity core, BlockPos home) {
        // Each side's check overwrites this, so a failed search reports why the last side tried
        // was refused.
        Planned last = new Planned(null, "no side of its home has room");
        // Sides are tried north, east, south, then west, so the first side with room wins.
        for (Direction way : Direction.Plane.HORIZONTAL) {
            // The lid is set in the floor layer under home, two cells out on this side.
            BlockPos lid = home.below().relative(way, 2);
            BlockPos far = lid.relative(way).relative(way.getClockWise());
            BlockPos northWest = new BlockPos(Math.min(lid.getX(), far.getX()), lid.getY(), Math.min(lid.getZ(), far.getZ()));
            last = check(level, core, new Pit(northWest, DEPTH, home));
            if (last.pit() != null) return last;
        }
        return last;
    }

    /** Whether the pit can be dug here: loaded, open over the lid, diggable, and over solid ground. */
    private static Planned check(ServerLevel level, @Nullable CoreBlockEntity core, Pit pit) {
        for (BlockPos lid : pit.lid()) {
            // Both the lid cell and the block under the shaft floor must be loaded, so every read
            // below stays in loaded chunks.
            if (!level.hasChunkAt(lid) || !level.hasChunkAt(lid.below(pit.depth() + 1))) {
                return new Planned(null, "it is not loaded at " + lid.toShortString());
            }
            // Two open cells above each lid cell leave head room for a body to walk onto it.
            if (!GuardianLair.dug(level.getBlockState(lid.above())) || !GuardianLair.dug(level.getBlockState(lid.above(2)))) {
                return new Planned(null, "nothing could walk over it at " + lid.toShortString());
            }
            // The block one below the shaft floor must be solid; with the lid at y 64 and depth 3,
            // y 60 is checked.
            if (GuardianLair.dug(level.getBlockState(lid.below(pit.depth() + 1)))) {
                return new Planned(null, "it would open into a hollow at " + lid.below(pit.depth() + 1).toShortString());
            }
        }
        // Lid and shaft cells are checked together, which makes 16 cells for depth 3.
        List<BlockPos> all = new ArrayList<>(pit.lid());
        all.addAll(pit.cells());
        for (BlockPos cell : all) {
            BlockState state = level.getBlockState(cell);
            // With a core, the lair's dig rules decide. Without a core, a cell passes when it is
            // already dug, or when it holds no fluid, no block entity, and is not unbreakable.
            boolean may = core != null ? diggable(level, core, cell, state)
                    : GuardianLair.dug(state) || state.getFluidState().isEmpty() && !state.hasBlockEntity()
                            && state.getDestroySpeed(level, cell) >= 0.0F;
            if (!may) return new Planned(null, "it may not dig " + cell.toShortString());
        }
        // An empty reason marks success.
        return new Planned(pit, "");
    }

    /** Same rules as the lair's dig. */
    static boolean diggable(ServerLevel level, CoreBlockEntity core, BlockPos cell, BlockState state) {
        return GuardianLair.diggable(level, core, cell, state);
    }

    /** The living bodies down in the shaft that pass {@code filter}, nearest the floor first. */
    static List<LivingEntity> bodies(ServerLevel level, Pit pit, Predicate<? super LivingEntity> filter) {
        // The entity search is coarse; holds then keeps only bodies whose feet are in the shaft
        // and below the lid's middle.
        List<LivingEntity> found = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, pit.space(),
                body -> pit.holds(body) && filter.test(body)));
        // Sorted by feet height, lowest first.
        found.sort((a, b) -> Double.compare(a.getY(), b.getY()));
        return found;
    }

    /** The bodies standing on the lid. */
    static List<LivingEntity> onLid(ServerLevel level, Pit pit) {
        BlockPos nw = pit.northWest();
        // A one-block-tall box from the lid's middle up over all four cells, so it catches bodies
        // standing on the lid and none down in the shaft.
        AABB top = new AABB(nw.getX(), nw.getY() + 0.5, nw.getZ(), nw.getX() + 2, nw.getY() + 1.5, nw.getZ() + 2);
        return level.getEntitiesOfClass(LivingEntity.class, top, LivingEntity::isAlive);
    }

    /** The ground the rim is made of, most common first; a rim of nothing reads as {@link SilkLidBlock.Ground#OTHER}. */
    static SilkLidBlock.Ground rimGround(ServerLevel level, Pit pit) {
        int[] counts = new int[SilkLidBlock.Ground.values().length];
        BlockPos nw = pit.northWest();
        // These are the 12 cells around the lid on its own layer: a 4 x 4 square minus the 2 x 2
        // lid.
        for (int dx = -1; dx <= 2; dx++) {
            for (int dz = -1; dz <= 2; dz++) {
                if (dx >= 0 && dx <= 1 && dz >= 0 && dz <= 1) continue;
                BlockState state = level.getBlockState(nw.offset(dx, 0, dz));
                // Open cells and lid cells are not counted, so holes and other lids do not vote.
                if (!GuardianLair.dug(state) && !SilkLidBlock.lid(state)) counts[SilkLidBlock.Ground.of(state).ordinal()]++;
            }
        }
        // Only a strictly higher count replaces best. A ground that ties OTHER's count loses to
        // OTHER, other ties go to the ground listed first, and an all-empty rim gives OTHER.
        SilkLidBlock.Ground best = SilkLidBlock.Ground.OTHER;
        for (SilkLidBlock.Ground ground : SilkLidBlock.Ground.values()) {
            if (counts[ground.ordinal()] > counts[best.ordinal()]) best = ground;
        }
        return best;
    }

    /** Spins the lid over the open or lidded lid cells so it passes for {@code ground}; returns the cells changed. */
    static int spin(ServerLevel level, Pit pit, SilkLidBlock.Ground ground) {
        int spun = 0;
        BlockPos nw = pit.northWest();
        for (BlockPos cell : pit.lid()) {
            // The offset from northWest is 0 or 1 on each axis, so each lid block gets the corner
            // that matches its quarter.
            BlockState want = SilkLidBlock.lid(ground, SilkLidBlock.Corner.at(cell.getX() - nw.getX(), cell.getZ() - nw.getZ()));
            BlockState now = level.getBlockState(cell);
            // Skips cells that are already right, and cells that are neither dug nor lidded, so
            // spin never overwrites solid ground.
            if (now == want || !GuardianLair.dug(now) && !SilkLidBlock.lid(now)) continue;
            // Flag 3 updates the neighbours and sends the change to clients.
            level.setBlock(cell, want, 3);
            spun++;
        }
        return spun;
    }

    /** Breaks the lid cells that still hold a lid; returns how many went. */
    static int open(ServerLevel level, List<BlockPos> lid) {
        int opened = 0;
        for (BlockPos cell : lid) {
            // Passing false drops nothing, and only cells that were actually removed are counted.
            if (SilkLidBlock.lid(level.getBlockState(cell)) && level.destroyBlock(cell, false)) opened++;
        }
        return opened;
    }

    /** Opens the whole lid a cell belongs to, found from the cell's corner. */
    static void openAround(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!SilkLidBlock.lid(state)) return;
        // The corner says which quarter this cell is. The north-west cell is one step back in x
        // for the east corners and one step back in z for the south corners.
        SilkLidBlock.Corner corner = state.getValue(SilkLidBlock.CORNER);
        BlockPos nw = pos.offset(corner == SilkLidBlock.Corner.NE || corner == SilkLidBlock.Corner.SE ? -1 : 0, 0,
                corner == SilkLidBlock.Corner.SW || corner == SilkLidBlock.Corner.SE ? -1 : 0);
        // lid() reads only northWest, so the depth and stand given here are not used.
        open(level, new Pit(nw, DEPTH, nw).lid());
    }

    /** Drops the bodies that stood on the lid down the shaft: drawn inside its walls and sent falling. */
    static void dropIn(Pit pit, List<LivingEntity> bodies) {
        BlockPos nw = pit.northWest();
        for (LivingEntity body : bodies) {
            // Half the body's width, capped at 0.99 so the clamp range below stays valid in the
            // 2-wide shaft even for wide bodies.
            double half = Math.min(body.getBbWidth() / 2.0, 0.99);
            // Clamps the body's centre between the shaft's walls; for example, northWest x 10 and
            // width 0.6 keep x between 10.3 and 11.7.
            double x = Math.max(nw.getX() + half, Math.min(nw.getX() + 2 - half, body.getX()));
            double z = Math.max(nw.getZ() + half, Math.min(nw.getZ() + 2 - half, body.getZ()));
            // Only bodies outside that range are moved, and their height is kept.
            if (x != body.getX() || z != body.getZ()) body.teleportTo(x, body.getY(), z);
            // A fixed downward push of 0.4; hurtMarked makes the server send the new motion to the
            // client, which matters for players.
            body.setDeltaMovement(new Vec3(0.0, -0.4, 0.0));
            body.hurtMarked = true;
        }
    }

    /** Takes the lid down; the shaft stays dug. */
    static void takeDown(ServerLevel level, Pit pit) {
        // The lid cells are destroyed through open, so nothing drops.
        open(level, pit.lid());
    }
}
