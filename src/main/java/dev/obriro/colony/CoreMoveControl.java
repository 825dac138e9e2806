/*
 * A move control for colony units; it overrides nothing, so it behaves as vanilla MoveControl.
 */
package dev.obriro.colony;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/** The move control of Workers, Brutes and Barges, whichever vanilla mob they are built on. */
public class CoreMoveControl extends MoveControl {
    public CoreMoveControl(Mob mob) {
        super(mob);
    }
}
