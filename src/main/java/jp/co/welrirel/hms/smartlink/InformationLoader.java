/*
 * Downloads an information XML file and turns it into a service notice and a maintenance period.
 * downloadInformation starts a FirmwareDownloadTask with this object as its DownloadListener, and
 * onResult hands the result to analyzeSettingFile. That method validates the XML through
 * checkInformationContents, which fills the maintenanceInfo and serviceInfo fields, then saves the
 * maintenance period and may reset the stored message state. The outcome is posted to the main
 * thread: Callback.onSuccess receives the service notice, or Callback.onError receives the message
 * chosen by sendErrorMessage.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Date;

import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.api.DownloadListener;
import jp.co.welrirel.hms.smartlink.api.FirmwareDownloadTask;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.xmlpull.v1.XmlPullParserException;

public class InformationLoader implements DownloadListener{

    /**
     * Tag and attribute names expected in the downloaded XML; the file name is the one passed to
     * the download task.
     */
    private static String informationFileName = "information.xml";//情報ファイル名
    
    private static String informationsTag = "informations";//情報ファイルのセクションタグ名
    private static String serviceInfoTag = "serviceinfo";//サービスインフォメーションのタグ名
    private static String maintenanceInfoTag = "maintenanceinfo";//定期メンテナンス情報のタグ名

    private static String messageVersionTag = "messageversion";//通知ダイアログのバージョン
    private static String buttonCountTag = "buttoncount";//通知ダイアログのボタン数
    private static String startDateTag = "startdate";//通知対象内容開始日時タグ名
    private static String endDateTag = "enddate";//通知対象内容終了日時タグ名
    private static String messageTag = "message";//通知対象内容タグ名

    /**
     * minVersion is an exclusive lower bound: a serviceinfo version must be above it to pass
     * isValidServiceInfo. maxVersion is the inclusive upper bound that isValidServiceInfo applies
     * to the button count.
     */
    public static int minVersion = 0;//通知ダイアログのバージョンの最小値
    public static int maxVersion = 2;//通知ダイアログのボタン数の最大値

    /**
     * Both fields are replaced at the start of every checkInformationContents call, and filled
     * from the XML only when the whole file passes.
     */
    private InformationInfo maintenanceInfo;//定期メンテナンス情報の内容

    private TimerSchedule serviceInfo;//サービスインフォメーションの内容

    /**
     * Bound to the main looper in the constructor, so callbacks run on the UI thread whichever
     * thread delivers the download result.
     */
    private Handler handler = null;

    private BaseDialogActivity activity;
    private Callback listener;

    public interface Callback {
        void onSuccess(TimerSchedule timerSchedule);
        void onError(String message);
    };

    /**
     * コンストラクタ
     */
    public InformationLoader(BaseDialogActivity activity, Callback listener) {
        this.activity = activity;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * XMLファイルを解析する
     * @param result XML情報
     * @param errorCode リクエスト時のエラーコード
     */
    private void analyzeSettingFile(final String result, final String errorCode) {
        if (DebugLog.traceEnabled) { DebugLog.logDebug(InformationLoader.class, "analyzeSettingFile  xmlString:" + result + ", errorCode:" + errorCode); }

        // errorCode must not be null. Only "000" leads to onSuccess. A file that fails validation
        // becomes ERROR_GENERAL, and any other code passes through to sendErrorMessage.
        String targetErrorCode = errorCode;

        if (errorCode.equals("000")) {//エラーコードが000の場合
            if (true == checkInformationContents(result)) {//メンテナンス情報チェック
                //メンテナンス情報あり
                //メンテナンス情報の保存
                PreferenceStore.setMaintenanceInfo(activity, maintenanceInfo);

                //指定メッセージバージョンがで直前の変更がない場合は表示済削除
                TimerSchedule tShcedule = serviceInfo;
                // The version is read through getHours, as in isValidServiceInfo. Example: stored
                // version 1 and downloaded version 2 give 1 < 2, so the stored state is reset to
                // 2; downloading version 2 again leaves it as is.
                int since = tShcedule.getHours();

                int messageVersion = PreferenceStore.getInformationMessageVersion(activity);//保存されているバージョン
                if (since == minVersion || messageVersion < since) {
                    PreferenceStore.resetInformationMessage(activity, since);
                }
            }
            else {
                //メンテナンス情報なし
                targetErrorCode = ResultCodes.ERROR_GENERAL;//ERROR_GENERALとする
            }
        }

        // Copied into a final local so the posted Runnable can read it.
        final String resultCode = targetErrorCode;

        // UIスレッドの中で呼び出すために
        handler.post(new Runnable() {
            @Override
            public void run() {//完了後に呼び出すメソッドを記載
                // serviceInfo is whatever checkInformationContents left, which is a fresh default
                // object when the file had no serviceinfo element.
                if (resultCode.equals("000")) {
                    listener.onSuccess(serviceInfo);
                }
                else {

                    sendErrorMessage(resultCode);
                }
            }
        });
    }

    /**
     * 文字列中の改行を\nから改行へ
     */
    private String unescapeNewlines(String message) {
        // Turns each two-character sequence backslash-n from the XML attribute into a real line
        // break.
        String result = message.replace("\\n", "\n");
        return result;
    }

    private boolean checkInformationContents(String xmlString)
    {
        if (DebugLog.traceEnabled) { DebugLog.logDebug(InformationLoader.class, "checkInformationContents start."); }

        // Reset first, so a rejected file never leaves values from an earlier download in place.
        maintenanceInfo = new InformationInfo();
        serviceInfo = new TimerSchedule();

        // XMLの内容チェック
        if (xmlString == null || xmlString.isEmpty()) {
            if (DebugLog.warnEnabled) { DebugLog.logError(InformationLoader.class, "checkInformationContents  xmlString is null or empty." + "  xmlString:" + xmlString); }
            return false;
        }

        XmlNodeParser.XmlNode root = null;
        try {
            // Parse errors and a null root both count as invalid content.
            root = XmlNodeParser.parseXml(xmlString);
        }
        catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return false;
        }
        catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        if (root == null) {
            return false;
        }

        XmlNodeParser.XmlNode informations = root.getChildByName(informationsTag);

        if (informations == null) {
            return false;
        }

        InformationInfo tmp_maintenanceInfo = null;
        TimerSchedule tmp_serviceInfo = null;

        // Unknown child tags are logged and skipped; if a known tag repeats, the last valid
        // occurrence wins.
        int childnum = informations.getChildCount();
        for (int index = 0; index < childnum; index++) {
            XmlNodeParser.XmlNode node = informations.getChild(index);

            String tagname = node.getName();

            if (tagname.equals(serviceInfoTag)) {
                int messageVersion = 0;
                int buttonCount = 0;
                try {
                    // Both version and button count must be integers; a non-numeric or missing
                    // value makes parseInt throw and rejects the whole file.
                    messageVersion = Integer.parseInt(node.getAttribute(messageVersionTag));
                    buttonCount = Integer.parseInt(node.getAttribute(buttonCountTag));
                } catch (NumberFormatException e) {
                    e.printStackTrace();

                    return false;
                }

                String startDate = node.getAttribute(startDateTag);
                String endDate = node.getAttribute(endDateTag);
                String message = unescapeNewlines(node.getAttribute(messageTag));

                // An empty start date, end date or message rejects the whole file, not just this
                // entry.
                if (hasEmptyAttribute(startDate, endDate, message)) {
                    if (DebugLog.warnEnabled) { DebugLog.logError(InformationLoader.class, "checkInformationContents  Any attribute is empty."); }
                    return false;
                }

                tmp_serviceInfo  = new TimerSchedule(messageVersion,
                        buttonCount,
                        startDate,
                        endDate,
                        message);

                if(!isValidServiceInfo(tmp_serviceInfo)){
                    return false;
                }
            }
            else {
                if (tagname.equals(maintenanceInfoTag)) {
                    String startDate = node.getAttribute(startDateTag);
                    String endDate = node.getAttribute(endDateTag);
                    String message = unescapeNewlines(node.getAttribute(messageTag));

                    if (hasEmptyAttribute(startDate, endDate, message)) {
                        if (DebugLog.warnEnabled) { DebugLog.logError(InformationLoader.class, "checkInformationContents  Any attribute is empty."); }
                        return false;
                    }

                    // Maintenance entries need only two parsable dates; they carry no version or
                    // button count.
                    tmp_maintenanceInfo = new InformationInfo(startDate, endDate, message);

                    if(!isValidPeriod(tmp_maintenanceInfo)){
                        return false;
                    }
                }
                else {
                    if (DebugLog.infoEnabled) { DebugLog.logWarning(InformationLoader.class, "checkInformationContents  find unknown tag." +  "  tag:" + tagname); }
                }
            }
        }

        if (root != null)
        {
            root.clear();
        }

        // Committed only after every child passed; an element missing from the file leaves its
        // field at the fresh default.
        if(tmp_maintenanceInfo != null){
            maintenanceInfo = tmp_maintenanceInfo;
        }

        if(tmp_serviceInfo != null){
            serviceInfo = tmp_serviceInfo;
        }

        // Also true when the file has neither known element, in which case both fields stay at
        // their defaults.
        return true;
    }

    /**
     * True if any argument is null or empty; with no arguments it returns false.
     */
    private boolean hasEmptyAttribute(String... attributes) {
        for (String attribute : attributes) {
            if (attribute == null || attribute.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 有効な期間サービス情報かチェック
     * @param serviceInfo サービスインフォ
     * @return true:有効、false:無効
     */
    private boolean isValidPeriod(InformationInfo serviceInfo){
        // Valid means both dates parse with parseDateTime; their order is not compared here.
        Date startDt = serviceInfo.parseDateTime(serviceInfo.getStartDate());
        Date endDt = serviceInfo.parseDateTime(serviceInfo.getEndDate());

        return (startDt != null && endDt != null);
    }

    /**
     * 期間有効性、バージョン有効性、ボタン数有効性チェック
     * @param serviceInfo サービスインフォ
     * @return true:有効、false:無効
     */
    private boolean isValidServiceInfo(TimerSchedule serviceInfo){
        if(!isValidPeriod(serviceInfo)){
            return false;
        }

        //バージョン有効性
        int since = serviceInfo.getHours();

        if(since <= minVersion){
            return false;
        }

        //ボタン数有効性
        int total = serviceInfo.getMinutes();

        if((total <= 0) ||
           (total > maxVersion)) {
           return false;
        }

        return true;
    }

    /**
     * DownloadListenerからのコール
     */
    @Override
    public void onResult(String result, String errorCode) {
        // Entry point for the download result; parsing, saving and the handler post all follow
        // from here.
        analyzeSettingFile(result, errorCode);
    }

    /**
     * Informationファイルをダウンロードする
     */
    public void downloadInformation() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(InformationLoader.class, "downloadInformation start.");
        }

        // A new task is created on every call, so each call starts another download.
        AsyncTask<String, Void, Boolean> task = new FirmwareDownloadTask(
                informationFileName, InformationLoader.this, activity, 0);
        try {
            // AsyncTask.execute throws IllegalStateException for a task that is already running or
            // finished. Here that error is reported through the callback on the main thread
            // instead.
            task.execute();
        } catch (IllegalStateException e) {
            final String message = activity.getString(R.string.error_system);

            e.printStackTrace();
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(InformationLoader.class, message);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(message);
                }
            });
        }
    }

    protected void sendErrorMessage(String errorCode) {
		String message = null;

        // A missing file (HTTP not found) is not shown as a failure: onError receives a null
        // message, which callers must accept.
        if (errorCode.equals(String.valueOf(ResultCodes.HTTP_NOT_FOUND))) {
            message = null;
            if (DebugLog.debugEnabled) { DebugLog.logInfo(InformationLoader.class, "sendErrorMessage  Don't exist information file." + "  errorCode:" + errorCode); }
        }
        else {
            // Network and timeout codes get their own messages. Every other code, including
            // ERROR_GENERAL from a rejected file, maps to the system error text.
            if (errorCode.equals(ResultCodes.ERROR_NETWORK)) {
                message = activity.getString(R.string.error_cloud);
                if (DebugLog.warnEnabled) { DebugLog.logError(InformationLoader.class, activity.getString(R.string.error_cloud)); }
            }
            else {
                if (errorCode.equals(ResultCodes.ERROR_TIMEOUT)) {
                    message = activity.getString(R.string.error_timeout);
                    if (DebugLog.warnEnabled) { DebugLog.logError(InformationLoader.class, activity.getString(R.string.error_timeout)); }
                }
                else {
                    message = activity.getString(R.string.error_system);
                    if (DebugLog.warnEnabled) { DebugLog.logError(InformationLoader.class, activity.getString(R.string.error_system)); }
                }
            }
        }
        
        listener.onError(message);
    }
}
