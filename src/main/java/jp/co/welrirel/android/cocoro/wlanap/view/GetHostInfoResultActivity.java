/*
 * Hosts the host-information result screen: newIntent packs four HostInfo values into string
 * extras, and onCreate reads them back and, on first creation only, places a
 * GetHostInfoResultFragment built from them into fragment_container. The activity does not handle
 * back presses itself; it passes them to whichever visible fragment implements
 * BaseFragment.Listener.
 */
package jp.co.welrirel.android.cocoro.wlanap.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.request.HostInfo;
import app.wifi.debug.DebugFlags;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * ホスト情報取得結果画面Activity.
 */
public class GetHostInfoResultActivity extends AppCompatActivity {

    /** ログ出力用タグ. */
    public static final String TAG = GetHostInfoResultActivity.class.getSimpleName();

    /**
     * インテントを生成する.
     *
     * @param context コンテキスト
     * @param hostInfo ホスト情報
     *
     * @return インテント
     */
    public static Intent newIntent(final Context context, final HostInfo hostInfo) {
        // The extra keys here must match those read in onCreate; a mismatched key gives null for
        // that value in the fragment.
        final Intent intent = new Intent(context, GetHostInfoResultActivity.class);
        intent.putExtra("extra_key_eoj", hostInfo.getEoj());
        intent.putExtra("extra_key_produce_name", hostInfo.getProduceName());
        intent.putExtra("extra_key_mac", hostInfo.getMac());
        intent.putExtra("extra_key_ssid", hostInfo.getSsid());
        return intent;
    }

    @Override
    public void onBackPressed() {
        if (DebugFlags.logging) {
            Log.d(TAG, "onBackPressed.");
        }

        // super.onBackPressed is not called, so the back key never pops the stack or finishes the
        // activity directly. Each visible listener fragment gets onDismissed and decides, which
        // for GetHostInfoResultFragment means showing its confirmation dialog.
        for (final Fragment fragment
                : this.getSupportFragmentManager().getFragments()) {
            if (fragment != null
                    && fragment instanceof BaseFragment.Listener
                    && fragment.isVisible()) {
                ((BaseFragment.Listener) fragment).onDismissed();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wlan_aplist);

        final Intent intent = getIntent();
        final String eoj = intent.getStringExtra("extra_key_eoj");
        final String produceName
                = intent.getStringExtra("extra_key_produce_name");
        final String mac = intent.getStringExtra("extra_key_mac");
        final String ssid = intent.getStringExtra("extra_key_ssid");

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment with its arguments, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(
                    R.id.fragment_container,
                    GetHostInfoResultFragment.newInstance(eoj, produceName, mac, ssid),
                    GetHostInfoResultFragment.TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

}
