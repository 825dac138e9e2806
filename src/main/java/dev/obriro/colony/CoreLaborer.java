/*
 * Gives colony units one shared way to reach their pack's container.
 */
package dev.obriro.colony;

import net.minecraft.world.SimpleContainer;

/** A colony unit with a pack: Worker, Brute or Barge. */
public interface CoreLaborer {
    SimpleContainer inventory();
}
