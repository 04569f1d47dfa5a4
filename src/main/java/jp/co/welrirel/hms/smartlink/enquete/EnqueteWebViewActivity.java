/*
 * Hosts a web-based enquete page and connects it to the native API. onCreate reads the appliance
 * id and string parameters packed by createIntent, picks an EnqueteMessages set by enquete_type,
 * loads the page, and after each page load passes the parameters to the page's setParam function.
 * The page calls back through the enqueteNative object: sendEnqueteToNative posts an answer or a
 * reset through ApplianceApi, and showConfirmDialog shows a native dialog whose button choice goes
 * back to a JavaScript function named by the page. API results are posted to the main thread,
 * where they close the progress indicator and show a success or error dialog; closing either
 * dialog finishes the activity.
 */
package jp.co.welrirel.hms.smartlink.enquete;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.dialogs.MessageDialogFragment;
import jp.co.welrirel.hms.smartlink.datetime.UtcDateParser;

import org.json.JSONException;
import org.json.JSONObject;

public class EnqueteWebViewActivity extends BaseDialogActivity {
    private static final String TAG = AppModel.PACKAGE_NAME + ".ENQUETE_WEB_VIEW";

    /**
     * Fills the caller's intent with the two keys onCreate reads back, "appliance_id" and
     * "params". The map is cast to Serializable, so callers must pass a serializable Map such as
     * HashMap, or the cast throws ClassCastException.
     */
    public static Intent createIntent(final Intent intent,
            final int applianceId, final Map<String, String> params) {
        intent.putExtra("appliance_id", applianceId);
        intent.putExtra("params", (Serializable) params);
        return intent;
    }

    /**
     * Read from the intent in onCreate, defaulting to 0 when absent, and sent as a string with
     * every enquete.
     */
    private int applianceId;
    /**
     * Chosen once in onCreate from the enquete_type parameter, and used to resolve both the
     * success and the error dialog texts.
     */
    private EnqueteMessages messages;
    /**
     * Created in onCreate on the main thread, so the API callbacks posted through it run their
     * dialog work on the UI thread.
     */
    private Handler handler;
    /**
     * Replaced by the intent's map in onCreate. The keys read here are enquete_type, enquete_title
     * and send_date, and every entry is forwarded to the page.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private WebView webView;

    /**
     * The argument order here is type, then status, which is the reverse of getErrorMessageId.
     */
    private String getErrorMessage(String sendEnqueteType, int status) {
        return this.getString(messages.getErrorMessageId(status, sendEnqueteType));
    }

    /**
     * Builds the page address from the static API base URL and enquete_type. For example, type
     * "sleep_feedback" on a non-global build gives base +
     * "enquete/v1/sleep_feedback/ja/index.html", while global builds use "/asean/" plus the
     * file_path_identifier string in place of "/ja".
     */
    private String buildUrl() {
        AppModel.getInstance().getApplianceApi();
        String url = ApplianceApi.getStaticBaseUrl() + "enquete/v1/" + params.get("enquete_type");
        url += AppUtils.isGlobalBuild() ? "/asean/" + this.getString(R.string.file_path_identifier) + "/index.html" : "/ja/index.html";
        return url;
    }

    /**
     * Parses the UTC timestamp into a Calendar and formats it as a long date in the default locale
     * and time zone.
     */
    private String formatSendDate(String datetimeString) {
        Calendar calendar = UtcDateParser.parseToCalendar(datetimeString);
        return DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
    }

    /**
     * Puts every params entry, plus a localized send_date when one is present, into a JSON object,
     * then quotes that JSON text so the page function receives a single string argument. For
     * example, {a=b} becomes javascript:setParam("{\"a\":\"b\"}");. On a JSONException the whole
     * call is replaced by an empty string.
     */
    private String buildScriptCall(String functionName, Map<String, String> params) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : params.keySet()) {
                jsonObject.put(key, params.get(key));
            }
            if (params.containsKey("send_date")) {
                jsonObject.put("send_date_localized", formatSendDate(params.get("send_date")));
            }
        } catch (JSONException ignore) {
            return "";
        }
        return "javascript:" + functionName + "(" + JSONObject.quote(jsonObject.toString()) + ");";
    }

    private class EnqueteJsInterface {
        public EnqueteJsInterface(Context context) {

        }

        @JavascriptInterface
        public void onError(String msg) {
        }

        /**
         * Expects JSON like {"send_type":..., "param":{...}}. A missing or empty send_type, or a
         * missing param object, sends nothing and shows the success dialog instead. For example,
         * {"send_type":"reset"} with no param shows the reset success text, because
         * sendEnqueteType was already set when getJSONObject threw.
         */
        @JavascriptInterface
        public void sendEnqueteToNative(String data) {
            String sendEnqueteType = "";
            try {
                JSONObject jsonObject = new JSONObject(data);
                sendEnqueteType = jsonObject.getString("send_type");

                if (TextUtils.isEmpty(sendEnqueteType)) {
                    //send_type が不明の場合のエラーはリカバリーの会話を返してエラーをユーザに提示しない
                    DebugLog.logError(EnqueteWebViewActivity.this.getClass(), data);
                    showCompleteDialog(sendEnqueteType);
                    return;
                }

                JSONObject param = jsonObject.getJSONObject("param");
                sendEnquete(param,sendEnqueteType);
            } catch (JSONException ignore) {
                DebugLog.logError(EnqueteWebViewActivity.this.getClass(), data);
                //主旨は↑のコメントと同様
                showCompleteDialog(sendEnqueteType);
            }
        }

        @JavascriptInterface
        public void showConfirmDialog(String data) {
            showConfirmDialogFromJson(data);
        }
    }

    /**
     * Success texts depend only on the send type, so a fixed status of 0 is passed. An empty or
     * unknown type gives the answer success text.
     */
    private String getCompleteMessage(String sendEnqueteType) {
        return this.getString(messages.getSuccessMessageId(0, sendEnqueteType));
    }

    /**
     * Keeps the send type of one request so that its result dialog uses the matching reset or
     * answer text.
     */
    private class EnqueteRequestCallback implements ApplianceApi.ResponseCallback {
        private String sendType;

        EnqueteRequestCallback(String sendType) {
            this.sendType = sendType;
        }

        /**
         * Both dispatch paths dismiss the progress shown by sendEnquete before they show the
         * result dialog.
         */
        private void dispatchComplete() {
            dismissProgress();
            showCompleteDialog(sendType);
        }

        private void dispatchError(int statusCode) {
            dismissProgress();
            showErrorDialog(statusCode, sendType);
        }

        /**
         * Result handling is posted to handler so that dismissing progress and showing dialogs
         * happen on the main thread, whatever thread ApplianceApi calls back on.
         */
        @Override
        public void onSuccess(String appliance, JSONObject jsonObject) {
            handler.post(()-> dispatchComplete());
        }

        @Override
        public void onError(String appliance, int statusCode, String message) {
            // The status and message are logged only when DebugLog.warnEnabled is set; the error
            // dialog is shown either way.
            if (DebugLog.warnEnabled) {
                DebugLog.logError(EnqueteRequestCallback.class, String.format("%d:%s", statusCode, message));
            }
            handler.post(()-> dispatchError(statusCode));
        }
    }

    /**
     * Shows progress, then sends param with the current account id, the terminal id stored for the
     * current user, and applianceId. The callback dismisses the progress whichever way the request
     * ends.
     */
    private void sendEnquete(JSONObject param,String sendEnqueteType) {
        showProgress(getString(R.string.progress_command_device));
        AppModel appModel = AppModel.getInstance();
        int terminal = PreferenceStore.getTerminalId(this, appModel.getCurrentAccount().getUserId());
        String accountId = appModel.getCurrentAccount().getAccountId();
        AppModel.getInstance().getApplianceApi().sendEnquete(accountId, String.valueOf(terminal), new EnqueteRequestCallback(sendEnqueteType), String.valueOf(applianceId), param);
    }

    /**
     * Closing this dialog finishes the activity through CompleteDialogListener. If a
     * COMPLETE_DIALOG is already present, the call does nothing.
     */
    protected void showCompleteDialog(String sendEnqueteType) {
        final String message = getCompleteMessage(sendEnqueteType);
        // 同じ DialogFragment のインスタンスが重複して作成されるのを抑止
        if (getSupportFragmentManager().findFragmentByTag("COMPLETE_DIALOG") == null) {
            final MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            builder.setMessage(message);
            builder.setPositiveLabel(this.getString(R.string.ok));
            MessageDialogFragment dialog = builder.create(null
                    , 1);
            dialog.setListener(new CompleteDialogListener(dialog));
            dialog.show(getSupportFragmentManager(), "COMPLETE_DIALOG");
        }
    }

    /**
     * Reads an optional callback, title, message and button labels, each defaulting to an empty
     * string when absent. Unparsable JSON or an empty callback shows no dialog, so the page's
     * callback is never invoked.
     */
    protected void showConfirmDialogFromJson(String data) {
        String callback = "";
        String title = "";
        String message = "";
        String positive = "";
        String negative = "";
        String neutral = "";
        String cancel = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("callback")) {
                callback = jsonObject.getString("callback");
            }
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            if (jsonObject.has("positive")) {
                positive = jsonObject.getString("positive");
            }
            if (jsonObject.has("negative")) {
                negative = jsonObject.getString("negative");
            }
            if (jsonObject.has("neutral")) {
                neutral = jsonObject.getString("neutral");
            }
            if (jsonObject.has("cancel")) {
                cancel = jsonObject.getString("cancel");
            }
        } catch (JSONException ignore) {
            return;
        }
        if(TextUtils.isEmpty(callback)) {
            return;
        }
        // On global builds, the resetAnswers confirmation drops the page's message and labels and
        // uses localized resource strings with OK and Cancel buttons.
        if(AppUtils.isGlobalBuild()) {
            switch(callback) {
                case "resetAnswers":
                    message = getString(R.string.confirm_reset_enquete_history);
                    positive = getString(R.string.ok);
                    negative = getString(R.string.cancel);
                    break;
            }
        }

        // 同じ DialogFragment のインスタンスが重複して作成されるのを抑止
        if (getSupportFragmentManager().findFragmentByTag("CONFIRM_DIALOG") == null) {
            final MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            // The positive label is always set, even when empty, while the title, negative and
            // neutral labels are added only when non-empty.
            builder.setMessage(message);
            builder.setPositiveLabel(positive);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (!TextUtils.isEmpty(negative)) {
                builder.setNegativeLabel(negative);
            }
            if (!TextUtils.isEmpty(neutral)) {
                builder.setNeutralLabel(neutral);
            }
            MessageDialogFragment dialog = builder.create(null, 1);
            dialog.setListener(new ConfirmDialogListener(dialog, callback));
            dialog.show(getSupportFragmentManager(), "CONFIRM_DIALOG");
        }
    }

    /**
     * Unlike the other dialogs, this one is not cancelable, so the user must press OK, which
     * dismisses it and finishes the activity.
     */
    protected void showErrorDialog(int statusCode, String sendEnqueteType) {
        final String message = getErrorMessage(sendEnqueteType, statusCode);
        // 同じ DialogFragment のインスタンスが重複して作成されるのを抑止
        if (getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") == null) {
            final MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            builder.setMessage(message);
            builder.setPositiveLabel(this.getString(R.string.ok));
            MessageDialogFragment dialog = builder.create(
                    null, 1);
            dialog.setListener(new ErrorDialogListener(dialog));
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "ERROR_DIALOG");
        }
    }

    /**
     * Order matters here. params must be read before the title, the messages and the URL are
     * derived from it, and the JavaScript interface must be added before loadUrl so that the first
     * page can see enqueteNative.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enquete_webview);

        // intent の情報を保持
        Intent intent = getIntent();
        if (intent != null) {
            applianceId = intent.getIntExtra("appliance_id", 0);
            params = (Map<String, String>)intent.getSerializableExtra("params");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //左上に戻るマークを表示
        }
        getSupportActionBar().setTitle(params.get("enquete_title"));
        messages = EnqueteMessages.forType(params.get("enquete_type"));

        handler = new Handler();

        webView = (WebView) findViewById(R.id.enquete_webview);
        webView.setOnLongClickListener(v -> {
            // 長押しで「コピー」「貼り付け」メニューが出ないようにする
            return true;
        });
        // Runs after every page load finishes, so the parameters are pushed again after each
        // reload or navigation inside the WebView.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.loadUrl(buildScriptCall("setParam", params));
            }
        });
        EnqueteJsInterface enqueteJsInterface = new EnqueteJsInterface(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches EnqueteJsInterface as window.enqueteNative.
        webView.addJavascriptInterface(enqueteJsInterface,"enqueteNative");
        // LOAD_NO_CACHE makes the WebView load the page from the network instead of serving a
        // cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // コンテンツの更新
        webView.loadUrl(buildUrl());
    }

    /**
     * このActivityが廃棄される時の処理を定義するメソッドです。
     *
     * <p>
     * {@link android.app.Activity#onDestroy()} のオーバーライドです。
     * </p>
     */
    @Override
    protected void onDestroy() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(),">> onDestroy <<");
        }

        // Loading is stopped and the client removed before destroy, so no further onPageFinished
        // pushes parameters into a WebView being torn down. clearCache(false) clears only the
        // in-memory cache, not the disk files.
        super.onDestroy();
        if (webView != null) {
            webView.stopLoading() ;
            webView.setWebViewClient(null);
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.destroy();
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "onDestroy  webview is destroy!");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves the same as the back button.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Used for the success dialog: onDismissed finishes the activity, so closing the success
     * dialog ends the enquete screen.
     */
    private class CompleteDialogListener implements MessageDialogFragment.Listener {
        MessageDialogFragment dialog;

        private CompleteDialogListener(MessageDialogFragment dialog) {
            this.dialog = dialog;
        }

        /**
         * Clears the reference after dismissing, so a repeated click does not dismiss twice.
         */
        private void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        public void onDismissed(String tag) {
            finish();
        }

        @Override
        public void onButtonClicked(int which, String tag) {
            dismissDialog();
        }

        @Override
        public void onCancelled(String tag) {
        }

        @Override
        public void onAttached(String tag) {
        }
    }

    /**
     * Passes the confirm dialog's outcome to the page function named by callbackName, which
     * receives one of 'positive', 'negative', 'neutral' or 'cancel'.
     */
    private class ConfirmDialogListener implements MessageDialogFragment.Listener {
        MessageDialogFragment dialog;
        String callbackName;

        private ConfirmDialogListener(MessageDialogFragment dialog,String callbackName) {
            this.dialog = dialog;
            this.callbackName = callbackName;
        }

        private void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        public void onDismissed(String tag) {
        }

        @Override
        public void onButtonClicked(int which, String tag) {
            // Any button id other than the three standard ones is reported as 'cancel'.
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    webView.loadUrl("javascript:" + callbackName + "('positive');");
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    webView.loadUrl("javascript:" + callbackName + "('negative');");
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    webView.loadUrl("javascript:" + callbackName + "('neutral');");
                    break;

                default:
                    webView.loadUrl("javascript:" + callbackName + "('cancel');");
                    break;
            }
            dismissDialog();
        }

        /**
         * Cancelling, for example with back, reports 'cancel' without the explicit dismiss that
         * button clicks perform.
         */
        @Override
        public void onCancelled(String tag) {
            webView.loadUrl("javascript:" + callbackName + "('cancel');");
        }

        @Override
        public void onAttached(String tag) {
        }
    }

    /**
     * Mirrors CompleteDialogListener for the error dialog: dismissal finishes the activity, so a
     * failed send also closes the screen.
     */
    private class ErrorDialogListener implements MessageDialogFragment.Listener {
        MessageDialogFragment dialog;
        private ErrorDialogListener(MessageDialogFragment dialog) {
            this.dialog = dialog;
        }

        private void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        public void onDismissed(String tag) {
            finish();
        }

        @Override
        public void onButtonClicked(int which, String tag) {
            dismissDialog();
        }

        @Override
        public void onCancelled(String tag) {
        }

        @Override
        public void onAttached(String tag) {
        }
    }
}
