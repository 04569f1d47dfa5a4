/*
 * Runs a firmware update of an appliance through its adapter in two phases. In the first phase,
 * downloadSettingFile fetches firmware information XML, and onResult/analyzeSettingFile may chain
 * two further downloads (requestType 1, then 2, then 3), merging every parsed FirmwareInfo into
 * firmwareInfoList before reporting it to the ApplianceListListener on the main thread. In the
 * second phase, doFirmwareUpdate records the appliance, its adapter and host, checks the firmware
 * file, then shows a confirmation dialog or starts at once. Both routes reach updateFirmware,
 * which sends the update command on a worker thread and, for most models, then uploads the image
 * with sendFirmwareImage. UI work is posted to mainHandler, outcomes reach the ProgressListener,
 * and success times go into a static map keyed by box id.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.DeviceListInfo;
import jp.co.welrirel.hms.smartlink.FirmwareInfo;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.XmlNodeParser;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.ApplianceListListener;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.api.DownloadListener;
import jp.co.welrirel.hms.smartlink.api.FirmwareDownloadTask;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the DownloadListener for its own setting-file downloads and drives the update for one
 * appliance at a time; setFirmwareInfo must be called before doFirmwareUpdate, because the model
 * checks dereference firmwareInfo.
 */
public class FirmwareUpdater implements DownloadListener {

    /**
     * vu/ 配下の基準URL
     */
    public static final String firmwareBaseUrl = ApiBase.baseUrl + "vu/";

    /**
     * Host activity supplying strings, the progress indicator, message dialogs and the busy flag.
     */
    private BaseDialogActivity activity;
    /**
     * Bound to the main looper so that worker threads and the timeout timer can hand every dialog
     * and listener call to the UI thread.
     */
    private Handler mainHandler;
    private ApplianceListListener listener;
    /**
     * Receives onFinished after a confirmed success, and onProgress with 0 or 1 after an error
     * message is acknowledged.
     */
    private ProgressListener controller;
    /**
     * File name given to the first FirmwareDownloadTask in downloadSettingFile.
     */
    private static String adpFirmInfoFileName = "adp_firm_info.xml";

    /**
     * infoFileName is a static field declared further down; static initialisation completes before
     * any instance exists, so these URLs always contain its value.
     */
    private final String infoUrlKu0130 = ApiBase.baseUrl + "ku/0130/" + infoFileName;
    private final String infoUrlKu0135 = ApiBase.baseUrl + "ku/0135/" + infoFileName;
    /**
     * Host address of the adapter, set in doFirmwareUpdate and used as the target of the image
     * POST.
     */
    public String adpHost = null;
    /**
     * Adapter link of the current appliance; updateFirmware sends the update command through it.
     */
    private DeviceLink adapter = null;
    private ProgressDialog progressDialog = null;

    private static String infoFileName = "info.xml";
    private String firmwareFilePath = null;
    private FirmwareInfo firmwareInfo = null;
    /**
     * Written on the updateFirmware worker thread and read again in the runnable that thread
     * posts, where -3 selects progress value 1.
     */
    private int updateResultCode;
    /**
     * 0 when idle, 1 for the first download (flash layout), 2 for the ku/0130 download and 3 for
     * the ku/0135 download; parsing and chaining both branch on it.
     */
    private int requestType = 0;
    /**
     * Set from the first non-null parse result and appended to by later results; no method here
     * clears it.
     */
    private ArrayList<FirmwareInfo> firmwareInfoList = null;
    private ApplianceInfo appliance;
    /**
     * Version read from the firmware file header, kept after the first successful read.
     */
    private String cachedFirmwareVersion;
    /**
     * Static, so every instance shares it; each access synchronizes on the map itself.
     */
    private static HashMap<String, Calendar> updateTimes=new HashMap<String,Calendar>();

    /**
     * コンストラクタ
     *
     * @param activity ベースとなるActivity
     * @param inListener アプライアンスリスナ
     * @param inController ファームウェアアップデータの状態を通知するコントローラ
     */
    public FirmwareUpdater(BaseDialogActivity activity, ApplianceListListener inListener,ProgressListener inController) {
        this.activity = activity;
        // Uses the main looper rather than the caller's looper, so posts always run on the UI
        // thread whichever thread creates the updater.
        mainHandler = new Handler(Looper.getMainLooper());
        listener = inListener;
        controller = inController;
    }

    /**
     * ファームウェアアップデート処理を開始する。
     */
    private void startFirmwareUpdate(boolean withProgress) {
        if (DebugLog.DEBUG) {
            DebugLog.debug(FirmwareUpdater.class, "executeFirmwareUpdate  start.");
        }
        // withProgress is the withMutualExclusion flag passed to doFirmwareUpdate.
        if(withProgress) {
            activity.showProgress(activity.getString(R.string.progress_firmware_update));
        }
        // The second argument is false only for HW-B01 and HW-B01_GL; those two models get the
        // update command but no image upload. firmwareInfo must already be set.
        updateFirmware(adapter, !(firmwareInfo.getModel().equals("HW-B01") || firmwareInfo.getModel().equals("HW-B01_GL")));
    }

    /**
     * ファームウェアのバージョン取得
     *
     * @return 解析に失敗した場合にnullを返却。
     */
    private ArrayList<FirmwareInfo> parseFirmwareInfoXml(String inXmlString) {
        if (DebugLog.DEBUG) {
            DebugLog.debug(FirmwareUpdater.class, "getFirmwareInfoList start.");
        }
        // A null or empty body yields null, which analyzeSettingFile turns into
        // ResultCodes.ERROR_GENERAL.
        if (inXmlString == null || inXmlString.isEmpty()) {
            if (DebugLog.ERROR) {
                DebugLog.error(FirmwareUpdater.class, "getFirmwareInfoList  xmlString is null or empty.  xmlString:" + inXmlString);
            }
            return null;
        }
        XmlNodeParser.XmlNode xmlDevice = null;
        XmlNodeParser.XmlNode firmwareList, firmwareModel;
        ArrayList<FirmwareInfo> infoList = null;

        try {
            xmlDevice = XmlNodeParser.parseXml(inXmlString);
            // If parseXml returns null, infoList stays null and the method returns null at the
            // end.
            if (xmlDevice != null) {

                FirmwareInfo info;
                infoList = new ArrayList<FirmwareInfo>();

                firmwareList = xmlDevice.getChildByName("firmwareList");
                // A document without a firmwareList child is rejected as a whole.
                if(firmwareList != null) {
                    for (int i = 0, n = firmwareList.getChildCount(); i < n; i++) {

                        firmwareModel = firmwareList.getChild(i);
                        // Any child not named firmware aborts the parse rather than being skipped.
                        if (firmwareModel.getName().equals("firmware")) {

                            String model = firmwareModel.getAttribute("model");
                            // The first download (requestType 1) uses the flash layout, where each
                            // child becomes one FirmwareInfo; the later downloads use the rominfo
                            // layout, which gives one DeviceListInfo per firmware element.
                            if(requestType == 1) {
                                List<FirmwareInfo> resultList = parseFirmwareList(firmwareModel, model);
                                // A single bad element rejects the whole document, so callers
                                // never see a partly valid list from this branch.
                                if (resultList == null) {
                                    return null;
                                }
                                infoList.addAll(resultList);
                            } else {
                                info = parseFirmwareRomInfo(firmwareModel, model);
                                if (info == null) {
                                    return null;
                                }
                                infoList.add(info);
                            }
                        } else {
                            if (DebugLog.WARN) {
                                DebugLog.warn(getClass(), "getFirmwareInfoList  Firmware tag don't exist.");
                            }
                            return null;
                        }
                    }
                } else {
                    return null;
                }
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();

            // XML and I/O errors return whatever was gathered so far: null if parseXml itself
            // failed, otherwise the entries added before the error.
            return infoList;

        }
        catch (IOException e) {
            e.printStackTrace();

            return infoList;
        }
        catch (NumberFormatException e) {
            e.printStackTrace();

            // Raised by Integer.parseInt on a missing or non-numeric romid or update_minute, and
            // treated as a total failure.
            return null;
        }
        finally {
            // Runs on every exit, including the early returns inside the try, so the parsed tree
            // is always cleared.
            if (xmlDevice != null) xmlDevice.clear();
        }
        return infoList;
    }
       
    /**
     * アップデートを適用した時刻を返す。
     * 
     * @param id アプライアンスのエントリID
     * @return アップデートを適用した際の時刻。
     */
    public static Calendar getUpdateTime(BoxId id){
    	// Uses the same lock as saveUpdateTime, so a read never overlaps a put from the upload or
    	// command thread.
    	synchronized (updateTimes) {
    	// An empty map or a missing id gives null; otherwise the lookup result, which is also null
    	// for an id that has never been stored.
    	if(updateTimes.size()==0){
    		return null;
    	}else if(id==null||id.getBoxId()==null){
    		return null;
    	}else{
    		return updateTimes.get(id.getBoxId());
    	}
    	}
    	
    }

    /**
     * ファームウェアアップデート完了メッセージを取得する
     *
     * @return ファームウェアアップデート完了メッセージ
     */
    private String getCompleteMessage() {
        int resId;
        String completeMessage;
        // For air cleaners, the message depends on the status code parsed from the appliance's raw
        // data rather than on the model.
        if ("AIR_CLEANER".equals(appliance.deviceClass)) {
            DeviceStatus status = DeviceStatus.parse(appliance.getRawData());
            String code = status.getCode();
            // The condition holds for every code except "05": "03" and null both select the
            // requested_03 message, and only "05" selects the aircon message.
            if ("03".equals(code) || !"05".equals(code)) {
                resId = R.string.complete_firmware_update_air_clean_requested_03;
            } else {
                resId = R.string.complete_firmware_update_aircon;
            }
        } else if (isB01Model(appliance.modelCode)) {
            resId = R.string.complete_firmware_update_requested_b01;
        } else if (isA01Model(appliance.modelCode)) {
            resId = R.string.complete_firmware_update_requested_a01;
        } else {
            resId = R.string.complete_firmware_update_aircon;
        }
        completeMessage = activity.getString(resId);
        return completeMessage;
    }


    /**
     * Calls equals on the literals, so a null model simply gives false.
     */
    public static boolean isA01Model(String model) {
        return "HW-A01".equals(model)
                || "HW-CA1".equals(model);
    }

    /**
     * Covers four model strings, while startFirmwareUpdate skips the image upload only for HW-B01
     * and HW-B01_GL.
     */
    public static boolean isB01Model(String model) {
        return "HW-B01".equals(model)
                || "HW-B01_GL".equals(model)
                || "HW-Z01".equals(model)
                || "HW-A04".equals(model);
    }

    /**
     * ファームウェア情報のリスト(flash)を取得する。
     * parseFirmwareInfoXmlから呼ばれる。
     *
     * @return 解析結果。解析に失敗した場合はnull。
     */
    private List<FirmwareInfo> parseFirmwareList(XmlNodeParser.XmlNode firmwareModel, String model) {
        List<FirmwareInfo> firmwareInfoList = new ArrayList<FirmwareInfo>();

        // Each child of a firmware element is one version entry, and the list keeps document
        // order.
        for (int i = 0, n = firmwareModel.getChildCount(); i < n; i++) {
            XmlNodeParser.XmlNode element = firmwareModel.getChild(i);
            if (element == null) {
                if (DebugLog.WARN) {
                    DebugLog.warn(FirmwareUpdater.class, "getFirmwareInfoList  element tag is null.");
                }
                return null;
            }

            String version = element.getAttribute("version");
            // A version whose parsed form has an unknown part rejects the whole list, not just
            // that entry.
            if (AppUtils.hasUnknownVersionPart(AppUtils.parseVersion(version))) {
                if (DebugLog.WARN) {
                    DebugLog.warn(FirmwareUpdater.class, "getFirmwareInfoList  checkVersionError.  version:" + version);
                }
                return null;
            }

            String uri = element.getAttribute("uri");
            // model, version and uri are required; eoj and modelyear may be missing and are passed
            // through as they are.
            if (hasEmptyValue(model, version, uri)) {
                if (DebugLog.WARN) {
                    DebugLog.warn(FirmwareUpdater.class, "getFirmwareInfoList  Any attribute is null.");
                }
                return null;
            }
            String eoj = element.getAttribute("eoj");
            String modelYear = element.getAttribute("modelyear");
            firmwareInfoList.add(new FirmwareInfo(model, version, uri, eoj, modelYear));
        }
        return firmwareInfoList;
    }

    /**
     * ファームウェア情報のリスト(rominfo)を取得する。
     * parseFirmwareInfoXmlから呼ばれる。
     *
     * @return 解析結果。バージョンが不正な場合はnull。
     */
    private FirmwareInfo parseFirmwareRomInfo(XmlNodeParser.XmlNode firmwareModel, String model) {
        int rom;
        // Six slots indexed by romid, so valid ids are 0 to 5.
        String[] roms = new String[6];
        int[] updateMinutes = new int[6];
        for (int i = 0, n = firmwareModel.getChildCount(); i < n; i++) {
            XmlNodeParser.XmlNode element = firmwareModel.getChild(i);

            // A missing or non-numeric romid makes Integer.parseInt throw NumberFormatException,
            // which parseFirmwareInfoXml maps to null.
            rom = Integer.parseInt(element.getAttribute("romid"));
            // For example, romid 6 equals roms.length and fails, so the whole element yields null.
            if (rom < 0 || rom >= roms.length) {
                if (DebugLog.WARN) {
                    DebugLog.warn(FirmwareUpdater.class, "getFirmwareInfoList  romid out of range.  romid:" + rom);
                }
                return null;
            }
            String version = element.getAttribute("version");
            String minute = element.getAttribute("update_minute");

            if (AppUtils.hasUnknownVersionPart(AppUtils.parseVersion(version))) {
                if (DebugLog.WARN) {
                    DebugLog.warn(FirmwareUpdater.class, "getFirmwareInfoList  checkVersionError.  version:" + version);
                }
                return null;
            }

            // A repeated romid overwrites the earlier entry; slots never named keep a null version
            // and 0 minutes.
            roms[rom] = version;
            if(minute != null) {
                // A missing update_minute counts as 0, while a non-numeric one throws.
                updateMinutes[rom] = Integer.parseInt(minute);
            } else {
                updateMinutes[rom] = 0;
            }
        }
        // Returns the DeviceListInfo subtype, holding all six slots for this model.
        return new DeviceListInfo(model, roms, updateMinutes);
    }

    /**
     * ファームウェアイメージをアダプタへHTTPで送信する。
     */
    private void sendFirmwareImage() {
        if (DebugLog.DEBUG) {
            DebugLog.debug(FirmwareUpdater.class, "sendHttpBody  strat.");
        }

        // Appended to the adapter host and port to form the POST target.
        final String fUrl = "image/1";
        URL url = null;
        HttpURLConnection conn = null;
        final int TIME_OUT = 30000; // 30sec
        // 10000 * 12.5 + 5000 = 130000 ms; the same value bounds socket reads and the
        // response-code timer.
        final int READ_TIME_OUT = (int) (10000 * 12.5 + 5000); // 10sec * 12.5times + 5sec
        // 30 * 1024 = 30720 bytes per write; a 100 kB file (102400 bytes) goes out as three full
        // chunks and one of 10240 bytes.
        final int BUF_SIZE = 30 * 1024;  // 30kB, split size
        byte[] body = new byte[BUF_SIZE];
        int readSize;

        InputStream in = null;
        OutputStream os = null;
        Timer timeoutTimer = null;
        // Shared between the timer thread and the catch block, so a timeout produces only the
        // timer's error message.
        final AtomicBoolean timedOut = new AtomicBoolean(false);
        try {
            // If the file cannot be opened, the outer catch reports the error; no connection has
            // been made at that point.
            final FileInputStream efi = new FileInputStream(firmwareFilePath);
            // The value from available() becomes the declared content length; in fixed-length
            // mode, writing more bytes than that, or closing after fewer, makes the stream throw.
            int fileSize = efi.available();
            in = new BufferedInputStream(efi);

            try {
                if (DebugLog.DEBUG) {
                    DebugLog.debug(getClass(), "External file read!");
                }
                // Plain HTTP to the adapter's own address on a fixed port.
                url = new URL("http://" + adpHost + ":8767/" + fUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // Fixed-length mode streams the body as it is written instead of buffering the
                // whole image in memory.
                conn.setFixedLengthStreamingMode(fileSize);             //PUSH上限を設定
                conn.setConnectTimeout(TIME_OUT);            //30sec 接続時間
                conn.setReadTimeout(READ_TIME_OUT);            //130sec 読み込み待ち時間
                conn.setDoOutput(true);                 //PUSHオンに設定
                conn.setUseCaches(false);               //キャッシュの無効化

                // 接続
                conn.connect();

                // HttpURLConnectionからOutputStreamを取得
                os = new BufferedOutputStream(conn.getOutputStream());
                os.flush();
                // 読み込み(ファイルが終わるまで)
                while ((readSize = in.read(body)) != -1) {
                    // 書き込み
                    os.write(body, 0, readSize);
                    os.flush();
                    // One-second pause after each chunk, so the 102400-byte example spends about
                    // four seconds sleeping in addition to the transfer time.
                    Thread.sleep(1000);
                    if (DebugLog.DEBUG) {
                        DebugLog.warn(getClass(), "now sending....");
                    }
                }
                // Closed and set to null here so that the finally block does not close them a
                // second time.
                in.close();
                in = null;
                os.close();
                os = null;

                final HttpURLConnection timerConn = conn;
                // Guards the getResponseCode call below. If no response arrives within
                // READ_TIME_OUT, the task sets timedOut, posts the error message and disconnects
                // the connection to end the wait.
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (DebugLog.WARN) {
                            DebugLog.warn(getClass(), "sendHttpBody  getResponseCode timeout!!!");
                        }
                        timedOut.set(true);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showError(activity.getString(R.string.error_firmware_update));
                            }
                        });
                        timerConn.disconnect();
                    }
                };

                timeoutTimer = new Timer();
                final int responseCode;
                // Armed just before the blocking response read and cancelled as soon as a code
                // arrives.
                timeoutTimer.schedule(timerTask, READ_TIME_OUT);
                responseCode = conn.getResponseCode();
                if (DebugLog.DEBUG) {
                    DebugLog.debug(getClass(), "sendHttpBody  getResponseCode:" + responseCode);
                }
                // The UTC time of a 200 response is stored before any UI work, so getUpdateTime
                // can see it even if the user never dismisses the message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // ここでアップデートの適用時刻を保持する
                    saveUpdateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                }

                if (DebugLog.DEBUG) {
                    DebugLog.debug(getClass(), "sendHttpBody  timeoutTimer is cancel!");
                }
                timeoutTimer.cancel();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On 200, the progress indicator is dismissed and the completion message
                        // shown; acknowledging it stores the header version in appliance.rawData
                        // and calls controller.onFinished. Any other code shows the update error.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            activity.dismissProgress();

                            // 確認メッセージ
                            String completeMessage = getCompleteMessage();
                            activity.showMessage(completeMessage, new BaseDialogActivity.MessageListener() {
                                @Override
                                public void onResult(int action) {
                                    String version = getUpdateFirmwareVersion();
                                    appliance.rawData = version;    // とりあえず保持
                                    controller.onFinished();
                                }
                            });
                        } else {
                            if (DebugLog.ERROR) {
                                DebugLog.error(getClass(), String.format("Error update firmware to send image! ret:%d", responseCode));
                            }
                            showError(activity.getString(R.string.error_firmware_update));
                        }
                    }
                });

                // Released on the upload thread without waiting for the posted UI runnable.
                conn.disconnect();

            } catch (Exception e) {

                // Covers failures while connecting, writing or reading the response, including a
                // read that fails after the timer has disconnected the connection.
                final String message = e.getMessage();
                e.printStackTrace();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (DebugLog.ERROR) {
                            DebugLog.error(getClass(), String.format("Error update firmware to send image! Exception:%s", message));
                        }
                        // If the timer already reported the timeout, the message is suppressed so
                        // that the user sees a single error.
                        if (!timedOut.get()) {
                            showError(activity.getString(R.string.error_firmware_update));
                        }
                    }
                });
                if (conn != null) {
                    conn.disconnect();
                }
                // Stops the timer when the failure happened after it was armed, so it cannot fire
                // later against a dead connection.
                if (timeoutTimer != null) {
                    if (DebugLog.DEBUG) {
                        DebugLog.debug(getClass(), "sendHttpBody catch exception  timeoutTimer is cancel!");
                    }
                    timeoutTimer.cancel();
                }
            }
        } catch (Exception e) {

            // Reached mainly when the file cannot be opened, and it always shows the error because
            // no timer exists yet.
            final String message = e.getMessage();
            e.printStackTrace();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DebugLog.ERROR) {
                        DebugLog.error(getClass(), String.format("Error update firmware to send image! Exception:%s", message));
                    }
                    showError(activity.getString(R.string.error_firmware_update));
                }
            });
        } finally {

            // Closes only the streams still set, so an early failure never closes a stream twice.
            try {
                if (in != null) {
                    in.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Keyed by the box id of the appliance's serial number; an appliance without a serial number
     * records nothing.
     */
    private void saveUpdateTime(Calendar cal){
    	BoxId id=appliance.serialNumber;
		if(id!=null){
			synchronized (updateTimes) {
				updateTimes.put(id.getBoxId(),cal);
			}
		}
    }

    /**
     * アダプタにファームウェアアップデートを依頼する。
     */
    private void updateFirmware(final DeviceLink adp, final boolean withDoUpdateFirmware) {

        if (DebugLog.DEBUG) {
            DebugLog.debug(FirmwareUpdater.class, "updateFirmware  adp:" + String.valueOf(adp));
        }

        // ファームウェアアップデート
        final Handler handler = mainHandler;

        // The update command, the optional upload and their sleeps run on a new thread, and only
        // the UI steps are posted back to mainHandler.
        new Thread(){
            @Override
            public void run() {
                updateResultCode = adp.updateFirmware();
                boolean retry = false;
                // With an upload, any non-negative result counts as success; without one, only 0
                // does. For example, result 1 leads to an upload on most models but to an error on
                // HW-B01.
                if (! withDoUpdateFirmware && updateResultCode != 0) {
                    retry = true;
                }
                if (updateResultCode >= 0 && retry == false) {
                    if (withDoUpdateFirmware == false) {
                        // ここでアップデートの適用時刻を保持する
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        saveUpdateTime(cal);
                    }
                    try {
                        // One-second pause between the command and the upload or completion
                        // message.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After the upload, completion or error is reported from inside
                    // sendFirmwareImage, so nothing more is posted here.
                    if (withDoUpdateFirmware) {
                        sendFirmwareImage();
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 確認メッセージ
                                String completeMessage = getCompleteMessage();
                                activity.showMessage(completeMessage, new BaseDialogActivity.MessageListener() {
                                    @Override
                                    public void onResult(int action) {
                                        String version = getUpdateFirmwareVersion();
                                        appliance.rawData = version;   // とりあえず保持
                                        controller.onFinished();
                                    }
                                });
                            }
                        });
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } else {
                    if (DebugLog.ERROR) {
                        DebugLog.error(getClass(), String.format("Error update firmware to send command! retOfdoUpdateFirmware:%d", updateResultCode));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // -3 is reported with progress value 1; every other failure is
                            // reported with progress value 0.
                            if (updateResultCode == -3) {
                                showErrorWithProgress(activity.getString(R.string.error_firmware_update), 1);
                            } else {
                                showError(activity.getString(R.string.error_firmware_update));
                            }
                        }
                    });

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }.start();
    }

    /**
     * ダウンロード結果が通知される。
     */
    @Override
    public void onResult(String data, String errorCode) {
        // Called by FirmwareDownloadTask with the downloaded text and its result code.
        analyzeSettingFile(data, errorCode);
    }

    /**
     * 取得した設定ファイルのXMLを解析し、結果をリスナに通知する。
     *
     * @param data     設定ファイルのXML文字列
     * @param errorCode 呼出結果。
     */
    private void analyzeSettingFile(String data, String errorCode) {
        if (DebugLog.DEBUG) {
            DebugLog.debug(FirmwareUpdater.class, "analyzeSettingFile  xmlString:" + data + ", errorCode:" + errorCode);
        }
        ArrayList<FirmwareInfo> result = null;
        // Only "000" counts as success, and a body that then fails to parse is downgraded to
        // ERROR_GENERAL.
        if (errorCode.equals("000")) {
            result = parseFirmwareInfoXml(data);
            if (result == null) {
                errorCode = ResultCodes.ERROR_GENERAL;
            }
        }
        // Entries from each step are merged, so the final report holds the results of every step
        // that parsed.
        if (result != null) {
            if (firmwareInfoList == null) {
                firmwareInfoList = result;
            } else {
                firmwareInfoList.addAll(result);
            }
        }

        final String code = errorCode;
        // Chaining applies only after the first and second steps; any other value ends the chain
        // and resets requestType to 0.
        if ((requestType == 1) || (requestType == 2)) {
            // Continues when this step parsed, or when the ku/0130 step returned HTTP_NOT_FOUND.
            // Trace: step 1 parses, so ku/0130 is fetched; a 404 there leads to ku/0135; that
            // third result falls through to the final report.
            if ((result != null) || ((requestType == 2) && errorCode.equals(String.valueOf(ResultCodes.HTTP_NOT_FOUND)))) {
                // Created with an empty file name, because the URL is set directly through setUri.
                FirmwareDownloadTask fdt = new FirmwareDownloadTask("", this, activity, 0);
                String url;
                if (requestType == 1) {
                    requestType = 2;
                    url = infoUrlKu0130;
                } else {
                    requestType = 3;
                    url = infoUrlKu0135;
                }
                fdt.setUri(url);
                try {
                    // If execute throws IllegalStateException, the list gathered so far is
                    // reported with the current code instead of going on to the next step.
                    fdt.execute();
                } catch (IllegalStateException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onApplianceListReceived(firmwareInfoList, code);
                        }
                    });
                }
                return;
            }
        } else {
            requestType = 0;
        }
        // The listener receives the accumulated list, which may be null, together with the last
        // code; a first step that fails leaves requestType at 1.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onApplianceListReceived(firmwareInfoList, code);
            }
        });
    }

    /**
     * filePath String ファイルの場所を表すpath
     * return boolea ファイルが読み取り可能ならtrue, 不可能であればfalse
     */
    private boolean isReadableFile(String filePath) {

        boolean rv = false;
        // ファイルの場所を表すpathがnullまたは""の場合falseを返却
        if (filePath == null || filePath.isEmpty()) {
            return rv;
        }

        // ファイルが読み取り可能か判定する
        File file = new File(filePath);
        if (file.canRead() == false) {
            if (DebugLog.INFO) {
                String path = file.getPath();
                DebugLog.info(FirmwareUpdater.class, "Cannot read " + path + " file.");
            }
        } else {
            rv = true;
        }
        return rv;
    }

    /**
     * ファームウェア・アップデートに必要な項目一覧を受け取り、いずれかの項目が空かどうかを返す。
     *
     * @param inStringList 必須項目一覧
     */
    private boolean hasEmptyValue(String... inStringList) {

        // Returns true on the first null or empty value; an empty argument list gives false.
        for (String text : inStringList) {
            if (text == null || text.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * ファームウェア・ダウンロードの確認ダイアログを表示する
     */
    private void showConfirmDialog() {
        if (DebugLog.DEBUG) {
            DebugLog.debug(FirmwareUpdater.class, "executeFirmwareUpdate  start.");
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // The dialog can be cancelled with the back key, but an outside touch is ignored.
        alertDialogBuilder.setCancelable(true);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.confirm_dialog, null);
        alertDialogBuilder.setView(layout);

        alertDialogBuilder.setMessage(R.string.confirm_firmware_update);

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Fires on every dismissal, including the OK path, so the busy flag is cleared however the
        // dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.setBusy(false);
            }
        });

        final Button okButton = (Button) layout.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Posted so that the dialog is dismissed and the progress indicator shown in order
                // on the UI thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        activity.showProgress(activity.getString(R.string.progress_firmware_update));
                        // Same model rule as startFirmwareUpdate, but the progress indicator is
                        // always shown on this path.
                        updateFirmware(adapter, !(firmwareInfo.getModel().equals("HW-B01") || firmwareInfo.getModel().equals("HW-B01_GL")));
                    }
                });
            }
        });

        final Button cancelButton = (Button) layout.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * アップデートによりアプライアンスに設定されたファームウェアのバージョンを取得する
     *
     * @return アップデートされるファームウェアのバージョン
     */
    public String getUpdateFirmwareVersion() {
        // Once a read succeeds, later changes to firmwareFilePath do not change the returned
        // value.
        if (cachedFirmwareVersion != null) {
            return cachedFirmwareVersion;
        }

        if (!hasFirmwareFile()) {
            return null;
        }

        byte[] bytes = null;
        BufferedInputStream bis = null;

        String version = null;

        try {
            FileInputStream fis = new FileInputStream(firmwareFilePath);
            // Only the first 264 bytes are needed, because the version sits at the end of that
            // header.
            bis = new BufferedInputStream(fis, 264);
            bytes = new byte[264];

            bis.read(bytes, 0, 264);

            // Byte 260 is the major part, byte 261 the minor part, and bytes 262 and 263 a
            // big-endian build number; for example, 01 02 00 0A gives "1.2.10".
            int majorVersion = bytes[260] & 0xFF;
            int minorVersion = bytes[261] & 0xFF;
            int buildVersion = ((bytes[262] & 0xFF) << 8) + (bytes[263] & 0xFF);
            version = String.valueOf(majorVersion) + "." + String.valueOf(minorVersion) + "." + String.valueOf(buildVersion);

            cachedFirmwareVersion = version;
            if (DebugLog.DEBUG) {
                DebugLog.debug(getClass(), "getUpdateFirmwareVersion  version:" + version);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {

                try {
                    bis.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * True only for a non-empty path that File.canRead accepts.
     */
    public boolean hasFirmwareFile() {
        if (isReadableFile(firmwareFilePath)) {
            return true;
        }
        return false;
    }

    /**
     * Must be set before doFirmwareUpdate, startFirmwareUpdate or the confirm dialog reads its
     * model.
     */
    public void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    /**
     * Location of the image read by sendFirmwareImage and by getUpdateFirmwareVersion.
     */
    public void setFirmwareFilePath(String path){
        firmwareFilePath = path;
    }

    /**
     * Reports an error with progress value 0.
     */
    protected void showError(String message) {
        showErrorWithProgress(message, 0);
    }

    /**
     * Dismisses the activity's progress indicator, shows the message, and passes progress to
     * controller.onProgress only after the user acknowledges it.
     */
    protected void showErrorWithProgress(String message, final int progress) {
        activity.dismissProgress();
        activity.showMessage(message, new BaseDialogActivity.MessageListener() {
            @Override
            public void onResult(int action) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
                controller.onProgress(progress);
            }
        });
    }
    /**
     * Entry point of the second phase: it stores the appliance, its adapter and the host address,
     * then continues on the main thread. withoutConfirmation skips the dialog, and
     * withMutualExclusion controls whether the progress indicator is shown on that direct path.
     */
    public void doFirmwareUpdate(ApplianceInfo appliance, final boolean withoutConfirmation, final boolean withMutualExclusion) {
        if (DebugLog.DEBUG) {
            DebugLog.debug(FirmwareUpdater.class, "doFirmwareUpdate  apl:" + String.valueOf(appliance));
        }
        this.appliance = appliance;
        adapter = appliance.deviceLink;
        // The appliance must carry a device link with an address, because the host is read here
        // unconditionally.
        adpHost = adapter.address.getHostAddress();

        // ファームウェアファイルが読取可能かを判定
        if (hasFirmwareFile() == false && (!isB01Model(firmwareInfo.getModel()))) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (controller != null) {
                        if (DebugLog.ERROR) {
                            DebugLog.error(getClass(), "Cannot read to download firmware file.");
                        }
                        String message = activity.getResources().getString(R.string.error_system);
                        showError(message);
                    }
                }
            });
            return;
        }

        // Posted so that the dialog or the progress indicator is always created on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(withoutConfirmation) {
                    startFirmwareUpdate(withMutualExclusion);
                } else {
                    showConfirmDialog();
                }
            }
        });
    }

    /**
     * Entry point of the first phase: it shows a progress message and starts the first of up to
     * three chained downloads.
     */
    public void downloadSettingFile() {
        if (DebugLog.DEBUG) {
            DebugLog.debug(FirmwareUpdater.class, "downloadSettingFile start.");
        }

        final String textPleaseWait = activity.getResources().getString(R.string.progress_get_device_property);
        activity.showProgress(textPleaseWait);
        // The first task names the adapter firmware info file; the follow-up tasks in
        // analyzeSettingFile use URLs instead.
        FirmwareDownloadTask fdt = new FirmwareDownloadTask(adpFirmInfoFileName, this, activity, 0);

        // Set before execute, so the callback parses the first response with the flash layout and
        // chains on from step 1.
        requestType = 1;
        try {
            fdt.execute();
        } catch (IllegalStateException e) {
            // A task that cannot be executed is reported as a system error without any callback.
            final String message = activity.getString(R.string.error_system);
            e.printStackTrace();
            if (DebugLog.WARN) {
                DebugLog.warn(FirmwareUpdater.class, message);
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showError(message);
                }
            });
        }
    }

    /**
     * Parcelable carrier for one firmware entry's model, version, model year, eoj, uri and update
     * minutes.
     */
    public static class FirmwareParcel implements Parcelable {

        /**
         * Fields default to empty strings and 0 until one of the constructors assigns them.
         */
        private String model = "";
        private String version = "";
        private String modelYear = "";
        private String eoj = "";
        private String uri = "";
        private int updateMinute = 0;

        /**
         * Creator required by Parcelable; it rebuilds instances through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<FirmwareParcel> CREATOR
                = new Parcelable.Creator<FirmwareParcel>() {
            public FirmwareParcel createFromParcel(Parcel in) {
                return new FirmwareParcel(in);
            }

            public FirmwareParcel[] newArray(int size) {
                return new FirmwareParcel[size];
            }
        };

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing either method
         * alone would shift every value.
         */
        private FirmwareParcel(Parcel in) {
            model = in.readString();
            version = in.readString();
            modelYear = in.readString();
            eoj = in.readString();
            uri = in.readString();
            updateMinute = in.readInt();
        }

        public FirmwareParcel(String aModel, String aVersion, String aModelYear, String anEoj, String anUri, int anUpdateMinute) {
            super();
            model = aModel;
            version = aVersion;
            modelYear = aModelYear;
            eoj = anEoj;
            uri = anUri;
            updateMinute = anUpdateMinute;
        }

        public String getVersion() {
            return version;
        }

        public String getUri() {
            return uri;
        }

        public String getEoj() {
            return eoj;
        }

        public int getUpdateMinute() { return updateMinute; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes five strings and then one int, matching the read order of the private
            // constructor.
            parcel.writeString(model);
            parcel.writeString(version);
            parcel.writeString(modelYear);
            parcel.writeString(eoj);
            parcel.writeString(uri);
            parcel.writeInt(updateMinute);
        }
    }
}
