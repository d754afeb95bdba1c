/*
 * A ScrollView whose scrolling can be switched off with setScrolling. While scrolling is on, it
 * takes a touch gesture away from its children only once that gesture moves more vertically than
 * horizontally. A GestureDetector, fed from onInterceptTouchEvent, judges the direction through
 * YScrollDetector, and the ScrollView's own intercept decision must also agree.
 */
package com.prinotix.tools.finalmail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 自定义ScrollView
 * 只在纵向滑动时拦截触摸事件，可关闭滚动
 */
public class ToggleScrollView extends ScrollView
{
    private boolean mScrolling = true;
    private GestureDetector mDetector;

    public ToggleScrollView(Context context, AttributeSet attrs){
            super(context, attrs);
            mDetector = new GestureDetector(new YScrollDetector());
    }

    public void setScrolling(boolean scrolling) {
        this.mScrolling = scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When scrolling is off, every touch is consumed and discarded, so the view neither
        // scrolls nor passes the event up to its parent.
        return mScrolling ? super.onTouchEvent(ev) : true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
            // Returning false leaves every event with the children while scrolling is off.
            if (!mScrolling)
                    return false;
            else {
                    boolean intercept = super.onInterceptTouchEvent(ev);
                    // the detector must see every event, the down included, to track the gesture
                    return (mDetector.onTouchEvent(ev) || ev.getAction() == MotionEvent.ACTION_DOWN)
                                    && intercept;
            }
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener
    {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
                    try
                    {
                            // Vertical wins only when it is strictly larger. For example, a
                            // diagonal move of 5 by 5 is not treated as a vertical scroll.
                            if (Math.abs(distanceY) > Math.abs(distanceX))
                                    return true;
                    } catch (Exception e)
                    {

                    }

                    return false;
            }
    }
    
}
