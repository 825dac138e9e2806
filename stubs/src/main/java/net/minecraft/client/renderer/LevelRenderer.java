// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public class LevelRenderer {
    /** No sections are built here, so none are ever waiting. */
    public boolean hasRenderedAllSections() {
        return true;
    }

    /** The stand-in has no lighting: every block is fully lit. */
    public static int getLightColor(LevelReader level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }
}
