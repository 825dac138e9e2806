// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final boolean relative;
    private final double x, y, z;

    public SimpleSoundInstance(ResourceLocation location, SoundSource source, boolean relative, double x, double y, double z) {
        this.location = location;
        this.source = source;
        this.relative = relative;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Music follows the listener. Its category is left unset until the stand-in's SoundSource has MUSIC. */
    public static SimpleSoundInstance forMusic(SoundEvent sound) {
        // Also carries no volume, pitch or attenuation here; Minecraft's music plays at full
        // volume and pitch with no attenuation.
        return new SimpleSoundInstance(sound.getLocation(), null, true, 0, 0, 0);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isRelative() {
        return relative;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }
}
