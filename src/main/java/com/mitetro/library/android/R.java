package com.mitetro.library.android;

/**
 * Utility class to keep refs to predefined resources
 */
public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837514;
    }

    public static final class style {
        public static final int AppTheme = 2131427333;
    }

    public static final class string {
        public static final int app_name = 2131492864;
    }
}
