package com.prinotix.tools.finalmail;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
