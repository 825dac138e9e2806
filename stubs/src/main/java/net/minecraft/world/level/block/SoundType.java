// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** A block's sound group, by name; the stand-in plays no sound. */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType SCULK = new SoundType("sculk");
    public static final SoundType FROGLIGHT = new SoundType("froglight");
    public static final SoundType SLIME_BLOCK = new SoundType("slime_block");
    public static final SoundType STEM = new SoundType("stem");
    public static final SoundType VINE = new SoundType("vine");
    public static final SoundType WART_BLOCK = new SoundType("wart_block");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");

    private final String name;
    /**
     * Keeps only the place sound, where Minecraft's sound types also carry break, step, hit and
     * fall sounds.
     */
    private final SoundEvent placeSound;

    private SoundType(String name) {
        this.name = name;
        this.placeSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + ".place"));
    }

    public SoundEvent getPlaceSound() { return placeSound; }

    public float getVolume() { return 1.0F; }

    public float getPitch() { return 1.0F; }

    @Override
    public String toString() { return name; }
}
