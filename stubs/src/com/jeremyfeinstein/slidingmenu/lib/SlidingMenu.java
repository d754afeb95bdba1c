// Stand-in for the SlidingMenu library's SlidingMenu: a small replacement that keeps the menu
// (behind view) under the content (above view) and slides the content aside to show it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIMATION_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mBehindOffset;
	private final int mTouchMargin;
	private final int mTouchSlop;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mMenuShowing;
	private boolean mTracking;
	private float mDownX;
	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		// The part of the content that stays visible beside the open menu.
		mBehindOffset = (int) (60 * density);
		mTouchMargin = (int) (24 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		updateBehindMargins();
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, fillParams(view));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, fillParams(view));
	}

	private static ViewGroup.LayoutParams fillParams(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		return params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * LEFT opens the menu from the left edge, RIGHT from the right edge.
	 */
	public void setMode(int mode) {
		mMode = mode == RIGHT ? RIGHT : LEFT;
		updateBehindMargins();
		if (mMenuShowing) {
			mAbove.setTranslationX(openOffset());
		}
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu(boolean animate) {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.animate().cancel();
		if (animate && getWidth() > 0) {
			mAbove.animate().translationX(openOffset()).setDuration(ANIMATION_DURATION);
		} else {
			mAbove.setTranslationX(openOffset());
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		mAbove.animate().cancel();
		if (animate && getWidth() > 0 && mAbove.getTranslationX() != 0) {
			mAbove.animate().translationX(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					if (!mMenuShowing) {
						mBehind.setVisibility(View.GONE);
					}
				}
			});
		} else {
			mAbove.setTranslationX(0);
			mBehind.setVisibility(View.GONE);
		}
	}

	private void updateBehindMargins() {
		LayoutParams params = (LayoutParams) mBehind.getLayoutParams();
		params.leftMargin = mMode == RIGHT ? mBehindOffset : 0;
		params.rightMargin = mMode == RIGHT ? 0 : mBehindOffset;
		mBehind.setLayoutParams(params);
	}

	private float openOffset() {
		int distance = Math.max(getWidth() - mBehindOffset, 0);
		return mMode == RIGHT ? -distance : distance;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMenuShowing) {
			mAbove.animate().cancel();
			mAbove.setTranslationX(openOffset());
		}
	}

	/**
	 * While the menu shows, a touch on the visible strip of content belongs to the menu: a tap or
	 * a swipe back closes it.
	 */
	private boolean isOnContent(float x) {
		float translation = mAbove.getTranslationX();
		return mMode == RIGHT ? x <= getWidth() + translation : x >= translation;
	}

	private boolean canOpenFrom(float x) {
		if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (mTouchModeAbove == TOUCHMODE_MARGIN) {
			return mMode == RIGHT ? x >= getWidth() - mTouchMargin : x <= mTouchMargin;
		}
		return false;
	}

	/**
	 * A horizontal move past the touch slop, towards opening while closed or towards closing while
	 * open.
	 */
	private boolean isSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		boolean towardsOpen = mMode == RIGHT ? dx < 0 : dx > 0;
		return mMenuShowing != towardsOpen;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTracking = mMenuShowing ? isOnContent(mDownX) : canOpenFrom(mDownX);
			return mMenuShowing && mTracking;
		case MotionEvent.ACTION_MOVE:
			return mTracking && isSwipe(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && isSwipe(ev)) {
				mTracking = false;
				if (mMenuShowing) {
					showContent(true);
				} else {
					showMenu(true);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mTracking && mMenuShowing) {
				showContent(true);
			}
			mTracking = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			return true;
		default:
			return true;
		}
	}
}
