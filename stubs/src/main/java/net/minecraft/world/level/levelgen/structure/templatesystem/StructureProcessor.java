// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** A step that changes a template's blocks as they are placed; the stand-in applies none. */
public abstract class StructureProcessor {
}
