// Stand-in for Mojang's libraries's com.mojang.blaze3d.platform.Window: only what the mod calls.
package com.mojang.blaze3d.platform;

/** The game window: never fullscreen here, its GUI drawn at scale 2. */
public class Window {
    private int width = 854, height = 480;

    public boolean isFullscreen() {
        return false;
    }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width / 2;
    }

    public int getGuiScaledHeight() {
        return height / 2;
    }
}
