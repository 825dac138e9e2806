// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower: only what the mod calls.
package net.minecraft.world.level.block.grower;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** What a sapling grows into, by name; the stand-in generates no trees, so growing always fails. */
public class TreeGrower {
    public static final TreeGrower OAK = new TreeGrower("oak");
    public static final TreeGrower BIRCH = new TreeGrower("birch");
    public static final TreeGrower SPRUCE = new TreeGrower("spruce");
    public static final TreeGrower JUNGLE = new TreeGrower("jungle");
    public static final TreeGrower ACACIA = new TreeGrower("acacia");
    public static final TreeGrower CHERRY = new TreeGrower("cherry");

    private final String name;

    /**
     * Only the name is kept, while Minecraft's grower also names the tree features it places.
     */
    public TreeGrower(String name) { this.name = name; }

    public boolean growTree(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random) { return false; }

    @Override
    public String toString() { return name; }
}
