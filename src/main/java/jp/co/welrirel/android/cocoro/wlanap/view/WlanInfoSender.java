package jp.co.welrirel.android.cocoro.wlanap.view;

import android.content.Context;
import android.util.Log;

import app.request.GetRsaPubKeyCallback;
import app.request.HostInfoClient;
import app.request.RsaCipher;
import app.request.SetWlanInfoCallback;

import app.wifi.ErrorCodes;
import app.wifi.WifiHelper;
import app.wifi.debug.DebugFlags;

import java.security.Key;

import jp.co.welrirel.android.cocoro.wlanap.common.UiMessage;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * Wi-Fi接続情報送信.
 */
public class WlanInfoSender implements WlanSettingPresenter {

  /**
   * logger tag.
   */
  public static final String TAG = WlanInfoSender.class.getSimpleName();

  /**
   * 呼び出し元Viewインスタンス.
   */
  private final WlanSettingView view;

  /**
   * ホスト情報接続通知クライアント.
   */
  private final HostInfoClient client;

  /**
   * コンテキスト.
   */
  private final Context context;

  /**
   * SSID.
   */
  private String ssid;

  /**
   * パスワード.
   */
  private String password;

  /**
   * セキュリティ方式.
   */
  private String security;

  /**
   * 公開鍵.
   */
  Key publicKey;

  /**
   * コンストラクタ.
   *
   * @param context context
   * @param view view
   */
  public WlanInfoSender(final Context context, final WlanSettingView view) {
    this.context = context;
    this.view = view;
    client = new HostInfoClient();
  }

  @Override
  public void setWlanInfo(String ssid, String password, String security) {
    this.ssid = ssid;
    this.password = password;
    this.security = security;
  }

  /**
   * 何もしない.
   */
  @Override
  public void detach() {

  }

  /**
   * 公開鍵取得から送信処理を開始する.
   */
  @Override
  public void sendWlanInfo() {

    client.getRsaPubKey(new GetRsaPubKeyListener());

  }

  /**
   * Send cipher text (Wi-Fi password) to AP-CP
   *
   * @param ssid ssid
   * @param password password
   * @param security security
   * @param key public key
   */
  public void sendWlanInfo(String ssid, String password, String security, Key key) {

    view.showProgress(R.string.aplib_progress_sending);
    client.setWlanInfo(new SetWlanInfoListener(), ssid, password, security, key);
  }

  /**
   * Callback for wifi info send result
   */
  private class SetWlanInfoListener implements SetWlanInfoCallback {

    /**
     * 接続情報送信失敗時.
     *
     * @param reqid reqid
     * @param code code
     * @param message message
     */
    @Override
    public void onFailure(final String reqid, final int code, final String message) {
      // 接続情報送信失敗
      // UI側の接続情報送信失敗時に遷移元に戻す機能やメッセージ表示する
      view.onSendFailed();
      // プログレスを隠す
      view.dismissProgress(R.string.aplib_progress_sending);
      // DEBUG
      if (DebugFlags.logging) {
        String errorMessage = "SetWlanInfo 失敗:" + code + ", " + message;
        Log.d(TAG, errorMessage);
        view.showUiMessage(new UiMessage(UiMessage.Kind.TOAST, errorMessage));
      }
      // WLAN設定をリセットする。
      WifiHelper.resetNetworks(context);
    }

    /**
     * 即時応答成功時.
     *
     * @param reqid reqid
     */
    @Override
    public void onComplete(final String reqid) {
      if (DebugFlags.logging) {
        Log.d(TAG, "---- SetWlanInfoListener#onComplete ----");
      }
      // 接続情報送信完了
      // UI側の完了処理
      view.onSendSucceeded();
      // プログレスを隠す
      view.dismissProgress(R.string.aplib_progress_sending);
      // WLAN設定をリセットする。
      WifiHelper.resetNetworks(context);
    }

    /**
     * 接続情報送信キャンセル時.
     *
     * @param id id
     */
    @Override
    public void onCancel(final String id) {
      // UI側のキャンセル処理
      view.onSendFailed();
      // プログレスを隠す
      view.dismissProgress(R.string.aplib_progress_sending);
      // DEBUG
      if (DebugFlags.logging) {
        String errorMessage = "SetWlanInfo キャンセル:";
        Log.d(TAG, errorMessage);
        view.showUiMessage(new UiMessage(UiMessage.Kind.TOAST, "SetWlanInfo キャンセル"));
      }
      // WLAN設定をリセットする。
      WifiHelper.resetNetworks(context);
    }
  }

  /**
   * Callback for RSA public key retrieval
   */
  private class GetRsaPubKeyListener implements GetRsaPubKeyCallback {

    /**
     * 公開鍵取得失敗時.
     *
     * @param requestId requestId
     * @param errorCode errorCode
     * @param message message
     */
    @Override
    public void onFailure(String requestId, int errorCode, String message) {
      if (DebugFlags.logging) {
        Log.d(TAG, "GetRsaPubKey失敗:" + errorCode + ", " + message);
      }
      // UI側の公開鍵取得失敗時に遷移元に戻す機能やメッセージ表示する
      view.onRsaPubFailed(errorCode, message);
    }

    /**
     * 公開鍵取得成功時.
     *
     * @param reqId reqId
     * @param keyBytes keyBytes
     */
    @Override
    public void onSuccess(String reqId, byte[] keyBytes) {
      if (DebugFlags.logging) {
        Log.d(TAG, "GetRsaPubKey成功" + reqId);
      }
      publicKey = new RsaCipher().decodePublicKey(keyBytes);

      if (publicKey == null) {
        // 鍵生成に失敗
        reportEncryptionError(1, ErrorCodes.ERROR_GENERIC);
        return;
      } else {
        // 接続情報を送信する
        sendWlanInfo(ssid, password, security, publicKey);
      }

    }

    /**
     * Notify error to view
     *
     * @param errorCode errorCode
     * @param message message
     */
    public void reportEncryptionError(int errorCode, String message) {
      view.onEncryptionFailed(errorCode, message);
    }

    /**
     * 公開鍵取得キャンセル時.
     *
     * @param id id
     */
    @Override
    public void onCancel(final String id) {
      if (DebugFlags.logging) {
        Log.d(TAG, "GetRsaPubKeyキャンセル");
      }
      // View側へキャンセルを通知する
      view.detach();
    }
  }
}
