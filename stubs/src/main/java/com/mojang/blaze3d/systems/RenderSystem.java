// Stand-in for Mojang's libraries's com.mojang.blaze3d.systems.RenderSystem: only what the mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    /**
     * Empty here; the real call turns on OpenGL blending.
     */
    public static void enableBlend() {
    }
}
