// Stands in for MPAndroidChart (3.0.x API), which no registry serves: only what the app calls, drawn plainly.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {
    public enum EasingOption implements TimeInterpolator {
        Linear, EaseOutCirc;

        @Override
        public float getInterpolation(float t) {
            return this == Linear ? t : (float) Math.sqrt(1 - (t - 1) * (t - 1));
        }
    }
}
