package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Weather at a colony's seat. Rain or snow can make the miasma sink toward the ground, so only eyes
 * close enough to the ground breathe it; snow can slow worms.
 */
public final class ColonyWeather {
    /** Seconds for the miasma to sink fully. **/
    public static final int SINK_SECONDS = 10;
    /** Seconds for the miasma to rise fully again. **/
    public static final int RISE_SECONDS = 30;
    /** Height of the miasma ceiling when fully sunk, in blocks. **/
    public static final double LAYER = 1.0;
    /** Height of the miasma ceiling when barely sunk, in blocks. **/
    public static final double FULL_HEIGHT = 32.0;
    /** Worm speed factor in snow. **/
    public static final double SNOW_WORM_FACTOR = 0.5;
    /** How many blocks below the feet to look for ground. **/
    public static final int GROUND_LOOK = 4;

    public enum Sky {
        CLEAR,
        RAIN,
        SNOW
    }

    private Sky sky = Sky.CLEAR;
    /**
     * Kept within 0 to 1; 1 means fully sunk.
     */
    private float condensed;
    /**
     * False until the first tick, which jumps straight to the target.
     */
    private boolean ticked;

    public static boolean condenses() { return ColonyConfig.get(ColonyConfig.RAIN_CONDENSES_MIASMA); }

    public static boolean slowsWorms() { return ColonyConfig.get(ColonyConfig.SNOW_SLOWS_WORMS); }

    public static boolean coloursInRain() { return ColonyConfig.get(ColonyConfig.MIASMA_COLOURS_IN_RAIN); }

    /** Precipitation at the top MOTION_BLOCKING block above the position, by its unpainted biome. **/
    public static Sky skyAt(final ServerLevel level, final BlockPos pos) {
        // With no rain in the level, the sky is clear whatever the biome.
        if (!level.isRaining()) return Sky.CLEAR;
        // The biome is taken at the surface column, so a seat underground still sees the weather
        // above it.
        final BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        final net.minecraft.world.level.biome.Biome biome = ColonyMiasmaBiome.unpainted(level, top).value();
        return switch (biome.getPrecipitationAt(top)) {
            case RAIN -> Sky.RAIN;
            case SNOW -> Sky.SNOW;
            default -> Sky.CLEAR;
        };
    }

    /** Moves the condensed amount toward its target by one step per call. **/
    public void tick(final CoreBlockEntity core, final ServerLevel level) {
        sky = skyAt(level, core.seat());
        // Any rain or snow sinks the miasma when condensing is on; otherwise it rises.
        final float target = condenses() && sky != Sky.CLEAR ? 1.0f : 0.0f;
        if (!ticked) {
            ticked = true; // the first call jumps straight to the target
            condensed = target;
            return;
        }
        // Sinking moves 1/10 per call and rising 1/30, so 0 to 1 takes 10 calls and 1 to 0 takes
        // 30.
        if (target > condensed) condensed = Math.min(1.0f, condensed + 1.0f / SINK_SECONDS);
        else if (target < condensed) condensed = Math.max(0.0f, condensed - 1.0f / RISE_SECONDS);
    }

    public float condensed() { return condensed; }

    public Sky sky() { return sky; }

    /**
     * Marks ticked so the next tick steps from this value instead of jumping.
     */
    public void condensedForTests(final float value) {
        condensed = Math.max(0.0f, Math.min(1.0f, value));
        ticked = true;
    }

    /** Height above the ground below which eyes breathe the miasma; infinite when nothing has sunk. **/
    public static double ceiling(final float condensed) {
        // With nothing sunk, there is no ceiling and every height breathes the miasma.
        if (condensed <= 0.0f) return Double.POSITIVE_INFINITY;
        // Example: condensed 0.5 gives 1 + 0.5 × 31 = 16.5 blocks, and 1 gives 1 block.
        return LAYER + (1.0 - Math.min(1.0, condensed)) * (FULL_HEIGHT - LAYER);
    }

    public boolean reaches(final net.minecraft.world.entity.Entity body) {
        if (condensed <= 0.0f) return true;
        // The small margin lets eyes exactly at the ceiling still count.
        return eyesOverGround(body) <= ceiling(condensed) + 1.0e-6;
    }

    /** Eye height over the ground below, or over the fluid surface when the feet are in a fluid. **/
    public static double eyesOverGround(final net.minecraft.world.entity.Entity body) {
        final net.minecraft.world.level.Level level = body.level();
        final double eyes = body.getEyeY();
        // The feet are nudged up 0.001 so a body resting on a block top maps to the cell it stands
        // in, not the one below.
        final BlockPos feet = BlockPos.containing(body.getX(), body.getY() + 0.001, body.getZ());
        final FluidState fluid = level.getFluidState(feet);
        if (!fluid.isEmpty()) {
            // climb to the top of the fluid column, at most 16 blocks
            BlockPos top = feet;
            for (int i = 0; i < 16 && !level.getFluidState(top.above()).isEmpty(); i++) top = top.above();
            // The surface is the top fluid cell's y plus its fluid height. Example: y 62 with
            // height 0.9 gives 62.9.
            return eyes - (top.getY() + level.getFluidState(top).getHeight(level, top));
        }
        return eyes - groundTop(level, body.getX(), body.getY() + 0.001, body.getZ(), GROUND_LOOK);
    }

    /**
     * Top of the ground at the position. If the block there reaches above {@code y}, climbs up through
     * at most 8 stacked blocks; otherwise looks down up to {@code look} blocks for the first top at or below
     * {@code y}. Negative infinity when nothing is found.
     */
    public static double groundTop(final net.minecraft.world.level.BlockGetter level, final double x, final double y, final double z, final int look) {
        final BlockPos at = BlockPos.containing(x, y, z);
        double inside = top(level, at);
        // NaN means an empty cell. A top above y means the feet are inside a block, so the search
        // climbs.
        if (!Double.isNaN(inside) && inside > y) {
            BlockPos up = at;
            // Climbs while the next cell up has a top, at most 8 cells, and returns the last top
            // found.
            for (int i = 0; i < 8; i++) {
                final double above = top(level, up.above());
                if (Double.isNaN(above)) return inside;
                up = up.above();
                inside = above;
            }
            return inside;
        }
        // Starts at d 0, so a low block in the feet cell, such as a slab, can be the ground.
        for (int d = 0; d <= look; d++) {
            final BlockPos pos = at.below(d);
            final double top = top(level, pos);
            if (!Double.isNaN(top) && top <= y + 0.001) return top;
        }
        return Double.NEGATIVE_INFINITY;
    }

    /** Highest of the fluid surface and the collision shape top in the block, or NaN if it has neither. **/
    private static double top(final net.minecraft.world.level.BlockGetter level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        final FluidState fluid = state.getFluidState();
        double top = Double.NaN;
        if (!fluid.isEmpty()) top = pos.getY() + fluid.getHeight(level, pos);
        final VoxelShape shape = state.getCollisionShape(level, pos);
        // Takes the higher of the fluid surface and the collision top.
        if (!shape.isEmpty()) top = Double.isNaN(top) ? pos.getY() + shape.max(Direction.Axis.Y) : Math.max(top, pos.getY() + shape.max(Direction.Axis.Y));
        return top;
    }

    public static double wormFactor(final ServerLevel level, final BlockPos pos) {
        return slowsWorms() && skyAt(level, pos) == Sky.SNOW ? SNOW_WORM_FACTOR : 1.0;
    }

    /** Status line for the lens, or null when the sky is clear and nothing has sunk. **/
    public String lensLine() {
        if (condensed <= 0 && sky == Sky.CLEAR) return null;
        final String what = sky == Sky.CLEAR
                ? "clear: the miasma rising again"
                : sky.name().toLowerCase(java.util.Locale.ROOT)
                        + (condenses() ? ": the miasma lies low"
                                : ": the miasma stays (rain_condenses_miasma off)");
        // Example: condensed 0.5 prints "50% sunk, eyes within 16.5 of the ground breathe it".
        return what + " (" + Math.round(condensed * 100) + "% sunk"
                + (condensed > 0
                        ? ", eyes within "
                                + String.format(java.util.Locale.ROOT, "%.1f", Math.min(FULL_HEIGHT, ceiling(condensed)))
                                + " of the ground breathe it"
                        : "")
                + ")";
    }
}
