package dev.obriro.colony;

/** How far a room has come; saved by name. Damaged rooms still count as standing. */
public enum RoomConstructionState { GROWING, COMPLETE, DAMAGED, RELOCATING, BLOCKED }
