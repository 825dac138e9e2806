// Stand-in for Minecraft's net.minecraft.core.NonNullList: only what the mod calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;
    private final E fill;

    private NonNullList(Object[] items, E fill) {
        this.items = items;
        this.fill = fill;
    }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] items = new Object[size];
        Arrays.fill(items, Objects.requireNonNull(fill));
        return new NonNullList<>(items, fill);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int i) { return (E) items[i]; }

    @Override
    public E set(int i, E value) {
        E old = get(i);
        items[i] = Objects.requireNonNull(value);
        return old;
    }

    @Override
    public int size() { return items.length; }

    /** Fills every slot with the list's default again: its size stays. */
    @Override
    public void clear() { Arrays.fill(items, fill); }
}
