package com.tortenia.hifree.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
