// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
