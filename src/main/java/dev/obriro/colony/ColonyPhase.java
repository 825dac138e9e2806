/*
 * Defines the nine colony phases in order, each pairing a 1-based number with a display label.
 * Callers can look a phase up by its number or test whether it has reached Revelation.
 */
package dev.obriro.colony;

import net.minecraft.network.chat.Component;

/**
 * The Phase 1-9 colony progression.
 */
public enum ColonyPhase {
	DEVELOPMENT(1, "Rooting"),
	INCUBATION(2, "Budding"),
	AWAKENING(3, "Awakening"),
	REVELATION(4, "Revelation"),
	HATCHING(5, "Hatching"),
	SPREADING(6, "Spreading"),
	SEEDING(7, "Seeding"),
	GUARDIANS(8, "Guardians"),
	RISING(9, "Rising");

	private final int number;
	private final String displayName;

	ColonyPhase(final int number, final String displayName) {
		this.number = number;
		this.displayName = displayName;
	}

	public int number() {
		return this.number;
	}

	public String displayName() {
		return this.displayName;
	}

	/** {@code true} from {@link #REVELATION} onward (Phase 4+). */
	public boolean revealed() {
		return this.number >= REVELATION.number;
	}

	public Component component() {
		// Yields text such as "Phase 4: Revelation".
		return Component.literal("Phase " + this.number + ": " + this.displayName);
	}

	public static ColonyPhase byNumber(final int number) {
		// Searches all nine constants in order; any number outside 1 to 9 throws, and the upper
		// bound in the message is taken from values().length.
		for (ColonyPhase phase : values()) {
			if (phase.number == number) return phase;
		}
		throw new IllegalArgumentException("Phase must be between 1 and " + values().length);
	}
}
