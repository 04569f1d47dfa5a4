package jp.co.welrirel.hms.smartlink;

import android.app.Dialog;
import android.os.Bundle;

/**
 * クライアントがダイアログ操作結果の処理を実装するインターフェースです。
 * <p>
 * Activityに実装することで、ダイアログ表示を介した操作結果を処理するコールバックとなります。
 * </p>
 */
public interface DialogCallback {

	/**
	 * アプリケーションが必要とするダイアログを生成します。
	 * @param id ダイアログ種別ID
	 * @param params ダイアログ毎に設定するパラメータの保持オブジェクト
	 * @return ダイアログの実体
	 */
    public Dialog createDialog(int id, Bundle params);

    /**
     * ダイアログで発生したユーザ操作イベントを処理するコールバック
     * @param id ダイアログ種別ID
     * @param dialog イベントを処理対象となるダイアログのインスタンス
     * @param params ダイアログで生じたユーザ操作での抵触内容等の情報を含む
     */
    public void onDialogAction(int id, Dialog dialog, Bundle params);

}
