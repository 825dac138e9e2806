// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;

/** One resource file. */
public record Resource(URL url) {
}
