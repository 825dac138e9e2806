package dev.obriro.block;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/** Vein helpers. The tag decides who counts as vein. */
public final class ColonyVeins {
    /**
     * Membership in core_colony:veins is all that is(), dead() and living() check, so a tagged
     * block counts as vein even if it is not an InfestedGroundBlock.
     */
    public static final TagKey<Block> TAG =
        TagKey.create(Registries.BLOCK, ObriRoMod.id("veins"));

    /** Vein kinds; each ordinal indexes one {@code ModBlocks#VEIN_KINDS}
     *  entry. */
    public enum Kind {
        /**
         * Constant order must match ModBlocks.VEIN_KINDS, because block() looks blocks up by
         * ordinal. Reordering or inserting a constant swaps which block each kind uses.
         */
        OVERGROWN_GRASS("overgrown_grass"),
        VEINED_DIRT("veined_dirt"),
        ROOTED_STONE("rooted_stone"),
        ROOTED_DEEPSLATE("rooted_deepslate"),
        VEINED_SAND("veined_sand"),
        VEINED_GRAVEL("veined_gravel");

        public final String id;

        Kind(String id) {
            this.id = id;
        }

        public Block block() {
            // Throws if VEIN_KINDS has fewer entries than this ordinal; kindOfVein checks the size
            // first.
            return ModBlocks.VEIN_KINDS.get(ordinal());
        }

        /** The plain ground block this vein kind stands for. */
        public BlockState base() {
            return switch (this) {
                case OVERGROWN_GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
                case VEINED_DIRT -> Blocks.DIRT.defaultBlockState();
                case ROOTED_STONE -> Blocks.STONE.defaultBlockState();
                case ROOTED_DEEPSLATE -> Blocks.DEEPSLATE.defaultBlockState();
                case VEINED_SAND -> Blocks.SAND.defaultBlockState();
                case VEINED_GRAVEL -> Blocks.GRAVEL.defaultBlockState();
            };
        }
    }

    private ColonyVeins() {
    }

    // A vein block without the DEAD property counts as living.

    public static boolean is(BlockState state) {
        return state.is(TAG);
    }

    public static boolean dead(BlockState state) {
        return state.is(TAG) && state.hasProperty(InfestedGroundBlock.DEAD)
                && state.getValue(InfestedGroundBlock.DEAD);
    }

    /**
     * A tagged block without the DEAD property is always living and never dead.
     */
    public static boolean living(BlockState state) {
        return state.is(TAG)
                && (!state.hasProperty(InfestedGroundBlock.DEAD)
                    || !state.getValue(InfestedGroundBlock.DEAD));
    }

    public static BlockState withDead(BlockState vein, boolean dead) {
        // Blocks without DEAD come back unchanged, so withDead(state, true) can still leave a
        // living vein.
        return vein.hasProperty(InfestedGroundBlock.DEAD)
                ? vein.setValue(InfestedGroundBlock.DEAD, dead)
                : vein;
    }

    /** The kind an eaten block maps to, or null for blocks with no vein
     *  kind. */
    @Nullable
    public static Kind kindOf(BlockState eaten) {
        // The first matching group wins. Deepslate is checked before stone, and blocks in no group
        // give null.
        if (eaten.is(Blocks.GRASS_BLOCK) || eaten.is(Blocks.PODZOL)
                || eaten.is(Blocks.MYCELIUM))
            return Kind.OVERGROWN_GRASS;
        if (eaten.is(Blocks.DIRT) || eaten.is(Blocks.COARSE_DIRT)
                || eaten.is(Blocks.ROOTED_DIRT) || eaten.is(Blocks.MUD)
                || eaten.is(Blocks.DIRT_PATH) || eaten.is(Blocks.FARMLAND))
            return Kind.VEINED_DIRT;
        if (eaten.is(Blocks.DEEPSLATE) || eaten.is(Blocks.COBBLED_DEEPSLATE)
                || eaten.is(Tags.Blocks.ORES_IN_GROUND_DEEPSLATE))
            return Kind.ROOTED_DEEPSLATE;
        if (eaten.is(Blocks.STONE) || eaten.is(Blocks.ANDESITE)
                || eaten.is(Blocks.DIORITE) || eaten.is(Blocks.GRANITE)
                || eaten.is(Blocks.TUFF) || eaten.is(Blocks.COBBLESTONE)
                || eaten.is(Tags.Blocks.ORES_IN_GROUND_STONE))
            return Kind.ROOTED_STONE;
        if (eaten.is(Blocks.SAND) || eaten.is(Blocks.RED_SAND)
                || eaten.is(Blocks.SUSPICIOUS_SAND))
            return Kind.VEINED_SAND;
        if (eaten.is(Blocks.GRAVEL) || eaten.is(Blocks.SUSPICIOUS_GRAVEL))
            return Kind.VEINED_GRAVEL;
        return null;
    }

    /** Null when the block is not one of the kind veins. */
    @Nullable
    public static Kind kindOfVein(BlockState vein) {
        Block block = vein.getBlock();
        for (Kind kind : Kind.values()) {
            // The size check makes a short or empty VEIN_KINDS give null instead of throwing.
            if (ModBlocks.VEIN_KINDS.size() > kind.ordinal()
                    && kind.block() == block)
                return kind;
        }
        return null;
    }

    /** Whether appetites pick the kind, or everything grows plain veins. */
    public static boolean byKind() {
        // An empty VEIN_KINDS forces plain veins even when the config asks for kinds.
        return ColonyConfig.get(ColonyConfig.VEINS_BY_KIND)
                && !ModBlocks.VEIN_KINDS.isEmpty();
    }

    /** The vein an appetite leaves behind. */
    public static BlockState veinFor(BlockState eaten) {
        Kind kind = byKind() ? kindOf(eaten) : null;
        // An unmapped block, or kinds switched off, falls back to plain infested ground.
        return (kind == null ? ModBlocks.INFESTED_GROUND : kind.block())
                .defaultBlockState();
    }

    /** The vein an expansion claims a spot with: the kind the neighbourhood
     *  already grows, so colonies keep their look as they spread. */
    public static BlockState veinAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // With kinds off, every spot gets plain infested ground, whatever surrounds it.
        if (!byKind()) return ModBlocks.INFESTED_GROUND.defaultBlockState();
        // A solid block picks the kind from itself.
        if (!open(state)) return veinFor(state);
        // Neighbours are tried in this fixed order, and the first kind vein found wins. Horizontal
        // sides come before below and above.
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST, Direction.DOWN, Direction.UP}) {
            BlockPos near = pos.relative(side);
            // Skipped positions never make the probe read an unloaded chunk or a height outside
            // the world.
            if (level.isOutsideBuildHeight(near) || !level.hasChunkAt(near))
                continue;
            Kind kind = kindOfVein(level.getBlockState(near));
            if (kind != null) return kind.block().defaultBlockState();
        }
        return ModBlocks.INFESTED_GROUND.defaultBlockState();
    }

    private static boolean open(BlockState state) {
        // Air, or a replaceable block holding no fluid. Water or a waterlogged plant counts as
        // solid, so veinFor picks from it and falls back to plain ground.
        return state.isAir() || state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /** What the ground looks like with this vein gone. */
    @Nullable
    public static BlockState baseOf(BlockState vein) {
        // Null for any block not in VEIN_KINDS.
        Kind kind = kindOfVein(vein);
        return kind == null ? null : kind.base();
    }
}
