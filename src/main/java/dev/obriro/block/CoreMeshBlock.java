/*
 * Builds the gate mesh block: a horizontally facing block whose collision box disappears for any
 * entity that implements CoreLinked. The static passes check gives the same answer for mobs, so
 * callers that only hold a Mob can ask it without a collision context.
 */
package dev.obriro.block;

import dev.obriro.colony.CoreLinked;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The mesh in the dome's gates: solid to everyone but the colony's own units. */
public final class CoreMeshBlock extends Block {
    /** The side the mesh faces, away from the Core. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CoreMeshBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default; whoever places mesh sets the facing it needs.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Whether the mob may walk through mesh: a unit of a colony. */
    public static boolean passes(Mob mob) {
        // This is the same CoreLinked test that getCollisionShape uses, but narrowed to mobs.
        return mob instanceof CoreLinked;
    }

    /**
     * Only an EntityCollisionContext names an entity. Any other context gets the full parent
     * shape, so mesh stays solid wherever no entity is known.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Every body of a colony passes, its Guardians too, which are no mobs.
        return ctx instanceof EntityCollisionContext entity && entity.getEntity() instanceof CoreLinked
                ? Shapes.empty() : super.getCollisionShape(state, level, pos, ctx);
    }
}
