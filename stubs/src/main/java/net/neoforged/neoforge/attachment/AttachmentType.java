// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: only what the mod calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
