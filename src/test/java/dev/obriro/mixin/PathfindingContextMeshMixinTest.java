/*
 * Builds a three-high stone pen around the cell at x 20, z 20, with a core mesh block in its east
 * wall. It then asks a colony worker and a zombie for a path from inside to a point outside. The
 * worker's path must reach the goal and run through the mesh; the zombie's must neither reach it
 * nor touch the mesh. pathOut places the mob, ticks once and plans the path; through looks for an
 * exact node.
 */
package dev.obriro.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import org.junit.jupiter.api.Test;

class PathfindingContextMeshMixinTest {
    /**
     * GATE is the mesh cell just east of the pen's interior; OUTSIDE lies 5 blocks beyond it on
     * the same row.
     */
    private static final BlockPos GATE = new BlockPos(21, 64, 20);
    private static final BlockPos OUTSIDE = new BlockPos(26, 64, 20);

    private static boolean through(Path path, BlockPos cell) {
        for (int i = 0; i < path.getNodeCount(); i++) if (path.getNodePos(i).equals(cell)) return true;
        return false;
    }

    private static Path pathOut(TestServer game, Mob mob) {
        // Both mobs start on the centre column at (20.5, 20.5), the only open cell inside the pen.
        mob.moveTo(20.5, 64, 20.5, 0.0F, 0.0F);
        game.level().addFreshEntity(mob);
        game.tick(1);
        return mob.getNavigation().createPath(OUTSIDE, 0);
    }

    /** Penned in stone with a mesh gate, a colony unit's path goes out through the mesh; a zombie's finds no way out. */
    @Test
    void aUnitsPathGoesThroughTheMeshAndAZombiesDoesNot() {
        try (TestServer game = new TestServer()) {
            // Fills x 19 to 21 and z 19 to 21 at heights 64 to 66, except the centre column, with
            // mesh only at (21, z 20). Flag 3 makes setBlock notify neighbours and send the change
            // to clients.
            for (int y = 64; y <= 66; y++)
                for (int x = 19; x <= 21; x++)
                    for (int z = 19; z <= 21; z++)
                        if (x != 20 || z != 20)
                            game.level().setBlock(new BlockPos(x, y, z),
                                    (x == 21 && z == 20 ? ModBlocks.CORE_MESH : Blocks.STONE).defaultBlockState(), 3);
            Path unit = pathOut(game, ModEntities.WORKER.create(game.level()));
            assertTrue(unit.canReach() && through(unit, GATE), "unit path " + unit);
            Path zombie = pathOut(game, EntityType.ZOMBIE.create(game.level()));
            // createPath may return null when it finds nothing. Null counts as no way out, but so
            // does only a non-null path that neither reaches the goal nor passes the gate.
            assertFalse(zombie != null && (zombie.canReach() || through(zombie, GATE)), "zombie path " + zombie);
        }
    }
}
