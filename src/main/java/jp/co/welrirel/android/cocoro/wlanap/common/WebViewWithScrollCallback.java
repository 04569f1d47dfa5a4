/*
 * WebView that tells a listener the scroll position and when the bottom is reached, and reports
 * whether the page is taller than the view. invalidate caches the last positive content height,
 * which needsScrolling compares with the view height. onScrollChanged feeds the listener and
 * latches scrollEnded. setOnScrollCallback clears that latch, and setOnScrollEnd lets callers set
 * it directly.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import app.wifi.debug.DebugFlags;

/**
 * スクロールイベントのコールバックを追加したWebView
 *
 */
public class WebViewWithScrollCallback extends WebView {

    private static final String TAG = WebViewWithScrollCallback.class.getSimpleName();
    private boolean scrollEnded;
    private OnScrollListener scrollCallback;
    public int contentHeight;

    /**
     * コンストラクタ
     */
    public WebViewWithScrollCallback(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * dp単位でのgetHeight()（getContentHeightと合わせるため）
     */
    private int getHeightDp() {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding density − 1 before dividing rounds up: a height of 1001 px at density 3 gives
        // (1001 + 2) / 3 = 334 dp.
        int heightDp = (int) ((getHeight() + density - 1) / density); // いったんdp座標に変換して切り上げ
        if (DebugFlags.logging) {
            Log.d(TAG, "getHeight() -> (dp)" + String.valueOf(heightDp));
        }
        return heightDp;
    }

    /**
     * スクロールするか否か
     *
     * @return 真偽値
     */
    public boolean needsScrolling() {
        // The density, truncated to an int, acts as a tolerance: content of 700 dp at density 3 in
        // a 640 dp view gives 697 > 640, so scrolling is needed; contentHeight stays 0 until
        // invalidate has seen a positive value.
        int scroll = (int) getContext().getResources().getDisplayMetrics().density;

        if (contentHeight - scroll > getHeightDp()) {
            if (DebugFlags.logging) {
                Log.d(TAG, "This needs scrolling.");
            }
            return true;
        }
        if (DebugFlags.logging) {
            Log.d(TAG, "This doesn't need scrolling.");
        }
        return false;
    }

    /**
     * 現在のスクロール終了状態を取得する
     *
     * @return スクロール終了状態
     */
    public boolean getOnScrollEnd() {
        return this.scrollEnded;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // 値が返ってきた時に保存しておく
        if (getContentHeight() > 0) {
            contentHeight = getContentHeight();
            if (DebugFlags.logging) {
                Log.d(TAG, "ContentHeight=" + String.valueOf(contentHeight));
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (DebugFlags.logging) {
            Log.d(TAG, "l=" + String.valueOf(l) + ", t=" + String.valueOf(t)
                    + ", oldl=" + String.valueOf(oldl) + ", oldt=" + String.valueOf(oldt));

        }
        if (scrollCallback == null) {
            return;
        }

        scrollCallback.onScrolled(l, t);
        // Once scrollEnded is set, every later scroll event calls onScrollEnd again; with no
        // listener the early return above skips this check, so the latch is not updated.
        if ((computeVerticalScrollRange() <= t + computeVerticalScrollExtent()) || scrollEnded) {
            scrollCallback.onScrollEnd();
            scrollEnded = true;
        }
    }

    /**
     * スクロールイベントコールバックを設定する
     *
     * @param callback
     *            イベントコールバック
     */
    public void setOnScrollCallback(final OnScrollListener callback) {
        scrollCallback = callback;
        // onAttached runs at once, so callback must be non-null; the end latch is then cleared for
        // the new listener.
        scrollCallback.onAttached();
        scrollEnded = false;
    }

    /**
     * スクロール終了状態を設定する
     *
     * @param end
     *            スクロール終了状態
     */
    public void setOnScrollEnd(final boolean end) {
        scrollEnded = end;
    }

    /**
     * スクロールイベントデータが設定されたイベントリスナー
     *
     */
    public interface OnScrollListener {

        void onAttached();

        void onScrolled(int l, int t);

        void onScrollEnd();
    }
}
