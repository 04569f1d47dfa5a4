/*
 * Shows the app's about screen: a WebView with the bundled license page and the installed version
 * name. The toolbar's up arrow and the home menu item both go through onBackPressed. onDestroy
 * detaches a WebView found in the layout and tears it down.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * アプリの情報を表示するためのアクティビティです.
 */
public class ApplicationInformationActivity extends BaseDialogActivity {

    /** 本 Activity のアクション文字列. */
    public static final String ACTION_APPLICATION_INFO = AppModel.PACKAGE_NAME + ".APPLICATION_INFO";

    /**
     * インテントを生成する
     * @param intent インテント
     * @return 生成したインテント
     */
    public static Intent createIntent(Intent intent) {
        intent.setAction(ACTION_APPLICATION_INFO);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_information);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.drawer_menu_about_app));
        }

        WebView webView = (WebView)findViewById(R.id.oss_webView);
        // Returning true consumes long presses, so the WebView shows no selection or context menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Loaded from the APK's assets folder, so no network is needed.
        webView.loadUrl("file:///android_asset/licenses.html");
        // On lookup failure only the trace is printed, and the version text is left as the layout
        // defines it.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView)findViewById(R.id.version_name)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(this.getClass(), ">> onDestroy <<");
        }
        super.onDestroy();

        // Either lookup can return null, so each is checked. The view is removed from its parent
        // before it is stopped, unhooked from its client and destroyed.
        WebView webView = (WebView)findViewById(R.id.oss_webView);
        LinearLayout layout = (LinearLayout) findViewById(R.id.webViewParent);
        if (layout != null) {
            layout.removeView(webView);
        }
        if ( webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.destroy();
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(this.getClass(), "onDestroy  webview is destroy!");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and is treated as a back press.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
