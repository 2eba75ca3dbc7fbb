package com.lanlevik.ThreeSixtyStories;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
