// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Here the top is given directly; Minecraft derives it from minimum plus height.
 */
public interface LevelHeightAccessor {
    int getMinBuildHeight();

    int getMaxBuildHeight();

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    default int getMinSection() { return getMinBuildHeight() >> 4; }

    default int getMaxSection() { return ((getMaxBuildHeight() - 1) >> 4) + 1; }

    default int getSectionsCount() { return getMaxSection() - getMinSection(); }

    default int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }

    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }

    default int getSectionYFromSectionIndex(int index) { return index + getMinSection(); }
}
