// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** Opens worlds from the client's menus; the stand-in client joins the start's server instead. */
public class WorldOpenFlows {
    public void createFreshLevel(String name, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
    }
}
