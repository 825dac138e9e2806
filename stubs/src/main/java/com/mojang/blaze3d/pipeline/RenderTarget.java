// Stand-in for Mojang's libraries's com.mojang.blaze3d.pipeline.RenderTarget: only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** The frame the game draws into; it holds no pixels here. */
public class RenderTarget {
}
