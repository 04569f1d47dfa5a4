/*
 * Slides a bottom view along with vertical nested scrolling, hiding it by at most its own height.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class ApplianceListBottomBehavior extends CoordinatorLayout.Behavior {
    private int scrollOffset = 0;

    public ApplianceListBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The offset stays within [-height, 0], and only the change is applied. For example, with
        // height 100 and offset 0: a dy of -30 gives -30 and moves the view 30 up; a further -120
        // clamps to -100 and moves it only 70 more.
        int previousOffset = scrollOffset;
        scrollOffset += dyConsumed;
        scrollOffset += dyUnconsumed;
        if (scrollOffset < -child.getHeight()) {
            scrollOffset = -child.getHeight();
        } else if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        ViewCompat.offsetTopAndBottom(child, scrollOffset - previousOffset);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        // Horizontal-only scrolls are rejected, so they never move the view.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }
}
