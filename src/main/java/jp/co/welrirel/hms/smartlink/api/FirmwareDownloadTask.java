/*
 * Downloads one URL with an HTTP GET on the AsyncTask background thread and reports the outcome on
 * the main thread through a Handler. In mode 0 the body becomes a UTF-8 string passed to
 * DownloadListener.onResult; in mode 1 the bytes go into a private app file and
 * FirmwareListener.onDownloadResult receives only the error code. doInBackground runs connectHttp,
 * then downloadXml or downloadBin, then closeStreams, which ends by posting the result through
 * finishDownload on success and failure paths alike. errorCode starts as "000" and handleError
 * changes it only while it still holds that value, so the first recorded error is reported.
 */
package jp.co.welrirel.hms.smartlink.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.FirmwareInfo;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.discovery.FirmwareUpdater;

/**
 * ファームウェアダウンロードタスククラス
 *
 */
public class FirmwareDownloadTask extends AsyncTask<String, Void, Boolean>{

    /** 接続タイムアウト */
    private static final int TIMEOUT_CONNECT = 30 * 1000;
    /** 読み込みタイムアウト */
    private static final int TIMEOUT_READ = 30 * 1000;
    /** XML取得モード */
    private static final int MODE_XML = 0;
    /** バイナリ取得モード */
    private static final int MODE_BIN = 1;
    /** エラーコード */
    private String errorCode = "000";
    /** モード指定フラグ */
    private int mode = MODE_XML;
    /** URL */
    private String uri = null;
    /** 入力ストリーム */
    private InputStream inputStream = null;
    /** バッファ付き入力ストリーム */
    private BufferedInputStream bufferedInput = null;
    /** HTTP接続 */
    private HttpURLConnection connection;
    /** 結果ボディー */
    private String body = new String();
    /** 出力ストリーム */
    private FileOutputStream fileOutput = null;
    /** ファイル名 */
    private String fileName = "";
    /** リスナー */
    private DownloadListener settingsListener = null;
    /** リスナー */
    private FirmwareListener firmwareListener = null;
    /** ハンドル */
    private Handler handler = new Handler(Looper.getMainLooper());
    /** Activity */
    private Activity activity = null;

    /**
     * コンストラクタ
     *
     * @param uri リクエストURL
     * @param listener ダウンロードリスナー
     */
    public FirmwareDownloadTask(String uri, DownloadListener listener, Activity activity, int mode) {
        // This constructor leaves firmwareListener null and prefixes
        // FirmwareUpdater.firmwareBaseUrl, so uri is a path relative to that base; pass mode 0,
        // because finishDownload calls settingsListener only in that mode.
        this.uri = FirmwareUpdater.firmwareBaseUrl + uri;
        this.settingsListener = listener;
        this.activity = activity;
        this.mode = mode;
    }
    /**
     * コンストラクタ
     *
     * @param firmwareInfo ファームウェア更新データ
     * @param listener ファームウェアリスナー
     */
    public FirmwareDownloadTask(FirmwareInfo firmwareInfo, FirmwareListener listener, Activity activity, int mode) {
        // This one leaves settingsListener null and takes the full URL and target file name from
        // firmwareInfo, so it needs mode 1; with a null firmwareInfo uri stays null and fileName
        // stays empty.
        if (firmwareInfo != null) {
            this.uri = firmwareInfo.getUrl();
            fileName = firmwareInfo.getFileName();
        }
        this.firmwareListener = listener;
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * HTTP接続(GET)
     */
    private void connectHttp() throws IOException {
        if(DebugLog.traceEnabled) { DebugLog.logDebug(FirmwareDownloadTask.class, "connectHttp start.  mUriString:" + uri); }

        URL url = new URL(uri);
        connection = (HttpURLConnection)url.openConnection();
        connection.setAllowUserInteraction(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("GET");
        // タイムアウト有り
        connection.setReadTimeout(TIMEOUT_READ);
        connection.setConnectTimeout(TIMEOUT_CONNECT);

        // getResponseCode sends the request, following redirects. A ResultCodes.HTTP_NOT_FOUND
        // status records the status number as the mode 0 code; any other non-200 status only
        // cancels, and doInBackground then records ERROR_NETWORK or CODE_DOWNLOAD_ERROR because
        // bufferedInput stays null.
        int status = connection.getResponseCode();
        if (status == ResultCodes.HTTP_NOT_FOUND) {
            if(DebugLog.debugEnabled) { DebugLog.logInfo(FirmwareDownloadTask.class, "connectHttp  Download file couldn't find.  responseCode:" + status); }
            handleError(String.valueOf(status), ResultCodes.CODE_DOWNLOAD_ERROR);
            cancel(true);
        } else if (status != HttpURLConnection.HTTP_OK) {
            if(DebugLog.infoEnabled) { DebugLog.logWarning(FirmwareDownloadTask.class, "connectHttp failed.  responseCode:" + status); }
            cancel(true);
        } else {
            inputStream = connection.getInputStream();
            bufferedInput = new BufferedInputStream(inputStream, 1024);
            if (mode == MODE_BIN) {
                // The file is opened only after a 200 response, so failed requests create no file;
                // MODE_PRIVATE overwrites an existing file of the same name.
                fileOutput = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * エラー処理
     * @param errorCode1 : xmlの場合のエラーコード
     * @param errorCode2 : binの場合のエラーコード
     */
    private void handleError(String errorCode1, String errorCode2) {
        if(DebugLog.traceEnabled) { DebugLog.logDebug(FirmwareDownloadTask.class, "doAfterException  xmlModeErrorCode:" + errorCode1 + ", binModeErrorCode:" + errorCode2); }

        // Later calls leave an already set code alone. Mode 0 also clears body, and mode 1 deletes
        // the file so no partial download is left under fileName.
        if (errorCode.equals("000")) {
            if (mode == MODE_XML) {
                errorCode = errorCode1;
                body = "";
            } else {
                errorCode = errorCode2;
                activity.deleteFile(fileName);
            }
        }
    }

    /**
     * bin取得
     * @throws IOException
     */
    private void downloadBin() throws IOException {
        if (DebugLog.traceEnabled) { DebugLog.logDebug(FirmwareDownloadTask.class, "downloadBin start."); }

        int remLen = -1;
        final int defaultBufSize = 1024;
        byte[] buffer = new byte[defaultBufSize];

        // Each chunk is written before cancellation is checked, so a cancelled download stops
        // after at most one more 1024-byte chunk.
        while ((remLen = bufferedInput.read(buffer)) != -1) {
            fileOutput.write(buffer, 0, remLen);
            if (isCancelled()) {
                break;
            }
        }
    }

    /**
     * xml取得
     * @throws IOException
     */
    private void downloadXml() throws IOException {
        if (DebugLog.traceEnabled) { DebugLog.logDebug(FirmwareDownloadTask.class, "downloadXml start."); }

        int remLen = -1;
        final int defaultBufSize = 1024;
        byte[] buffer = new byte[defaultBufSize];
        ByteArrayOutputStream byteArraybyteOutput = new ByteArrayOutputStream();

        while ((remLen = bufferedInput.read(buffer)) != -1) {
            byteArraybyteOutput.write(buffer, 0, remLen);
            if (isCancelled()) {
                body = "";
                return;
            }
        }
        // Decoding the whole buffer once, rather than each chunk, keeps UTF-8 characters that
        // straddle a 1024-byte boundary intact.
        body = byteArraybyteOutput.toString("UTF-8");
    }

    /**
     * ダウンロード完了
     */
    private void finishDownload() {
        if(DebugLog.traceEnabled) { DebugLog.logDebug(FirmwareDownloadTask.class, "finishDownload start."); }

        if (mode == MODE_XML) {
            // Posting to the main-looper Handler runs the listener on the UI thread; body and
            // errorCode are read when the Runnable runs, after doInBackground has set them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    settingsListener.onResult(body, errorCode);
                }
            });
        } else if (mode == MODE_BIN){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    firmwareListener.onDownloadResult(errorCode);
                }
            });
        } else {
            if(DebugLog.infoEnabled) { DebugLog.logWarning(FirmwareDownloadTask.class, "finishDownload  mMode is incorrect mode.  mMode:" + mode); }

            // For any other mode the code becomes ERROR_GENERAL and goes to whichever listener the
            // constructor set.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    errorCode = ResultCodes.ERROR_GENERAL;
                    if (settingsListener != null) {
                        settingsListener.onResult("", errorCode);
                    } else if (firmwareListener != null){
                        firmwareListener.onDownloadResult(errorCode);
                    } else {
                        if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), "finishDownload  mSettingListener and mFirmwareListener are null."); }
                    }
                }
            });
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean ret = false;
        // 接続処理で例外が発生しなかったか
        boolean connected = true;
        // cancel(true) in each handler makes isCancelled true, so the read step below is skipped
        // and the else branch records its error unless one is already set.
        try {
            connectHttp();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            cancel(true);
            connected = false;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so it must be caught before it; it is the
            // only connection failure with its own code, ERROR_TIMEOUT in mode 0.
            e.printStackTrace();
            cancel(true);
            handleError(ResultCodes.ERROR_TIMEOUT, ResultCodes.CODE_DOWNLOAD_ERROR);
            connected = false;
        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
            connected = false;
        }

        if (bufferedInput != null && !isCancelled()) {
            try {
                if (mode == MODE_XML) {
                    downloadXml();
                } else {
                    downloadBin();
                }
                ret = connected;
            } catch (IOException e) {
                e.printStackTrace();
                // Read failures report ERROR_NETWORK in mode 0 and ERROR_GENERAL in mode 1, where
                // handleError also deletes the file.
                handleError(ResultCodes.ERROR_NETWORK, ResultCodes.ERROR_GENERAL);
            }
        } else {
            if(DebugLog.infoEnabled) { DebugLog.logWarning(FirmwareDownloadTask.class, "doInBackground error.  mBufferedInputStream:" + String.valueOf(bufferedInput) + ", isCancelled:" + isCancelled()); }
            handleError(ResultCodes.ERROR_NETWORK, ResultCodes.CODE_DOWNLOAD_ERROR);
            ret = connected;
        }
        try {
            // Runs after both the success and the failure branches, so the connection and file are
            // closed and the listener is notified whether or not the download worked.
            closeStreams();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * ストリームを閉じる
     */
    private void closeStreams() throws IOException {
        if (fileOutput != null) {
            fileOutput.flush();
            fileOutput.close();
        }
        if (bufferedInput != null) {
            bufferedInput.close();
        }
        if (connection != null) {
            connection.disconnect();
        }
        // Marking the task cancelled here means AsyncTask calls onCancelled instead of
        // onPostExecute; both are empty, so the posted listener call is the only result callers
        // see.
        cancel(true);
        finishDownload();
    }

    /**
     * URLセッター
     * @param url
     */
    public void setUri(String url) {
        // Replaces the whole URL without the base prefix; call it before execute, since
        // connectHttp reads uri on the background thread.
        uri = url;
    }
}
