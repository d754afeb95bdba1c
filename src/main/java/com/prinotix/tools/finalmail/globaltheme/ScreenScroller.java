package com.prinotix.tools.finalmail.globaltheme;

/**
 * Handle a scrolling view gives its listener. MyScrollLayout keeps its own scroll state, so this
 * carries nothing.
 */
public class ScreenScroller {
}
