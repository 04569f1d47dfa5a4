package jp.co.welrirel.android.globalidplatform;

public final class LayoutRes {
    // Layout resource ID of the logging-in screen
    public static final int loggingInLayout;

    static {
        loggingInLayout = 2131492910;
    }
}
