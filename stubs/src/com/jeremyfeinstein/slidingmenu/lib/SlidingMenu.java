// Stand-in for the SlidingMenu library's SlidingMenu: a small replacement that keeps the menu
// (behind view) under the content (above view) and slides the content aside to show it. The menu
// opens from the left edge and a swipe anywhere on the content opens it, the only mode and touch
// mode the app sets.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private static final int ANIMATION_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mBehindOffset;
	private final int mTouchSlop;
	private boolean mMenuShowing;
	private boolean mTracking;
	private float mDownX;
	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		// The part of the content that stays visible beside the open menu.
		mBehindOffset = (int) (60 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		LayoutParams behindParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		behindParams.rightMargin = mBehindOffset;
		addView(mBehind, behindParams);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Takes a view inflated with this menu as parent, so it has its layout params. */
	public void setContent(View view) {
		mAbove.addView(view);
	}

	/** Takes a view inflated with this menu as parent, so it has its layout params. */
	public void setMenu(View view) {
		mBehind.addView(view);
	}

	/** The app sets only mode 0, the menu on the left. */
	public void setMode(int mode) {
	}

	/** The app sets only touch mode 1, a swipe anywhere on the content. */
	public void setTouchModeAbove(int touchMode) {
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

	private float openOffset() {
		return Math.max(getWidth() - mBehindOffset, 0);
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
		return x >= mAbove.getTranslationX();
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
		return mMenuShowing != (dx > 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTracking = !mMenuShowing || isOnContent(mDownX);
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
