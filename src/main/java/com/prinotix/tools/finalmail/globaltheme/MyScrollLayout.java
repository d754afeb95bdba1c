/*
 * Lays the children out side by side, one view width each, and shows one of them by setting the
 * horizontal scroll offset. onInterceptTouchEvent watches each gesture and takes it over once the
 * finger moves past the slop more sideways than down. onTouchEvent then moves the offset within
 * the first and last screens. On release, endDrag chooses a target screen, and snapToScreen
 * animates there with a ValueAnimator and the viscous-fluid curve. settle reports the result. The
 * listener must be set before any drag or snap, since those paths call it without a null check,
 * and the screen count must be set so the target can be clamped.
 */
package com.prinotix.tools.finalmail.globaltheme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A horizontal pager: each child fills one screen width, side by side. A drag moves the screens
 * and on release they snap to the nearest one, or to the next one after a fling.
 */
public class MyScrollLayout extends ViewGroup {
	/**
	 * Pixels per second, since the velocity is computed with units of 1000.
	 */
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Milliseconds.
	 */
	private static final int MAX_SNAP_DURATION = 500;

	private ValueAnimator mSnapAnimator;
	private FastVelocityTracker mVelocityTracker = new FastVelocityTracker();
	private ScreenScrollerListener mListener;
	private int mScreenCount;
	/**
	 * The target screen. It is set at the start of a snap, so during the animation it already
	 * names the destination.
	 */
	private int mCurScreen;
	/**
	 * The screen last reported to the listener as settled.
	 */
	private int mSettledScreen;
	private boolean mDragging;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * X of the last move applied; each move scrolls by the difference from it.
	 */
	private float mLastX;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScreenCount(int count) {
		mScreenCount = count;
	}

	public void setListener(ScreenScrollerListener listener) {
		mListener = listener;
	}

	public int getCurrentViewIndex() {
		return mCurScreen;
	}

	/**
	 * The index changes at once; the screens then scroll there.
	 */
	public void gotoViewByIndex(int index) {
		snapToScreen(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is given exactly this view's measured size, so it fills one screen.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Child i spans i*width to (i+1)*width: with a width of 480, child 2 runs from 960
				// to 1440. A gone child leaves its slot empty but still counts in the index.
				child.layout(i * width, 0, (i + 1) * width, height);
			}
		}
		// A relayout, such as after a size change, realigns to the current screen, but not during
		// a snap or drag, where that would make it jump.
		if (!isSnapping() && !mDragging) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	private void snapToScreen(int screen) {
		// Clamped to the valid screens: with 3 screens, 5 becomes 2 and -1 becomes 0; with a count
		// of 0, every index becomes 0.
		screen = Math.max(0, Math.min(screen, mScreenCount - 1));
		mCurScreen = screen;
		stopSnap();
		int width = getWidth();
		int delta = screen * width - getScrollX();
		// When the view has no width yet, or is already on that screen, it jumps there and settles
		// without an animation.
		if (width == 0 || delta == 0) {
			scrollTo(screen * width, 0);
			settle();
			return;
		}
		mSnapAnimator = ValueAnimator.ofInt(getScrollX(), screen * width);
		mSnapAnimator.setInterpolator(new ViscousFluidInterpolator());
		// The duration grows with the distance, plus 100 ms, up to the cap: width 480 and delta
		// 240 give 240*500/480+100 = 350 ms, and a full screen gives 600, capped to 500.
		mSnapAnimator.setDuration(Math.min(MAX_SNAP_DURATION, Math.abs(delta) * MAX_SNAP_DURATION / width + 100));
		mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		mSnapAnimator.addListener(new AnimatorListenerAdapter() {
			// Each animation has its own flag, so a snap that stopSnap cancels neither settles nor
			// clears the newer animator.
			private boolean mCanceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCanceled) {
					// The interpolator ends just short of 1, so land exactly on the screen.
					mSnapAnimator = null;
					scrollTo(mCurScreen * getWidth(), 0);
					settle();
				}
			}
		});
		mSnapAnimator.start();
	}

	private boolean isSnapping() {
		return mSnapAnimator != null && mSnapAnimator.isRunning();
	}

	private void stopSnap() {
		if (mSnapAnimator != null) {
			mSnapAnimator.cancel();
			mSnapAnimator = null;
		}
	}

	private void settle() {
		// onScreenChanged fires only when the screen differs from the one last settled, new screen
		// first; onScrollFinish fires after every snap, even back to the same screen.
		if (mSettledScreen != mCurScreen) {
			int old = mSettledScreen;
			mSettledScreen = mCurScreen;
			mListener.onScreenChanged(mCurScreen, old);
		}
		mListener.onScrollFinish(mCurScreen);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastX = mDownX;
			mVelocityTracker.clear();
			mVelocityTracker.addMovement(ev);
			// A touch during a snap catches the screens where they are.
			if (isSnapping()) {
				stopSnap();
				startDrag();
			}
			// Returning true takes the rest of the gesture from the children, which happens only
			// once a drag has started.
			return mDragging;
		case MotionEvent.ACTION_MOVE:
			mVelocityTracker.addMovement(ev);
			startDragPastSlop(ev);
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A release that was caught here has no velocity, so it snaps to the nearest
				// screen.
				endDrag(0);
			}
			return false;
		default:
			return mDragging;
		}
	}

	/** Starts a drag once the touch has moved past the slop, more across than down. */
	private void startDragPastSlop(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		// The drag must be mostly sideways: with a slop of 16, dx 20 and dy 30 start no drag.
		if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
			// Resetting the last x makes the first drag move scroll by 0, so the slop distance is
			// not applied as a jump.
			mLastX = ev.getX();
			startDrag();
		}
	}

	private void startDrag() {
		mDragging = true;
		// Keeps the parent from intercepting the rest of this gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		mListener.onScrollStart();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastX = mDownX;
			// Returning true keeps the rest of the gesture coming here when no child took the
			// touch-down.
			return true;
		case MotionEvent.ACTION_MOVE:
			startDragPastSlop(ev);
			if (mDragging) {
				int maxScroll = (mScreenCount - 1) * getWidth();
				int target = (int) (getScrollX() + mLastX - ev.getX());
				// With 3 screens of 480, the offset stays within 0..960; a finger moving 30 px
				// left adds 30 to the offset.
				scrollTo(Math.max(0, Math.min(target, maxScroll)), 0);
				mLastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				// A positive velocity means the finger moved right, toward the previous screen.
				endDrag((int) mVelocityTracker.getXVelocity());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				endDrag(0);
			}
			return true;
		default:
			return true;
		}
	}

	/**
	 * A fast fling goes one screen in its direction; otherwise the nearest screen wins.
	 */
	private void endDrag(int velocityX) {
		mDragging = false;
		int width = getWidth();
		// A fling past the first or last screen falls through to the nearest-screen case.
		if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
			mListener.onFlingStart();
			snapToScreen(mCurScreen - 1);
		} else if (velocityX < -SNAP_VELOCITY && mCurScreen < mScreenCount - 1) {
			mListener.onFlingStart();
			snapToScreen(mCurScreen + 1);
		} else {
			// Rounds to the nearest screen by half a width: with a width of 480, offset 700 gives
			// (700+240)/480 = 1, and 730 gives 2.
			snapToScreen(width > 0 ? (getScrollX() + width / 2) / width : mCurScreen);
		}
	}
}
