/*
 * A read-only list wrapper that a wheel picker queries by position.
 */
package com.galnotra.sdk;

import java.util.List;

/**
 * The items of a WheelView; each shows as its toString(). length is the longest text the wheel expects
 * (it sizes the wheel's width).
 */
public class ArrayWheelAdapter<T> {
    public static final int DEFAULT_LENGTH = 4;

    private final List<T> items;
    private final int length;

    public ArrayWheelAdapter(List<T> items) {
        this(items, DEFAULT_LENGTH);
    }

    public ArrayWheelAdapter(List<T> items, int length) {
        this.items = items;
        this.length = length;
    }

    public int getItemsCount() {
        // A null list behaves as an empty one, with a count of 0.
        return items == null ? 0 : items.size();
    }

    public Object getItem(int index) {
        // Out-of-range positions give an empty string instead of throwing. With 3 items, index -1
        // or 3 yields "".
        return index >= 0 && index < getItemsCount() ? items.get(index) : "";
    }

    public int getMaximumLength() {
        return length;
    }
}
