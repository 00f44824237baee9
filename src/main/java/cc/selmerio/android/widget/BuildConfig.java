package cc.selmerio.android.widget;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
