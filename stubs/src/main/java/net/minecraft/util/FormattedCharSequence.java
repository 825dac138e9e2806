// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only what the mod calls.
package net.minecraft.util;

/**
 * Empty here; Minecraft's is an interface.
 */
public class FormattedCharSequence {
}
