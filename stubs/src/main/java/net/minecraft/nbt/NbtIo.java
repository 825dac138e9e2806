// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: reading a gzipped compound (structure templates) and the stand-in's save files.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
    private NbtIo() {}

    /** The named root compound of a gzipped NBT stream (numbers, strings, lists and compounds). */
    public static CompoundTag readCompressed(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        if (data.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        data.readUTF();
        return (CompoundTag) read(data, Tag.TAG_COMPOUND);
    }

    /** A compound written by {@link #write}: the tag as plain Java values (maps, lists, boxed numbers, arrays), serialized. */
    public static CompoundTag read(Path file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            return (CompoundTag) NbtOps.INSTANCE.fromPlain(in.readObject());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
            // Writes Java serialization of plain values, not the NBT binary format that
            // Minecraft's NbtIo writes, so neither can read the other's files.
            out.writeObject(NbtOps.INSTANCE.toPlain(tag));
        }
    }

    private static Tag read(DataInputStream in, int type) throws IOException {
        return switch (type) {
            case Tag.TAG_BYTE -> new ValueTag(type, in.readByte());
            case Tag.TAG_SHORT -> new ValueTag(type, in.readShort());
            case Tag.TAG_INT -> new ValueTag(type, in.readInt());
            case Tag.TAG_LONG -> new ValueTag(type, in.readLong());
            case Tag.TAG_FLOAT -> new ValueTag(type, in.readFloat());
            case Tag.TAG_DOUBLE -> new ValueTag(type, in.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                int elementType = in.readByte();
                for (int i = in.readInt(); i > 0; i--) list.add(read(in, elementType));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int t = in.readByte(); t != 0; t = in.readByte()) compound.put(in.readUTF(), read(in, t));
                yield compound;
            }
            // Byte, int and long array tags (types 7, 11 and 12) reach this branch and fail,
            // though Minecraft's reader accepts them.
            default -> throw new IOException("Unsupported tag type " + type);
        };
    }
}
