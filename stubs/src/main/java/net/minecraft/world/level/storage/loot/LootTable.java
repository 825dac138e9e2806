// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: only what the mod calls.
package net.minecraft.world.level.storage.loot;

/** Loot tables are named by key only; the stand-in rolls none. */
public class LootTable {
}
