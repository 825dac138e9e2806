// Stand-in for NeoForge's net.neoforged.neoforge.entity.PartEntity: only what the mod calls.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
