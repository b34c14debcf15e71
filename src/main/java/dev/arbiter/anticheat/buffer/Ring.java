package dev.arbiter.anticheat.buffer;

import java.util.Arrays;

/**
 * A fixed-capacity ring that overwrites its oldest element when full. Elements are read by age:
 * 0 is the newest. Methods are synchronized, since rings are cleared on the main thread while
 * packet threads read them.
 */
public final class Ring<T> {

    private final Object[] items;
    /** Slot the next element goes into. */
    private int next;
    private int size;

    public Ring(int capacity) {
        this.items = new Object[capacity];
    }

    public synchronized void add(T item) {
        items[next] = item;
        next = (next + 1) % items.length;
        if (size < items.length) size++;
    }

    /** The element {@code age} additions old, or null when the ring holds fewer. */
    @SuppressWarnings("unchecked")
    public synchronized T get(int age) {
        if (age < 0 || age >= size) return null;
        return (T) items[Math.floorMod(next - 1 - age, items.length)];
    }

    /** The newest element, or null when empty. */
    public T last() {
        return get(0);
    }

    public synchronized int size() {
        return size;
    }

    public int capacity() {
        return items.length;
    }

    public synchronized void clear() {
        Arrays.fill(items, null);
        next = 0;
        size = 0;
    }
}
