/*
 * Implementers also expose their scroll position and a ScreenScroller handle. MyScrollLayout calls
 * only onScrollStart, onFlingStart, onScreenChanged and onScrollFinish, passing the new screen
 * before the old one.
 */
package com.prinotix.tools.finalmail.globaltheme;

/**
 * Callbacks of a screen-by-screen scrolling view. Screens are numbered from 0.
 */
public interface ScreenScrollerListener {
	void postInvalidate();

	void scrollBy(int x, int y);

	int getScrollX();

	int getScrollY();

	void setScreenScroller(ScreenScroller scroller);

	ScreenScroller getScreenScroller();

	void onFlingIntercepted();

	void onScrollStart();

	void onFlingStart();

	void onScrollChanged(int newScroll, int oldScroll);

	void onScreenChanged(int newScreen, int oldScreen);

	void onScrollFinish(int currentScreen);
}
