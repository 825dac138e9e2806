/*
 * The one kind of room listed, with the text label its label() method returns.
 */
package dev.obriro.colony;

/** The kinds of room a colony grows. */
public enum ColonyRoomType {
    STORAGE("Storage room");

    private final String label;

    ColonyRoomType(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
