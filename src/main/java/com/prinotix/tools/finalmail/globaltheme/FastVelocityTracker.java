/*
 * Estimates touch velocity from recent movement samples kept in a ring of NUM_PAST slots holding
 * x, y and time. addMovement appends each event's historical points and then its current point,
 * leaving mLastTouch on the newest slot. computeCurrentVelocity walks back from there and stores
 * per-axis velocities that the getters return. clear marks every slot empty by setting its time to
 * Long.MIN_VALUE.
 */
package com.prinotix.tools.finalmail.globaltheme;

import android.view.MotionEvent;

public class FastVelocityTracker {
	static final int TIMES_3 = 3;
	static final float FLOAT_HALF = 0.5f;
	final float[] mPastX = new float[NUM_PAST];
	final float[] mPastY = new float[NUM_PAST];
	final long[] mPastTime = new long[NUM_PAST];

	float mYVelocity;
	float mXVelocity;
	int mLastTouch;

	static final int LONGEST_PAST_TIME = 200;
	static final int NUM_PAST = 10;

	public void clear() {
		final long[] pastTime = mPastTime;
		for (int i = 0; i < NUM_PAST; i++) {
			pastTime[i] = Long.MIN_VALUE;
		}
	}

	/**
	 * Example: with mLastTouch at 0 and two historical points, the history goes into slots 1 and 2
	 * and the current point into 3, where mLastTouch stays.
	 */
	public void addMovement(MotionEvent ev) {
		final int N = ev.getHistorySize();
		if (++mLastTouch >= NUM_PAST) {
			mLastTouch = 0;
		}
		for (int i = 0; i < N; i++) {
			mPastX[mLastTouch] = ev.getHistoricalX(i);
			mPastY[mLastTouch] = ev.getHistoricalY(i);
			mPastTime[mLastTouch] = ev.getHistoricalEventTime(i);
			if (++mLastTouch >= NUM_PAST) {
				mLastTouch = 0;
			}
		}
		mPastX[mLastTouch] = ev.getX();
		mPastY[mLastTouch] = ev.getY();
		mPastTime[mLastTouch] = ev.getEventTime();
	}

	public void computeCurrentVelocity(int units) {
		computeCurrentVelocity(units, Float.MAX_VALUE);
	}

	/**
	 * Velocities are per millisecond before scaling, so units of 1000 gives pixels per second.
	 */
	public void computeCurrentVelocity(int units, float maxVelocity) {

		final float[] pastX = mPastX;
		final float[] pastY = mPastY;
		final long[] pastTime = mPastTime;

		final int lastTouch = mLastTouch;
		int oldestTouch = lastTouch;
		// Walks back while samples are at most 200 ms older than the newest and the walk has not
		// come round to the start; with an empty newest slot only that slot is used and both
		// velocities come out 0.
		if (pastTime[lastTouch] != Long.MIN_VALUE) {
			final float acceptableTime = pastTime[lastTouch] - LONGEST_PAST_TIME;
			int nextOldestTouch = (oldestTouch + NUM_PAST - 1) % NUM_PAST;
			while (pastTime[nextOldestTouch] >= acceptableTime
			        && nextOldestTouch != lastTouch) {
				oldestTouch = nextOldestTouch;
				nextOldestTouch = (oldestTouch + NUM_PAST - 1) % NUM_PAST;
			}
		}

		final float oldestX = pastX[oldestTouch];
		final float oldestY = pastY[oldestTouch];
		final long oldestTime = pastTime[oldestTouch];
		float accumX = 0;
		float accumY = 0;
		// Counts samples in the window: lastTouch 2 and oldestTouch 8 give (2-8+10)%10+1 = 5.
		final int N = (lastTouch - oldestTouch + NUM_PAST) % NUM_PAST + 1;
		// With more than three samples, the newest one is left out.
		final int numTouches = (N > TIMES_3) ? N - 1 : N;
		// Each sample's velocity is measured from the oldest sample and folded into a running
		// half-and-half average, so later samples weigh more: 2, 4, 6 give 2, 3, 4.5.
		for (int i = 1; i < numTouches; i++) {
			final int j = (oldestTouch + i) % NUM_PAST;
			final int dur = (int) (pastTime[j] - oldestTime);
			if (dur == 0) continue;
			float dist = pastX[j] - oldestX;
			float vel = (dist / dur) * units;
			if (accumX == 0) accumX = vel;
			else accumX = (accumX + vel) * FLOAT_HALF;

			dist = pastY[j] - oldestY;
			vel = (dist / dur) * units;
			if (accumY == 0) accumY = vel;
			else accumY = (accumY + vel) * FLOAT_HALF;
		}
		// Clamps each axis to the range from -maxVelocity to maxVelocity while keeping its sign.
		mXVelocity = accumX < 0.0f ? Math.max(accumX, -maxVelocity) : Math.min(
		        accumX, maxVelocity);
		mYVelocity = accumY < 0.0f ? Math.max(accumY, -maxVelocity) : Math.min(
		        accumY, maxVelocity);
	}

	public float getXVelocity() {
		return mXVelocity;
	}

	public float getYVelocity() {
		return mYVelocity;
	}
}
