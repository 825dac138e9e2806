// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType: only what the mod calls.
package net.minecraft.world.level.pathfinder;

/** What a cell is to a walking mob; the malus is the default cost a mob pays to enter it (negative: never). */
public enum PathType {
    /**
     * Minecraft has further kinds, such as doors, fences and rails.
     */
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    WATER(8.0F),
    WATER_BORDER(8.0F),
    LAVA(-1.0F),
    DANGER_FIRE(8.0F),
    DAMAGE_FIRE(16.0F),
    DANGER_OTHER(8.0F),
    DAMAGE_OTHER(-1.0F);

    private final float malus;

    PathType(float malus) { this.malus = malus; }

    public float getMalus() { return malus; }
}
