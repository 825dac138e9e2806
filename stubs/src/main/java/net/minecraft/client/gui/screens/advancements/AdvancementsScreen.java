// Stand-in for Minecraft's net.minecraft.client.gui.screens.advancements.AdvancementsScreen: only what the mod calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

/** The advancements window; with no advancements sent to the client it has no tabs. */
public class AdvancementsScreen extends Screen {
    // The tab shown; the mod reads it by reflection.
    private AdvancementTab selectedTab;

    public AdvancementsScreen(ClientAdvancements advancements) {
        // The advancements are ignored; Minecraft's builds its tabs from them.
        super(Component.empty());
    }
}
