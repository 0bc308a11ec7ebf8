/*
 * A SwipeRefreshLayout that stops claiming a gesture once the finger has moved sideways farther
 * than the system touch slop, so horizontal drags stay with the children while vertical pulls can
 * still start a refresh.
 */
package com.zalrotra.utilities;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class WeatherSwipeRefreshLayout extends SwipeRefreshLayout {

    private int touchSlop;
    private float downX;

    public WeatherSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Touch slop in pixels, scaled for the device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                MotionEvent ev = MotionEvent.obtain(event);
                downX = ev.getX();
                ev.recycle();
                break;
            case MotionEvent.ACTION_MOVE:
                // Compares horizontal distance only. Example: slop 16, down at x 100 and move to x
                // 120 gives 20 > 16, so the gesture is not intercepted.
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(event);
    }
}
