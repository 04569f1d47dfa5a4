// Stands in for MPAndroidChart (3.0.x API), which no registry serves: only what the app calls, drawn plainly.
package com.github.mikephil.charting.data;

/** One slice: its value, and any object the caller keeps with it. */
public class PieEntry extends Entry {
    public PieEntry(float value, Object data) {
        super(0f, value, null, data);
    }

    public float getValue() {
        return getY();
    }
}
