/*
 * Hosts the access point list flow. On first creation it places a WlanApListFragment in the
 * container, using the mode and appliance name from the launching intent. The fragment later calls
 * startHostInfoResult, which opens the host-info result screen for a result. onActivityResult then
 * either rebuilds the list in manual selection mode when that screen was cancelled, or finishes
 * this activity with RESULT_OK. Back presses are forwarded to visible fragments that implement
 * BaseFragment.Listener instead of using the default back handling.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.request.HostInfo;
import app.wifi.debug.DebugFlags;

import java.util.List;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.android.cocoro.wlanap.view.GetHostInfoResultActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

public class WlanAPListActivity extends AppCompatActivity implements WlanApListFragment.OnListInteractionListener {

    public static final String logTag = WlanAPListActivity.class.getSimpleName();

    public static final String EXTRA_KEY_TRANSIT_FROM = "extra_key_transit_from";

    public static final String EXTRA_KEY_APPLIANCE_NAME = "extra_key_applianceName";

    private static final int REQUEST_CHECK_HOST_INFO = 103;

    private int transitFrom;

    private String applianceName;

    /**
     * transitFrom must be an ApListMode ordinal, because onCreate defaults to one and the fragment
     * compares against ordinals.
     */
    public static Intent createIntent(Context packageContext, int transitFrom, String applianceName) {
        Intent intent = new Intent(packageContext, WlanAPListActivity.class);
        intent.putExtra(EXTRA_KEY_TRANSIT_FROM, transitFrom);
        intent.putExtra(EXTRA_KEY_APPLIANCE_NAME, applianceName);
        return intent;
    }
    /**
     * Static, so it is shared by all instances; the list fragment only reads it for logging in
     * ALL_AP mode.
     */
    public static WifiConfiguration savedWifiConfig = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_wlan_aplist);

        // Without the extra, the first enum constant is used, so the default ordinal is 0.
        this.transitFrom =
                getIntent().getIntExtra(EXTRA_KEY_TRANSIT_FROM, WlanApListFragment.ApListMode.ONLY_SHARP_AP_AUTO.ordinal());
        this.applianceName = getIntent().getStringExtra(EXTRA_KEY_APPLIANCE_NAME);

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(
                    R.id.fragment_container,
                    WlanApListFragment.newInstance(transitFrom, applianceName),
                    WlanApListFragment.logTag);
            fragmentTransaction.commit();
        }
    }

    /**
     * 選択・検出したホームアプライアンスからのレスポンス情報の問い合わせ結果画面へ遷移する
     * @param hostInfo 選択・検出したホームアプライアンスのホスト情報
     */
    public void startHostInfoResult(HostInfo hostInfo) {

        // The request code routes the returned result to the REQUEST_CHECK_HOST_INFO case in
        // onActivityResult.
        startActivityForResult(GetHostInfoResultActivity.newIntent(this,hostInfo),REQUEST_CHECK_HOST_INFO );
    }

    @Override
    public void onListFragmentInteraction() {

        if (DebugFlags.logging) {
            Log.d(logTag, "onListFragmentInteraction");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (DebugFlags.logging) {
            Log.d(logTag, "askPermissionDialogResults: request=" + request + ", result=" + result);
        }
        switch (request) {

            case REQUEST_CHECK_HOST_INFO:
                if (result == RESULT_CANCELED) {

                    // 結果画面がキャンセルされた場合はWLANアクセスポイント選択画面に戻る

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // Replaces the current fragment with a new list in the SELECT mode. The user
                    // then picks an access point by hand instead of reconnecting automatically to
                    // the first match.
                    fragmentTransaction.replace(R.id.fragment_container,
                            WlanApListFragment.
                                    newInstance(WlanApListFragment.ApListMode.ONLY_SHARP_AP_SELECT.ordinal(), this.applianceName),
                            WlanApListFragment.logTag);
                    fragmentTransaction.addToBackStack(null);
                    // This runs from onActivityResult, where state may already be saved and a
                    // plain commit can throw IllegalStateException.
                    fragmentTransaction.commitAllowingStateLoss();

                } else if (result == RESULT_OK) {

                    // 結果画面がOKで閉じられた場合は本画面を終了
                    setResult(RESULT_OK);
                    // The RESULT_OK set just above reaches this activity's own caller once it
                    // finishes.
                    finish();

                } else {
                    if (DebugFlags.logging) {
                        Log.d(logTag, "No Operation maybe occured.");
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back stack is not popped here. Each visible
        // listener fragment decides what back means; the list fragment, for example, asks for
        // confirmation.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment f : list) {
            if (f != null && f instanceof BaseFragment.Listener && f.isVisible()) {
                ((BaseFragment.Listener)f).onDismissed();
            }
        }
    }
}
