// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only what the mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() { return TAG_LIST; }

    byte getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.list.add(t.copy());
        return out;
    }

    @Override
    public Tag get(int i) { return list.get(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int i, Tag t) { return list.set(i, t); }

    /**
     * Accepts any tag type; in Minecraft's ListTag, adding a tag whose type differs from the
     * list's throws UnsupportedOperationException.
     */
    @Override
    public void add(int i, Tag t) { list.add(i, t); }

    @Override
    public Tag remove(int i) { return list.remove(i); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public int getInt(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ValueTag v && v.id == TAG_INT ? (Integer) v.value : 0;
    }

    public String getString(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ValueTag v && v.id == TAG_STRING ? (String) v.value : "";
    }
}
