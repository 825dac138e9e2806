// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: only what the mod calls.
package net.minecraft.world;

/** The local difficulty handed to spawning mobs; the mod reads nothing from it. */
public class DifficultyInstance {
    /**
     * The arguments are ignored in this stub, whereas Minecraft's class works out an effective
     * difficulty from them.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonPhaseFactor) {
    }
}
