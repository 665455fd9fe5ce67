/*
 * Callback receiving the index of the item a wheel stopped on.
 */
package com.galnotra.sdk;

/**
 * Called by a WheelView when its wheel stops on an item.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
