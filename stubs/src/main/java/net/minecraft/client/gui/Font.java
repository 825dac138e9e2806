// Stand-in for Minecraft's net.minecraft.client.gui.Font: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /** Width in GUI pixels, taking every character as 6 wide. */
    public int width(Component text) {
        // Counts each character as 6 wide, unlike Minecraft's Font, which adds up each glyph's own
        // width.
        return text.getString().length() * 6;
    }
}
