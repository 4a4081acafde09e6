// Stand-in for NeoForge (net.neoforged.neoforge.attachment.AttachmentType): holds only what this mod calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
