/*
 * Places the ColonyFossilCore template with its registered processor list, then checks both its
 * fixed blocks and the random changes the processors make. The fixed blocks are read at offsets
 * from the corner: a lectern, an air doorway, the fossil's mesh and shell, and dead infested
 * ground on the floor. The processors are judged only by the back wall at z 10, where at least one
 * brick must come out cracked or turned to sculk.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import org.junit.jupiter.api.Test;

class ColonyFossilCoreTest {
    /** Placed as the showcase places it: the template through the processor list, the corner as pivot. */
    @Test
    void theRuinStandsFromItsTemplateWithSomeBricksCrackedOrSculk() {
        try (TestServer game = new TestServer()) {
            ServerLevel level = game.level();
            StructureTemplate template = level.getStructureManager().get(ColonyFossilCore.TEMPLATE).orElseThrow();
            StructurePlaceSettings settings = new StructurePlaceSettings();
            // Looks up the processor list in the registry under ColonyFossilCore.ID and adds each
            // processor to the settings, so placement runs them all.
            level.registryAccess().registryOrThrow(Registries.PROCESSOR_LIST)
                    .getHolder(ResourceKey.create(Registries.PROCESSOR_LIST, ColonyFossilCore.ID)).orElseThrow()
                    .value().list().forEach(settings::addProcessor);
            // The corner is also passed as the pivot, and the default settings apply no rotation,
            // so every offset below counts straight from it.
            BlockPos corner = new BlockPos(16, 63, 16);
            // Flag 3 combines block updates with sending the change to clients.
            assertTrue(template.placeInWorld(level, corner, corner, settings, level.getRandom(), 3));
            assertTrue(level.getBlockState(corner.offset(5, 1, 3)).is(Blocks.LECTERN), "the lectern before the doorway");
            assertTrue(level.getBlockState(corner.offset(5, 2, 9)).is(ModBlocks.CORE_MESH), "the fossil at the back");
            assertTrue(level.getBlockState(corner.offset(4, 1, 9)).is(ModBlocks.CORE_SHELL), "the fossil's shell");
            assertTrue(level.getBlockState(corner.offset(5, 1, 0)).isAir(), "the doorway");
            // getValue reads the DEAD property directly, so if the floor block lacks that property
            // the test fails with an exception rather than a false assertion.
            assertTrue(level.getBlockState(corner.offset(5, 0, 5)).getValue(InfestedGroundBlock.DEAD), "grey roots on the floor");
            int changed = 0;
            // Scans the 11 by 5 back wall, x 0 to 10 and y 1 to 5 at z 10; the processors need
            // change only one brick there for the test to pass.
            for (int y = 1; y <= 5; y++) for (int x = 0; x <= 10; x++) {
                if (level.getBlockState(corner.offset(x, y, 10)).is(Blocks.CRACKED_DEEPSLATE_BRICKS)
                        || level.getBlockState(corner.offset(x, y, 10)).is(Blocks.SCULK)) changed++;
            }
            assertTrue(changed > 0, "no brick of the back wall was cracked or sculk");
        }
    }
}
