/*
 * Works out the app's region string, offers the region checks the screens use, and runs the
 * cleanup for going back to the home screen. The region comes from the Application when it
 * implements RegionProvider, and otherwise defaults to "air_asean". returnToHome first clears the
 * process-wide network binding and resets saved networks through WifiHelper. It then hands the
 * region-specific navigation to the provider.
 */
package app.wifi;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.Toast;

import app.wifi.debug.DebugFlags;

public class RegionHelper {

    /**
     * 各Regionアプリ毎のカスタマイズが必要な時のためのインタフェース。 各RegionアプリのApplicationクラスでこのインタフェースを実装すれ ばこのライブラリのゲッターから呼び出し可能。
     */
    public interface RegionProvider {
        /**
         * The returned region may be null; every is...Region check below then returns false.
         */
        public String getRegion();
        public void onReturnToHome(Context context,int RegionCode);
    }

    /**
     * 各Regionでカスタマイズされ た際にリージョンの条件判定に使用 してください。
     */
    public static String getRegion(Context context) {
        Application app = (Application) context.getApplicationContext();
        String region;
        // アプリケーションが RegionProvider を実装している場合は
        // インタフェースのメソッド実装を呼び出してリージョン情報を取得する。
        if (app instanceof RegionProvider) {
            region = ((RegionProvider) app).getRegion();
        } else {
            // Without a provider every check runs as "air_asean": isNonAirRegion returns true, and
            // the Egypt and Taiwan/NA checks return false.
            region = "air_asean";
        }
        return region;
    }

    /**
    * Non Air region.
    */
    public static boolean isNonAirRegion(Context context){
        String region = getRegion(context);
        // Returns true for any non-null region other than exactly "air", including the default
        // "air_asean".
        return region != null && !region.equals("air");
    }

    /**
     * Egypt region.
     */
    public static boolean isEgyptRegion(Context context) {
        String region = getRegion(context);
        return region != null && region.equals("air_egypt");
    }

    /**
     * Returns true if region is Na or is Taiwan.
     */
    public static boolean isTaiwanOrNaRegion(Context context) {
        String region = getRegion(context);
        return region != null && (region.equals("air_taiwan") || region.equals("air_na"));
    }

    /**
     * ホーム画面に戻る際にBindNetworkを解除する
     */
    public static void returnToHome(Context context, int RegionCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clearing the process default network removes the binding that sent this process's
            // traffic over one chosen network, so later connections use the system default network
            // again.
            if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            try {
                // The network reset only runs on Lollipop and later. An IllegalArgumentException,
                // which can come from unregistering a callback ConnectivityManager does not know,
                // is logged so the return to home still goes ahead.
                WifiHelper.resetNetworks(context.getApplicationContext());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Application app = (Application) context.getApplicationContext();
        // アプリケーションが RegionProvider を実装している場合は
        // インタフェースのメソッド実装を呼び出し、リージョン依存の処理は、カスタマイズ側に委ねる。
        if (app instanceof RegionProvider) {
            ((RegionProvider) app).onReturnToHome(context,RegionCode);
        } else {
			// 動作確認用
	        if (DebugFlags.logging) {
            // Without a provider nothing navigates. A toast is shown only when debug logging is
            // on.
            Toast.makeText(context, "ホーム画面に戻ります", Toast.LENGTH_SHORT).show();
	        }
        }
    }
}
