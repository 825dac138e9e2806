// Stand-in for Minecraft's net.minecraft.locale.Language: only what the mod calls.
package net.minecraft.locale;

public class Language {
}
