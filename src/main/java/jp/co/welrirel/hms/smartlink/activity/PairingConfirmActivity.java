/*
 * Runs the screen that confirms pairing an appliance adapter with the cloud, or a data transfer to
 * a box when mode is 1. Creation posts a temp box request. When that succeeds, a thread polls the
 * adapter's pairing status every 3 seconds under a 180-second watchdog, and the final status flows
 * to startRegistration, then terminal and appliance registration, then showError, which sets
 * nextAction. Dismissing the message runs handleNextAction, which either returns to the appliance
 * list or polls device status through GetStatusListener. The static pairingActive flag, timer and
 * pairingThread are shared by the UI, polling and timer threads, and are mostly changed under
 * lock.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.discovery.DeviceLink;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.api.MacAddress;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.api.TerminalRegistrar;
import jp.co.welrirel.hms.smartlink.devicestatus.StatusUtil;
import jp.co.welrirel.hms.smartlink.aircon.frame.DeviceStatusParser;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * ペアリング画面
 */
public class PairingConfirmActivity extends BaseDialogActivity
        implements ApiBase.ApiCallback, ApplianceApi.ResponseCallback, TerminalRegistrar.TerminalSetupCallback {

    /**
     * Intent action that createIntent stamps on the launch intent.
     */
    public static final String ACTION_PAIRING_CONFIRM = AppModel.PACKAGE_NAME + ".PAIRING_CONFIRM";
    /**
     * Static, so it is shared by every instance of this screen. The polling loop keeps running
     * only while it is true; it is set true just before the polling thread starts and set false
     * once the loop ends.
     */
    private static boolean pairingActive = false;
    
    /**
     * Watchdog that interrupts pairingThread 180 seconds after the temp box request succeeds. The
     * poller, the home button and the interrupt handler each cancel it and set it to null.
     */
    private Timer timer = null;
    /**
     * Background thread that polls the adapter's pairing status; the back key and the home button
     * interrupt it to cut the polling short.
     */
    private Thread pairingThread = null;
    /**
     * Monitor guarding changes to timer, pairingThread and pairingActive across the UI thread, the
     * polling thread and the Timer thread.
     */
    private Object lock = new Object();
    
    private ApplianceInfo appliance;
    /**
     * Passed unchanged to TerminalRegistrar after a successful pairing; read from the launch
     * intent or the saved state, defaulting to false.
     */
    private boolean aplRegistered;
    private Timer retryTimer = null;
    /**
     * Number of device status retries already scheduled by GetStatusListener; once it reaches 10
     * the screen gives up and returns to the appliance list.
     */
    private int retryCount = 0;

    /**
     * 1 selects the data transfer flow: the succeed_data_confirm layout, visible buttons, boxId in
     * requests and direct appliance registration. Any other value selects the pairing flow with
     * the help web page. The nextAction field below holds 0 (do nothing), 1 (go back to the
     * appliance list) or 2 (fetch device status and open a settings screen).
     */
    private int mode = 0;
    
    // 次にとるアクションの種類
    private int nextAction = 0;
    
    /**
     * Sends the temp box info request with this activity as the callback; created in onCreate.
     */
    protected SmartLinkApi smartLinkApi;

    /**
     * Created in onCreate on the UI thread, so every Runnable posted here runs on the UI thread;
     * worker threads and timer tasks use it to reach the views.
     */
    protected Handler handler = null;
    
    /**
     * Fills a caller-supplied intent with the action and the three extras that onCreate reads
     * back, and returns that same intent so the call can be chained.
     */
    public static Intent createIntent(Intent intent, ApplianceInfo appliance, boolean aplRegistered, int mode) {
        intent.setAction(ACTION_PAIRING_CONFIRM);
        intent.putExtra("appliance", appliance);
        intent.putExtra("apl_registered", aplRegistered);
        intent.putExtra("mode", mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class sends the user to the splash screen; handler and
        // smartLinkApi are then left unset.
        if (isRedirectingToSplash()) {
            return;
        }

        handler = new Handler();
        smartLinkApi = new SmartLinkApi();

        if (isRedirectingToSplash()) {
            return;
        }

        // A fresh launch reads the extras written by createIntent, while a recreated activity
        // reads the keys written by onSaveInstanceState, with the same defaults of false and 0.
        if(savedInstanceState == null) {
            Intent i = getIntent();
            appliance = i.getParcelableExtra("appliance");
            aplRegistered = i.getBooleanExtra("apl_registered", false);
            mode = i.getIntExtra("mode", 0);
        } else {
            appliance = savedInstanceState.getParcelable("appliance");
            aplRegistered = savedInstanceState.getBoolean("apl_registered", false);
            mode = savedInstanceState.getInt("mode", 0);
        }

        // Mode 1 uses a layout with register and prev buttons and no help page; the pairing
        // layout's buttons are hidden further down.
        setContentView(mode == 1 ? R.layout.succeed_data_confirm : R.layout.pairing_confirm);

        // Replaces the deviceLink carried with the appliance by the status object AppModel
        // currently holds under the appliance's key; every adapter call below goes through it.
        appliance.deviceLink = AppModel.getInstance().findApplianceStatus(appliance.getKey());

        final Button register = findViewById(R.id.btnRegister);
        Button prev = findViewById(R.id.btnPrev);

        if (mode != 1) {
            final WebView webView = findViewById(R.id.help_content_webview);
            final WebSettings webSettings = webView.getSettings();
            // Caching is turned off so the help page is fetched from the server on every load.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // A non-empty identifier becomes a path segment and is also sent as the la parameter;
            // an empty one adds no segment, so the page sits directly under
            // static/air/operations/.
            String path = getString(R.string.file_path_identifier);
            if (path.length() > 0) {
                path += "/";
            }
            String url = ApplianceApi.getBaseUrl();
            url += "static/air/operations/" + path;
            final String modelCode = appliance.modelCode;
            final String adp = appliance.deviceLink.getAdapterId();
            final String sp = appliance.getRawData();
            final String la = getString(R.string.file_path_identifier);
            String eoj = "";
            // Query values are appended as they are. With model code M, adapter id A, identifier L
            // and raw data S on an air conditioner, the query is
            // ?model=M&adp=A&eoj=0130&la=L&sp=S.
            String params = "?";
            params += "model=" + modelCode;
            params += "&adp=" + adp;
            // Only AIR_CON gets 0130; every other class, including AIR_CLEANER, gets 0135.
            if (appliance.deviceClass.equals("AIR_CON")) {
                eoj = "0130";
            } else {
                eoj = "0135";
            }
            params += "&eoj=" + eoj;
            params += "&la=" + la;
            params += "&sp=" + sp;

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "deviceType = " + appliance.deviceClass);
            }


            // The hash names the anchor to show. It is the adapter id for air conditioners and for
            // any unknown class, and the model code for air cleaners, which also get their own
            // page.
            String hashLabel = "";
            switch (appliance.deviceClass) {
                case "AIR_CON":
                    url += "pairing_aircon.html";
                    hashLabel = "#" + appliance.deviceLink.getAdapterId();
                    break;
                case "AIR_CLEANER":
                    url += "pairing_airclean.html";
                    hashLabel = "#" + appliance.modelCode;
                    break;
                default:
                    url += "pairing_aircon.html";
                    hashLabel = "#" + appliance.deviceLink.getAdapterId();
                    break;
            }
            url += params;

            // 古いOSではページ読み込み後にハッシュを設定する
            if(Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                // On API 19 and later the hash is carried on the URL; older versions get it
                // injected after load by the WebViewClient set below.
                url += hashLabel;
            }
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "url = " + url);
            }
            final String finalUrl = url;
            // The load is deferred by 200 ms. Because onCreate is still running on the UI thread,
            // the WebViewClient below is always attached before this Runnable runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(finalUrl);
                }
            }, 200);
            if(Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                // The page stays hidden until the hash is applied, so on this path the page is
                // never shown without its anchor.
                webView.setVisibility(View.INVISIBLE);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Picks the same anchor as the switch above: the model code for
                        // AIR_CLEANER, the adapter id otherwise.
                        String hash = "AIR_CLEANER".equals(appliance.deviceClass) ? appliance.modelCode
                                : appliance.deviceLink.getAdapterId();
                        String hashjs = "javascript:location.hash=\"" + hash + "\";";
                        // The client is removed before the javascript: URL is loaded, so this
                        // callback cannot fire again for that load and keep re-setting the hash.
                        webView.setWebViewClient(null);
                        webView.loadUrl(hashjs);
                        webView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        // ペアリング時はボタンを表示しない
        if (mode != 1) {
            // Pairing mode hides both buttons, so in that mode the request is sent only by the
            // automatic post below.
            register.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
        }
            
        // 画面表示時に仮登録情報を送信する
        if(!isBusy()) {
            // Busy is set first, so the register button cannot send a second request meanwhile.
            // The send is posted rather than called, so it starts after onCreate has returned and
            // the listeners below are attached.
            setBusy(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendProgressRequest();
                }
            });
        }

        // Sends the same temp box request as the automatic send, with the busy flag guarding
        // against double taps.
        register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isBusy()) {return;}
                setBusy(true);
                sendPairingRequest();
            }
        });
        
        // キャンセルボタンが押されたときの処理
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a request is in flight; otherwise marks the screen busy and closes
                // it.
                if (isBusy()) {return;}
                setBusy(true);
                finish();
            }
        });
    }
    
    /**
     * Consumes the back key every time, so back never closes this screen. It only interrupts a
     * running poller, which then ends its loop with status -10 and reports an error through
     * startRegistration.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (pairingThread != null) {
                synchronized (lock) {
                    pairingThread.interrupt();
                    pairingThread = null;
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Handles the action bar home button: cancels the watchdog, interrupts the poller and sets
     * pairingActive to true. It then closes the screen only when no request is marked busy; other
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "item is "+item.getItemId());
        }
        
        if (item.getItemId() == android.R.id.home) {
            if (timer != null) {
                synchronized (lock) {
                    if(DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "Timer cancel 4");
                    }
                    timer.cancel();
                    timer = null;
                }
            }
            if (pairingThread != null) {
                synchronized (lock) {
                    pairingThread.interrupt();
                    pairingThread = null;
                }
            }
            synchronized (lock) {
                pairingActive = true;
            }
            if(!isBusy()) {
                setBusy(true);
                finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     *  タスク関連の復帰処理
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reloads the same three values that onCreate already read from this bundle; getBoolean
        // and getInt return false and 0 when a key is absent.
        if(DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
        
        appliance = savedInstanceState.getParcelable("appliance");
        aplRegistered = savedInstanceState.getBoolean("apl_registered");
        mode = savedInstanceState.getInt("mode");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate and onRestoreInstanceState; the
        // appliance is stored as a Parcelable.
        outState.putParcelable("appliance", appliance);
        outState.putBoolean("apl_registered", aplRegistered);
        outState.putInt("mode", mode);
    }

    /*
     *  アクションについて次の処理を行う
     */
    protected void handleNextAction() {
        // Runs when the user dismisses a result message. A pending relogin confirmation, set by
        // getErrorMessage, takes priority over nextAction: the login state is cleared and the list
        // is opened in its mode.
        if(hasPendingConfirm) {
            hasPendingConfirm = false;
            ActivityNavigator navigator = ActivityNavigator.getInstance();
            clearLoginState();
            navigator.toApplianceListMode(this);
        } else if (nextAction == 1) {
            ActivityNavigator.getInstance().toApplianceListDefault(null);

            finish();
        } else if (nextAction == 2) {
            // Reset before the request so that a later dismissal does not start a second fetch.
            // The result goes to GetStatusListener, which may retry up to 10 times.
            nextAction = 0;

            // 現在の設定を取得する.
            showProgress(getString(R.string.progress_get_notify_setting));
            DeviceApi devApi = AppModel.getInstance().getDeviceApi();
            devApi.fetchDeviceStatus(appliance.serialNumber, AppModel.getInstance().getAppSecret(), appliance.groupCode,
                    appliance.objectCode, new GetStatusListener());
        }
    }

    /**
     * Sends the temp box info that starts pairing, or the data transfer in mode 1, and does
     * nothing when the appliance has no deviceLink. The response arrives in onSuccess or onError
     * under the action setting/tempBoxInfo.
     */
    protected void sendProgressRequest() {
        if (appliance.deviceLink != null) {
            String progressMes = null;
            if (mode == 1) {
                progressMes = getString(R.string.progress_succeed_data);
            } else {
                progressMes = getString(R.string.progress_auto_update);
            }
            showProgress(progressMes);
            try {
                JSONObject postData = new JSONObject();
                // The adapter's temporary id is built from appliance.extraData; boxId is added
                // only in mode 1.
                postData.put("tempMonitoringId", MacAddress.fromBytes(appliance.extraData));
                postData.put("type", "adapter");
                if (mode == 1) {
                    postData.put("boxId", appliance.serialNumber.getBoxId());
                }
                smartLinkApi.registerTempBoxInfo(AppModel.getInstance().getAppSecret(), postData, this);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure is reported as setting/tempBoxInfo with status -1 and a general
                // error code, which getErrorMessage turns into a message and nextAction 1.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showResult("setting/tempBoxInfo", -1, ResultCodes.ERROR_GENERAL);
                    }
                });
            }
        }
    }
    
    /**
     * Sends the same request as sendProgressRequest but is fired by the register button. Only the
     * pairing-mode progress text differs, and a JSON failure calls showResult directly, which
     * posts to the UI thread itself.
     */
    protected void sendPairingRequest() {
        if (appliance.deviceLink != null) {
            String progressMes = null;
            if (mode == 1) {
                progressMes = getString(R.string.progress_succeed_data);
            } else {
                progressMes = getString(R.string.progress_pairing);
            }
            showProgress(progressMes);
            try {
                JSONObject postData = new JSONObject();
                postData.put("tempMonitoringId", MacAddress.fromBytes(appliance.extraData));
                postData.put("type", "adapter");
                if (mode == 1) {
                    postData.put("boxId", appliance.serialNumber.getBoxId());
                }
                smartLinkApi.registerTempBoxInfo(AppModel.getInstance().getAppSecret(), postData, this);
            } catch (JSONException e) {
                e.printStackTrace();
                showResult("setting/tempBoxInfo", -1, ResultCodes.ERROR_GENERAL);
            }
        }
    }
    
    /**
     * Receives the final pairing status. Any non-zero status goes straight to showError on the UI
     * thread. A status of 0 in mode 1 registers the appliance with this activity as the callback.
     * In other modes, 0 reads device info on a new thread and hands it to TerminalRegistrar, whose
     * outcome comes back through onSetupComplete or onSetupError.
     */
    protected void startRegistration(final int status) {
        if (status != 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(status);
                }
            });
            return;
        }
        if (mode == 1) {
            registerAppliance();
        } else {
            // The adapter read runs on its own thread, so this method returns without waiting for
            // it.
            new Thread() {
                @Override
                public void run() {
                    /*
                     * 登録完了後、機器の属性情報を取得
                     */
                    final DeviceLink.DeviceInfo deviceInfo = new DeviceLink.DeviceInfo();
                    // A non-zero result is shown through showError with the same status mapping as
                    // a pairing failure.
                    final int status = appliance.deviceLink.readDeviceInfo(deviceInfo);
                    if (status == 0) {
                        TerminalRegistrar ter = new TerminalRegistrar(PairingConfirmActivity.this, appliance, aplRegistered, PairingConfirmActivity.this);
                        ter.setTerminalName(deviceInfo);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showError(status);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Posts to the UI thread and calls getErrorMessage there, so nextAction and hasPendingConfirm
     * are set before the message listener can call handleNextAction.
     */
    protected void showResult(final String action, final int status, final String code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String msg = getErrorMessage(action, status, code);
                showMessage(msg, new MessageListener() {
                    @Override
                    public void onResult(int which) {
                        handleNextAction();
                    }
                });
                dismissProgress();
            }
        });
    }
    
    /**
     * Also reports success: status 0 shows a completion message and sets nextAction to 1 in mode 1
     * or 2 in pairing mode. It touches the views, so callers post it to handler. After the user
     * dismisses the message, handleNextAction acts on nextAction.
     */
    protected void showError(final int status) {
        String msg;
        if (status == 0) {
            if (mode == 1) {
                msg = getString(R.string.complete_succeed_data);
                nextAction = 1;
            } else {
                msg = getString(R.string.complete_pairing);
                nextAction = 2;
            }
        } else {
            // In mode 1 every failure leaves nextAction at 0, so dismissing the message keeps this
            // screen open; in pairing mode it is set to 1 just below.
            nextAction = 0;
            if (mode == 1) {
                String errorCode = String.format("%04d", status);
                msg = getString(R.string.error_succeed_data_not_response);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_succeed_data_not_response) + "  getErrorCode:" + errorCode);
                }
            } else {
                nextAction = 1;
                // Statuses 1, 2 and 3 from the adapter and -10 from an interrupted poll share one
                // message. String.format("%04d", 3) logs 0003, and -10 logs -010 because the sign
                // counts toward the width.
                if (status == 1 || status == 2 || status == 3 || status == -10) {
                    String errorCode = String.format("%04d", status);
                    msg = getString(R.string.error_pairing);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_pairing) + "  getErrorCode:" + errorCode);
                    }
                } else if (status == -2) {
                    msg = getString(R.string.error_timeout);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_timeout));
                    }
                } else if (status == -1) {
                    msg = getString(R.string.error_system);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_system));
                    }
                } else {
                    // Clears bit 0x10000 before logging, so status 0x10005 (65541) logs as 0005. A
                    // status without that bit, such as 4, logs unchanged as 0004.
                    int code = status & ~(0x10000);
                    String errorCode = String.format("%04d", code);
                    msg = getString(R.string.error_system);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errorCode);
                    }
                }
            }
        }
        
        showMessage(msg, new MessageListener() {
            @Override
            public void onResult(int which) {
                handleNextAction();
            }
        });
        dismissProgress();
    }
    
    /**
     * Posts showError(0) to the UI thread; used by callbacks that may arrive on other threads.
     */
    private void showSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showError(0);
            }
        });
    }

    /**
     * Mode 1 path: registers the box under the current account and the terminal id stored for its
     * account key. The result comes back to this activity's onSuccess or onError.
     */
    private void registerAppliance() {
        AppModel appModel = AppModel.getInstance();
        int terminalId = PreferenceStore.getTerminalId(this, appModel.getCurrentAccount().getAccountKey());
        appModel.getApplianceApi().registerAppliances(appModel.getCurrentAccount().getAccountId(), String.valueOf(terminalId), appliance.serialNumber.getBoxId(), PairingConfirmActivity.this);
    }

    /*
     * ペアリング登録APIの通信結果を受け取る
     */
    @Override
    public void onSuccess(final String action, final JSONObject receivedData) {

        // Only setting/tempBoxInfo is acted on; a response for any other action returns with no
        // effect. For that action, progress is dismissed and the polling thread and the 180-second
        // watchdog are started.
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), String.format("OnComplete"));
        }

        if (action.compareTo("setting/tempBoxInfo") == 0) {
            dismissProgress();
            
            // The poller sleeps 3 seconds before each status read, so the first read comes about 3
            // seconds after the request succeeds; with the 180-second watchdog that allows about
            // 60 reads.
            pairingThread = (new Thread() {
                @Override
                public void run() {
                    // Covers the case where pairingActive is already false at start: the watchdog
                    // is cancelled and no result is reported at all.
                    if (!pairingActive) {
                        if(DebugLog.traceEnabled) {
                            DebugLog.logDebug(getClass(), "Pairing Task is stopped!");
                        }
                        if(DebugLog.infoEnabled) {
                            DebugLog.logWarning(getClass(), "Pairing pair Task is stopped!");
                        }
                        if (timer != null) {
                            synchronized (lock) {
                                if(DebugLog.traceEnabled) {
                                    DebugLog.logDebug(getClass(), "Timer cancel 1");
                                }
                                timer.cancel();
                                timer = null;
                            }
                        }
                        return;
                    }
                    
                    boolean isRetry = true;
                    final int INTERVAL_TIME = 3000;
                    String errorMessage = "";

                    int status;

                    // The loop ends on a final status (0, 1, 3 or 4), on an interrupt, or when
                    // pairingActive turns false; status 2 and any unlisted value keep it polling.
                    do {
                        try {
                            // An interrupt that arrives while getPairingStatus is running leaves
                            // the thread's interrupt flag set. If the loop continues, the next
                            // sleep throws at once and the loop still ends with -10.
                            Thread.sleep(INTERVAL_TIME);
                            
                            /*
                             * ペアリングステータスを取得
                             */
                            status = appliance.deviceLink.getPairingStatus();
                            // errorMessage is only logged; startRegistration receives the status
                            // itself.
                            switch (status) {
                                case 0:
                                    isRetry = false;
                                    errorMessage = "ペアリング成功";
                                    break;

                                case 1:
                                    isRetry = false;
                                    errorMessage = "家電アダプタからの中断要求";
                                    break;
                                    
                                case 2:
                                    isRetry = true;
                                    errorMessage = "家電アダプタがクラウド登録モードになっていない";
                                    break;

                                case 3:
                                    isRetry = false;
                                    errorMessage = "クラウドサーバとの通信エラー";
                                    break;

                                case 4:
                                    isRetry = false;
                                    errorMessage = "クラウドサーバから登録を拒否された";
                                    break;
                                    
                                default:
                                    isRetry = true;
                                    errorMessage = "その他、内部エラー";
                                    break;
                            }
                            
                            if (DebugLog.traceEnabled) {
                                DebugLog.logDebug(getClass(), status + "doRegisterOnServer():" + errorMessage);
                            }

                        } catch (InterruptedException e) {

                            // The interrupt comes from the watchdog, the back key or the home
                            // button. Status -10 is passed on to startRegistration and shown as a
                            // pairing failure, or as a data transfer failure in mode 1.
                            if (timer != null) {
                                synchronized (lock) {
                                    if(DebugLog.traceEnabled) {
                                        DebugLog.logDebug(getClass(), "Timer cancel 2");
                                    }
                                    timer.cancel();
                                    timer = null;
                                    pairingActive = false;
                                }
                            }
                            isRetry = false;
                            status = -10;
                            e.printStackTrace();
                            break;
                        }
                    } while(isRetry && pairingActive);

                    // Cleared after every loop exit. The watchdog is then cancelled if it is still
                    // pending, so it cannot interrupt the thread after the result is handed on.
                    synchronized (lock) {
                        pairingActive = false;
                    }
                    
                    // タイマーキャンセル
                    if (timer != null) {
                        if (DebugLog.traceEnabled) {
                            DebugLog.logDebug(getClass(), "Timer cancel 3");
                        }
                        synchronized (lock) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                    // Runs on the polling thread. startRegistration posts its UI work to handler,
                    // while registerAppliance in mode 1 runs on this thread.
                    startRegistration(status);
                }
            });
            
            // Set before start so the thread's first check sees true.
            synchronized (lock) {
                pairingActive = true;
            }
            pairingThread.start();
            // 180秒経過したら監視スレッドを中断する
            timer = new Timer();
            // On expiry, the Timer's own thread interrupts the poller, which ends with status -10.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "Timer is up");
                    }
                    pairingThread.interrupt();
                }
            }, 180000);
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "Timer is start");
            }

        }
    }

    /**
     * Error path for the temp box request and for registerAppliance. Errors for setting/pairing/
     * may be rewritten based on the adapter's registration state, and errors for appliances are
     * treated as success. Everything else is shown through showResult and getErrorMessage.
     */
    @Override
    public void onError(final String action, final int statusCode, final String errorCode) {
        
        if (DebugLog.warnEnabled) {
            DebugLog.logError(getClass(), String.format("%d:%s", statusCode, errorCode));
        }

        if (action.equals("setting/pairing/")) {
            // アダプタの登録状態によってはエラーコードを置き換えて再処理する
            if (statusCode == ResultCodes.HTTP_BAD_REQUEST && errorCode.equals(ResultCodes.CODE_INVALID_REQUEST)) {
                // When the adapter reports a non-zero registration state, the error is
                // re-dispatched with CODE_PAIRING_CONFLICT, which getErrorMessage maps to
                // error_pairing_conflict under HTTP_BAD_REQUEST.
                if (appliance.deviceLink.getRegistrationState() != 0) {
                    onError(action, statusCode, ResultCodes.CODE_PAIRING_CONFLICT);
                    return;
                }
            }
            else if (statusCode == ResultCodes.HTTP_REQUEST_TOO_LONG && errorCode.equals(ResultCodes.CODE_CANNOT_REGISTER_DEVICE)) {
                // In the same way, CODE_CANNOT_REGISTER_DEVICE with a non-zero registration state
                // becomes CODE_REGISTER_DEVICE_ERROR, which is shown as
                // error_cannot_register_device_error.
                if (appliance.deviceLink.getRegistrationState() != 0) {
                    onError(action, statusCode, ResultCodes.CODE_REGISTER_DEVICE_ERROR);
                    return;
                }
            }
        }
        else if (action.equals("appliances")) {
            // A failed appliance registration still ends in the completion message.
            showSuccess();
            return;
        }

        // showResult posts again itself, so the message appears only after both this Runnable and
        // that one have run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showResult(action, statusCode, errorCode);
            }
        });
    }
    
    /**
     * 家電機器の登録結果を受け取り、機器IDを保存する
     */
    private class RegisterApplianceListener implements ApplianceApi.ResponseCallback {

        @Override
        public void onSuccess(String action, JSONObject jsonObject) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "RegisterCocoroApplianceCompleteListener : onComplete");
            }
            // Reads appliance_id from the first element of the appliances array and stores it
            // under the appliance's product code. A missing key or an empty array raises
            // JSONException and becomes a general error.
            try {
                // 一件目のリストを取得
                int appliance_id = ((JSONObject) ((JSONArray) jsonObject.get("appliances")).get(0)).getInt("appliance_id");
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), "applianceID:" + String.valueOf(appliance_id));
                }
                PreferenceStore.setApplianceId(PairingConfirmActivity.this, appliance.productCode, appliance_id);
                showSuccess();
            } catch (JSONException e) {
                e.printStackTrace();
                // onSetupError reaches showResult, which posts to the UI thread again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSetupError(action, -1, ResultCodes.ERROR_GENERAL);
                    }
                });
            }

        }

        @Override
        public void onError(String action, int statusCode, String errorCode) {
            if (DebugLog.warnEnabled) {
                DebugLog.logDebug(getClass(), "RegisterCocoroApplianceCompleteListener : onError : " + action
                    + ", state=" + statusCode + ", code=");
            }
            // As in the activity's own onError, a registration failure still ends in the
            // completion message; the error code is not included in the log line.
            showSuccess();
        }
    }

    /**
     * TerminalRegistrar callback for the pairing path: registers the box under the current account
     * and stored terminal id, and RegisterApplianceListener saves the returned id.
     */
    @Override
    public void onSetupComplete() {
        AppModel appModel = AppModel.getInstance();
        int terminalId = PreferenceStore.getTerminalId(this, appModel.getCurrentAccount().getAccountKey());
        appModel.getApplianceApi().registerAppliances(appModel.getCurrentAccount().getAccountId(), String.valueOf(terminalId), appliance.serialNumber.getBoxId(), new RegisterApplianceListener());
    }

    @Override
    public void onSetupError(String action, int statusCode, String errorCode) {
        // Terminal setup failures go through getErrorMessage, whose action branches decide
        // nextAction.
        showResult(action, statusCode, errorCode);
    }

    /**
     * Maps a failed action to a message and sets nextAction as a side effect, so it must run
     * before the message listener fires. nextAction starts at 0, and every recognised action, as
     * well as an unknown one, sets it to 1.
     */
    private String getErrorMessage(String action, int statusCode, String errorCode) {
        String msg = "";
        nextAction = 0;

        // Relogin takes priority over the action. nextAction stays 0, and hasPendingConfirm makes
        // handleNextAction clear the login and open the list.
        if (errorCode.equals(ResultCodes.ERROR_RELOGIN)) {
            hasPendingConfirm = true;
            msg = getString(R.string.error_relogin);
            if (DebugLog.warnEnabled) {
                DebugLog.logError(getClass(), getString(R.string.error_relogin));
            }
        } else {
            if (action.compareTo("setting/deviceInfo") == 0
                    || action.compareTo("setting/boxSetting") == 0) {
                nextAction = 1;

                // A statusCode of -1 marks a failure with no HTTP status, as the JSON catch blocks
                // in this file produce.
                if (statusCode == -1) {
                    msg = getString(R.string.error_illegal_state_pairing);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_illegal_state_pairing));
                    }
                } else if (statusCode == ResultCodes.HTTP_CONFLICT) {
                    nextAction = 1;
                    msg = getString(R.string.error_register_device_info);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_register_device_info) + "  getErrorCode:" + statusCode);
                    }
                } else {
                    msg = getString(R.string.error_illegal_state_pairing);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_illegal_state_pairing) + "  getErrorCode:" + statusCode);
                    }
                }
            } else if (action.compareTo("setting/pairing/") == 0) {
                nextAction = 1;

                if (statusCode == -1) {
                    msg = getString(R.string.error_adapter_reset);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_adapter_reset));
                    }
                } else if (statusCode == ResultCodes.HTTP_CONFLICT) {
                    msg = getString(R.string.error_illegal_state_pairing);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_illegal_state_pairing) + "  getErrorCode:" + statusCode);
                    }
                } else if (statusCode == ResultCodes.HTTP_BAD_REQUEST) {
                    if (errorCode.equals(ResultCodes.CODE_PAIRING_CONFLICT)) {
                        msg = getString(R.string.error_pairing_conflict);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_pairing_conflict) + "  getErrorCode:" + statusCode);
                        }
                    } else {
                        msg = getString(R.string.error_conflict);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_conflict) + "  getErrorCode:" + statusCode);
                        }
                    }
                } else if (statusCode == ResultCodes.HTTP_REQUEST_TOO_LONG) {
                    // HTTP_REQUEST_TOO_LONG is split by errorCode; any code not listed falls back
                    // to the adapter reset message, as any other status does.
                    if (errorCode.equals(ResultCodes.CODE_CANNOT_REGISTER_DEVICE)) {
                        msg = getString(R.string.error_cannot_register_device);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_cannot_register_device) + "  getErrorCode:" + errorCode);
                        }
                    } else if (errorCode.equals(ResultCodes.CODE_CANNOT_PAIRING)) {
                        msg = getString(R.string.error_cannot_pairing);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_cannot_pairing) + "  getErrorCode:" + errorCode);
                        }
                    } else if (errorCode.equals(ResultCodes.CODE_REGISTER_DEVICE_ERROR)) {
                        msg = getString(R.string.error_cannot_register_device_error);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_cannot_register_device_error) + "  getErrorCode:" + statusCode);
                        }
                    } else {
                        msg = getString(R.string.error_adapter_reset);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_adapter_reset) + "  getErrorCode:" + statusCode);
                        }
                    }
                } else {
                    msg = getString(R.string.error_adapter_reset);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_adapter_reset) + "  getErrorCode:" + statusCode);
                    }
                }


            } else if (action.compareTo("setting/tempBoxInfo") == 0) {
                nextAction = 1;

                // In mode 1, any temp box failure shows the data transfer message, whatever the
                // status.
                if (mode == 1) {
                    msg = getString(R.string.error_succeed_data_not_response);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_succeed_data_not_response));
                    }
                } else {
                    // A status of -1 with ERROR_NETWORK or ERROR_TIMEOUT gets its own message;
                    // other codes, such as the general error from a JSON failure, get
                    // error_system.
                    if (statusCode == -1) {
                        if (errorCode.equals(ResultCodes.ERROR_NETWORK)) {
                            msg = getString(R.string.error_cloud);
                            if (DebugLog.warnEnabled) {
                                DebugLog.logError(getClass(), getString(R.string.error_cloud));
                            }
                        } else if (errorCode.equals(ResultCodes.ERROR_TIMEOUT)) {
                            msg = getString(R.string.error_timeout);
                            if (DebugLog.warnEnabled) {
                                DebugLog.logError(getClass(), getString(R.string.error_timeout));
                            }
                        } else {
                            msg = getString(R.string.error_system);
                            if (DebugLog.warnEnabled) {
                                DebugLog.logError(getClass(), getString(R.string.error_system));
                            }
                        }
                    } else {
                        msg = getString(R.string.error_system);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + statusCode);
                        }
                    }
                }
            } else if (action.compareTo("setting/billSetting") == 0) {
                nextAction = 1;

                if (statusCode == -1) {
                    msg = getString(R.string.error_illegal_state_pairing);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_illegal_state_pairing));
                    }
                } else {
                    msg = getString(R.string.error_illegal_state_pairing);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_illegal_state_pairing) + "  getErrorCode:" + statusCode);
                    }
                }
            } else if (action.compareTo("setting/deviceInfo_GET") == 0
                    || action.compareTo("setting/terminal_GET") == 0
                    || action.compareTo("setting/terminal") == 0) {
                // Every failure in this group shares the notification setting message.
                nextAction = 1;

                msg = getString(R.string.error_init_notification_setting);
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), getString(R.string.error_init_notification_setting) + "  getErrorCode:" + statusCode);
                }
            } else if (action.compareTo("control/deviceStatus") == 0) {
                nextAction = 1;

                if (statusCode == -1) {
                    if (errorCode.equals(ResultCodes.ERROR_NETWORK)) {
                        msg = getString(R.string.error_cloud);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_cloud));
                        }
                    } else if (errorCode.equals(ResultCodes.ERROR_TIMEOUT)) {
                        msg = getString(R.string.error_timeout);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_timeout));
                        }
                    } else if (errorCode.equals(ResultCodes.ERROR_RELOGIN)) {
                        msg = getString(R.string.error_relogin);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_relogin));
                        }
                    } else {
                        msg = getString(R.string.error_system);
                        if (DebugLog.warnEnabled) {
                            DebugLog.logError(getClass(), getString(R.string.error_system));
                        }
                    }
                } else {
                    msg = getString(R.string.error_system);
                    if (DebugLog.warnEnabled) {
                        DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + statusCode);
                    }
                }
            } else {
                // An unknown action gets no message text but still sets nextAction to 1, so
                // dismissing the message returns to the list.
                if (DebugLog.warnEnabled) {
                    DebugLog.logError(getClass(), "Not support command:" + action);
                }
                nextAction = 1;
            }
        }

        return msg;
    }

    /**
     * Callback for the device status fetch after a successful pairing. It retries every 3 seconds
     * until DeviceStatusParser.hasDeviceProperty80 holds, up to 10 times. Once it holds, the
     * listener opens a settings screen chosen by device class and closes this screen.
     */
    private class GetStatusListener implements ApiBase.ApiCallback {
        @Override
        public void onSuccess(final String action, final JSONObject receivedData) {
            DebugLog.logDebug(GetStatusListener.class, "GetDeviceStatusCompleteListener : onComplete");

            final boolean isServerPrepared = DeviceStatusParser.hasDeviceProperty80(receivedData);

            if(DebugLog.traceEnabled) {
                DebugLog.logDebug(GetStatusListener.class, "isServerPrepared = " + isServerPrepared);
            }

            if (isServerPrepared) {
                retryTimer = null;

                boolean hasCocoroAir = false;
                boolean hasCloudService = false;

                // Air conditioners go to toCocoroAirSetting when hasCocoroAir holds. Otherwise
                // they go to notification setting, with the auto flag and a value read from the
                // raw data.
                if (appliance.deviceClass.equals("AIR_CON")) {
                    hasCocoroAir = DeviceStatusParser.hasCocoroAir(appliance);

                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(GetStatusListener.class, "hasCocoroAir = " + hasCocoroAir);
                    }

                    dismissProgress();

                    int assetVariant = DeviceStatusParser.getWatchVariant(appliance);

                    if (hasCocoroAir) {

                            ActivityNavigator.getInstance().toCocoroAirSetting(PairingConfirmActivity.this,
                                    appliance, true, 1, assetVariant);
                    } else {

                        boolean autoFlag = FeatureFrameParser.isAutoMode(appliance.getRawData());
                        int setTemp = FeatureFrameParser.readStatusValue(appliance.getRawData());
                        boolean useMomentOnly = true;

                        ActivityNavigator.getInstance().toNotificationSetting(PairingConfirmActivity.this,
                                appliance, assetVariant, autoFlag, setTemp, useMomentOnly);
                    }
                } else {
                    // For other classes the local flags are reused: hasCocoroAir holds
                    // StatusUtil.isDeviceError and hasCloudService holds
                    // StatusUtil.isFilterWarning. Only the filter warning decides the target
                    // screen.
                    hasCocoroAir = StatusUtil.isDeviceError(appliance);
                    hasCloudService = StatusUtil.isFilterWarning(appliance);

                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(GetStatusListener.class, "hasCocoroAir = " + hasCocoroAir
                            + ", hasCloudService = " + hasCloudService);
                    }

                    if (hasCloudService) {

                        ActivityNavigator.getInstance().toCocoroAirSettingDefault(PairingConfirmActivity.this,
                                appliance,
                                hasCocoroAir,
                                1);
                    } else {

                        ActivityNavigator.getInstance().toNotificationSetting(PairingConfirmActivity.this,
                                appliance, 0, false, 0, true);
                    }
                }

                // Closes this screen after whichever navigation ran.
                finish();
            } else {
                // Ten retries at 3 seconds each, so counting the first fetch, at most 11 requests
                // are sent over roughly 30 seconds plus request time before giving up.
                if (retryCount < 10) {
                    retryCount++;
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(GetStatusListener.class, "retry count : " + retryCount + "/10");
                        // The toast is posted only when trace logging is on.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PairingConfirmActivity.this, getString(R.string.pairing_registering_device),
                                    Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // A new Timer is created for each retry, and the scheduled fetch runs on that
                    // Timer's thread with a fresh GetStatusListener. retryCount lives on the
                    // activity, so it keeps the running total across listeners.
                    retryTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (DebugLog.traceEnabled) {
                                DebugLog.logDebug(getClass(), "Timer is up");
                            }
                            DeviceApi devApi = AppModel.getInstance().getDeviceApi();
                            devApi.fetchDeviceStatus(appliance.serialNumber, AppModel.getInstance().getAppSecret(), appliance.groupCode,
                                    appliance.objectCode, new GetStatusListener());
                        }
                    };

                    retryTimer.schedule(task, 3000);
                } else {
                    retryTimer = null;
                    finishWithError();
                }
            }
        }

        /**
         * Any fetch error, including one on a retry, ends the flow at the appliance list without
         * showing a message.
         */
        @Override
        public void onError(String action, int statusCode, String errorCode) {
            if (DebugLog.warnEnabled) {
                DebugLog.logDebug(GetStatusListener.class, "GetDeviceStatusCompleteListener : onError : " + action
                    + ", state=" + statusCode + ", code=");
            }
            // 表示をリセットして終了
            finishWithError();
        }

        /**
         * Dismisses progress, opens the appliance list and closes this screen.
         */
        private void finishWithError() {
            dismissProgress();
            ActivityNavigator.getInstance()
                    .toApplianceListDefault(null);
            finish();
        }
    }
}
