// Stand-in for Minecraft's net.minecraft.client.gui.screens.AccessibilityOnboardingScreen: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.empty());
    }
}
