package com.mitetro.library.android.util;

public class BuildConfig {
    public static final boolean DEBUG = false;
}
