// Stand-in for NeoForge's net.neoforged.neoforge.common.Tags: only what the mod calls.
package net.neoforged.neoforge.common;

public class Tags {
}
