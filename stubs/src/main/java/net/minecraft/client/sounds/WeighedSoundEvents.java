// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents: only what the mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** The sound files one sound event may play. */
public class WeighedSoundEvents {
    /**
     * Unweighted here, unlike Minecraft's random weighted pick.
     */
    public final List<ResourceLocation> list = new ArrayList<>();
}
