// Stand-in for Minecraft's net.minecraft.client.renderer.BiomeColors: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.LevelReader;

public class BiomeColors {
    /** Biomes carry no colours here, so this is the default grass colour. */
    public static int getAverageGrassColor(LevelReader level, BlockPos pos) {
        return GrassColor.getDefaultColor();
    }
}
