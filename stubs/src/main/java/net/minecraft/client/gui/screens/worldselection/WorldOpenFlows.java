// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Opens worlds from the client's menus: one server runs in the process at a time, as in a single-player game. */
public class WorldOpenFlows {
    /** The name the client's user plays under in the worlds it opens. */
    private static final String USER = "Dev";

    /** The world is made in the saves folder and started as the start does; the client's user joins it in the settings' game mode. */
    public void createFreshLevel(String name, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
        if (running != null) Main.stop(running);
        try {
            // Options, dimensions and parent are unused; Minecraft builds the world from them and
            // shows loading screens.
            MinecraftServer server = Main.start(new File(Minecraft.getInstance().gameDirectory, "saves").toPath(), name, USER, true);
            server.getPlayerList().getPlayers().get(0).setGameMode(settings.gameType());
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the world " + name, e);
        }
    }
}
