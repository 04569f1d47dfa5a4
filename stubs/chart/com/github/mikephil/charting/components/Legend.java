// Stands in for MPAndroidChart (3.0.x API), which no registry serves: only what the app calls, drawn plainly.
package com.github.mikephil.charting.components;

/** The legend; the charts here draw none, the app switches it off. */
public class Legend extends ComponentBase {
}
