/*
 * A ViewPager that ignores all touch input, so pages change only through setCurrentItem.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * スワイプでページを切り替えない ViewPager。ページは下メニューのボタンから setCurrentItem で切り替える。
 */
public class UnSwipeableViewPager extends ViewPager {

    public UnSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false from both touch handlers leaves touches to the child views and keeps the
     * pager from ever starting a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
