/*
 * Builds the block for each cell of a large sap web. PLANE picks one of three thin boxes, and that
 * box is the cell's outline. Because the constructor passes true to SapWebBlock, touching or
 * breaking a cell goes to the large-web Guardian hooks. The static helpers recognise cells and
 * build a cell in a given plane.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.registry.ModBlocks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A cell of a large sap web. The web is drawn from its hub; a cell only holds its place. */
public class LargeSapWebBlock extends SapWebBlock {
    /**
     * The codec always uses the one-argument constructor, so every decoded block is a large web.
     */
    public static final MapCodec<LargeSapWebBlock> CODEC = simpleCodec(LargeSapWebBlock::new);
    public static final EnumProperty<Plane> PLANE = EnumProperty.create("plane", Plane.class);

    /** The plane the web lies in: flat over the ground, or upright along x or z. */
    public enum Plane implements StringRepresentable {
        /**
         * The boxes are in sixteenths of a block: FLAT is one pixel thick on the floor. X is a
         * two-pixel slab centred in z and running the full length of x; Z is the same slab turned
         * to run along z.
         */
        FLAT(Block.box(0, 0, 0, 16, 1, 16)),
        X(Block.box(0, 0, 7, 16, 16, 9)),
        Z(Block.box(7, 0, 0, 9, 16, 16));

        private final String id = name().toLowerCase(Locale.ROOT);
        private final VoxelShape shape;

        Plane(VoxelShape shape) {
            this.shape = shape;
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /** The upright plane nearest the horizontal line (ux, uz). */
        public static Plane along(double ux, double uz) {
            // For example, (0.6, -0.8) gives Z because 0.6 < 0.8, and a tie such as (1, 1) gives
            // X.
            return Math.abs(ux) >= Math.abs(uz) ? X : Z;
        }
    }

    public LargeSapWebBlock(BlockBehaviour.Properties properties) {
        // Passing true is what routes this block's touches and breaks to the large-web hooks.
        super(properties, true);
        registerDefaultState(stateDefinition.any().setValue(PLANE, Plane.FLAT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PLANE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The outline is the chosen plane's box and nothing more.
        return state.getValue(PLANE).shape;
    }

    /** Whether the state is a large web cell or hub. */
    public static boolean is(BlockState state) {
        return state.getBlock() instanceof LargeSapWebBlock;
    }

    public static BlockState cell(Plane plane) {
        // A cell always belongs to the registered LARGE_SAP_WEB block, with only PLANE set.
        return ModBlocks.LARGE_SAP_WEB.defaultBlockState().setValue(PLANE, plane);
    }
}
