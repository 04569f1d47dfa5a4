/*
 * Help screen that shows one bundled HTML page from the app assets in a WebView, chosen by the
 * mode extra set through createHelpIntent. The page is fitted to the screen width when loaded, and
 * the WebView is detached and destroyed in onDestroy.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.asean.R;

public class HelpActivity extends BaseDialogActivity {

    public static final String ACTION_HELP = AppModel.PACKAGE_NAME + ".HELP";

    /**
     * Fills the given intent in place with the help action and the mode that onCreate reads: 0
     * selects the help list page, 1 the air cleaner page and 2 the air conditioner page.
     */
    public static Intent createHelpIntent(Intent intent, int helpMenuId) {
        intent.setAction(ACTION_HELP);
        intent.putExtra("mode", helpMenuId);

        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String strUrl;

        setContentView(R.layout.help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // 戻るボタン表示
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_help));
        }

        WebView webView = (WebView)findViewById(R.id.help_webView);
        // Returning true consumes the long press, so the WebView's default long-press handling
        // such as text selection does not start.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        WebSettings web = webView.getSettings();
        // Wide viewport with overview mode zooms the page out so its width fits the screen.
        web.setUseWideViewPort(true);
        web.setLoadWithOverviewMode(true);
        webView.setVerticalScrollBarEnabled(false);

        Intent intent = getIntent();
        int menuId = intent.getIntExtra("mode",0);
        // Any mode other than 0, 1 or 2 returns without loading, leaving the WebView empty.
        switch (menuId) {
            case 1:		// 空気清浄機
                strUrl = "file:///android_asset/help_airclean.html";
                break;
            case 2:		// エアコン
                strUrl = "file:///android_asset/help_aircon.html";
                break;
            case 0:			// アプリ設定
                strUrl =  "file:///android_asset/help_list.html";
                break;
            default:
                return;
        }

        webView.loadUrl(strUrl);
    }

    @Override
    protected void onDestroy() {
        if(DebugLog.traceEnabled){
            DebugLog.logDebug(getClass(),">> onDestroy <<");
        }

        super.onDestroy();

        // The WebView is removed from its parent layout first, then loading is stopped and its
        // client cleared before destroy is called.
        WebView webView = (WebView) findViewById(R.id.help_webView);
        LinearLayout viewGroup = (LinearLayout) findViewById(R.id.webViewParent);
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }

        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.destroy();

            if(DebugLog.traceEnabled){
                DebugLog.logDebug(getClass(),"onDestroy  webview is destroy!");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home arrow maps to back; other items go to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
