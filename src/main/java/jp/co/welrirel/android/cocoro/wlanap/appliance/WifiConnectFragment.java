/*
 * Screen where the user picks the air-conditioner or air-cleaner card before setup moves on to an
 * ApplianceWebFragment. Its arguments carry routerKind. For "noWps" the screen requests location
 * permission on Android 6 and later, checks that a location provider is on, and shows a support
 * check unless the region hides it. Dialogs are opened with request codes, and their button
 * results return through onActivityResult: 3 for location off, 5 for the rationale, 6 for
 * permission denied and 2 for the support page. Permission results return through
 * onRequestPermissionsResult with code 4. viewVisible lets a restart without a new view ask for
 * permission again.
 */
package jp.co.welrirel.android.cocoro.wlanap.appliance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.wifi.RegionHelper;
import app.wifi.WifiHelper;
import app.wifi.debug.DebugFlags;
import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.ConfirmDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.MessageDialogFragment;
import jp.co.welrirel.android.cocoro.wlanap.common.PermissionRequester;
import jp.co.welrirel.hms.smartlink.asean.R;

public class WifiConnectFragment extends BaseFragment implements View.OnClickListener,
        PermissionRequester.PermissionCallback, BaseFragment.Listener {

    public static final String TAG = WifiConnectFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host activity. The cast there means the host must be an
     * ApplianceMainActivity.
     */
    private BaseFragment.Navigator listener;

    /**
     * Set true by onCreateView and onResume and false by onPause. onStart requests permission
     * again only while it is false.
     */
    private boolean viewVisible;

    /**
     * Read from the fragment arguments in onCreateView. "noWps" selects the permission and support
     * path, and any other value gets the WPS title. The argument must be present, because calling
     * equals on a null routerKind throws.
     */
    private String routerKind;

    /**
     * One requester is reused; setActivity and setCallback are called again before every
     * requestPermissions.
     */
    final PermissionRequester permissionHelper = new PermissionRequester();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_appliance_select, container, false);

        // The cards are CardView instances held as FrameLayout, which CardView extends.
        FrameLayout airCondButton = (CardView) view.findViewById(R.id.air_conditioner_card);
        FrameLayout cleanerButton = (CardView) view.findViewById(R.id.air_cleaner_card);
        airCondButton.setOnClickListener(this);
        cleanerButton.setOnClickListener(this);

        setHasOptionsMenu(true);
        // Taiwan and NA hide the air-conditioner card and Egypt hides the cleaner card. The
        // default "air_asean" region shows both.
        if (RegionHelper.isTaiwanOrNaRegion(getContext())) {
            airCondButton.setVisibility(View.GONE);
        }
        if (RegionHelper.isEgyptRegion(getContext())) {
            cleanerButton.setVisibility(View.GONE);
        }
        routerKind = getArguments().getString("routerKind");

        final Button checkSupport = (Button) view.findViewById(R.id.check_support_button);
        TextView textView = (TextView) view.findViewById(R.id.check_support_text);

        // 各種設定
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((ApplianceMainActivity) getActivity()).setSupportActionBar(toolbar);
        ((ApplianceMainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (routerKind.equals("noWps")) {
            toolbar.setTitle(R.string.aplib_title_no_wps);
            checkSupport.setOnClickListener(this);
            // Android 6以降は位置情報の権限要求
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionHelper.setActivity(getActivity());
                permissionHelper.setCallback(this);
                permissionHelper.requestPermissions();
            }
            // air_taiwan / air_na / air_egypt リージョンは非表示
            String region = RegionHelper.getRegion(getContext());
            // The literals are on the left of equals, so a null region simply fails every
            // comparison and the support controls stay visible.
            if ("air_taiwan".equals(region)
                    || "air_na".equals(region)
                    || "air_egypt".equals(region)) {
                textView.setVisibility(View.GONE);
                checkSupport.setVisibility(View.GONE);
            }
        } else {
            toolbar.setTitle(R.string.aplib_title_wps);
            textView.setVisibility(View.GONE);
            checkSupport.setVisibility(View.GONE);
        }

        viewVisible = true;

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            listener.setup();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (DebugFlags.logging) {
            Log.d(TAG, "This fragment is paused here.");
        }

        // Dismiss dialogs
        ConfirmDialogFragment.dismissAll(getActivity());

        // Clearing the flag makes onStart run the permission request again if the screen comes
        // back without a new view.
        viewVisible = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        int permissionsLength = 0;
        switch (requestCode) {
            // Code 4 is the request code that onPermissionDenied and the rationale dialog's
            // continue path use with requestPermissions.
            case 4:
                permissionsLength = PermissionRequester.PERMISSIONS.length;
                // Only the first grant result is checked. Once it is granted, open dialogs are
                // closed and the location provider check follows.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ConfirmDialogFragment.dismissAll(getActivity());
                    // 位置情報の有効チェック
                    checkLocationEnabled();
                } else {
                    for (int i = 0; i < permissionsLength; ++i) {
                        showLocationPermissionDialog();
                        ConfirmDialogFragment.dismissAll(getActivity());
                    }
                }
                break;
            default:
                // 対象外の権限付与結果
                if (DebugFlags.logging) {
                    Log.d(TAG, "un-supported action.");
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!viewVisible) {
            viewVisible = true;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        if (DebugFlags.logging) {
            Log.d(TAG, "---- onStart ----");
        }

        // ビューを再生成せずに再開した場合は権限を再確認する
        if (!viewVisible) {
            if (DebugFlags.logging) {
                Log.d(TAG, "This fragment is reloaded.");
            }
            // Only the "noWps" path needs location, so a WPS screen is not checked again on
            // restart.
            if (routerKind.equals("noWps")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionHelper.setActivity(getActivity());
                    permissionHelper.setCallback(this);
                    permissionHelper.requestPermissions();
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if (DebugFlags.logging) {
            Log.d(TAG, "---- onStop ----");
        }
    }

    @Override
    public void onGranted() {
        // Dismiss dialogs
        ConfirmDialogFragment.dismissAll(getActivity());
        checkLocationEnabled();
    }

    public void checkLocationEnabled() {
            Activity activity = getActivity();
        getContext();
        LocationManager locationManager =
                (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as off only when both the GPS and the network provider are off; either
        // one being on is enough, and then no dialog is shown. The dialog uses code 3, which is
        // handled in onActivityResult.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // GPSオフの場合
        if (!gpsEnabled && !networkEnabled) {
            // ダイアログを表示してGPSを有効にするよう促す。
            ConfirmDialogFragment.show(this,
                    3,
                    getString(R.string.aplib_location_off_title),
                    getString(R.string.aplib_location_off_message),
                    getString(R.string.aplib_common_go_settings),
                    getString(R.string.aplib_common_close));
        }
    }

    public void showLocationPermissionDialog() {
        // Code 6: the settings button opens this app's details page through openAppSettings, and
        // cancel closes the dialogs and steps back.
        ConfirmDialogFragment.show(this,
                6,
                getString(R.string.aplib_permission_denied_title),
                getString(R.string.aplib_permission_denied_message),
                getString(R.string.aplib_common_go_settings),
                getString(R.string.aplib_common_close));
    }

    public void openSupportPage() {
        String url;
        // "air_asean" gets its own support page; every other region, including null, gets the page
        // for regions where the service is not offered.
        String region = RegionHelper.getRegion(getContext());
        if ("air_asean".equals(region)) {
            url = "http://global.vendor.example/smartapp/air/support/index.html";
        } else {
            url = "http://www.vendor.example/support/cloud/air/unavailable.html";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onPermissionDenied() {
        // Permission not yet granted and no rationale to show: request it with code 4, and the
        // answer arrives in onRequestPermissionsResult.
        requestPermissions(PermissionRequester.PERMISSIONS, 4);
    }

    public void openAppSettings(String action) {
        Intent intent = new Intent(action);
        try {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (DebugFlags.logging)
                Log.d("package", getActivity().getPackageName());
            // The "package:" URI aims the settings action at this app. The request uses code 7,
            // which has no case of its own in onActivityResult and goes to the default branch. If
            // no activity handles the action, the exception is logged and ignored.
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, 7);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismissed() {
        // Reached from ApplianceMainActivity.onBackPressed when this fragment handles the back
        // press.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int targetId = view.getId();

            // The support button only has a listener on the "noWps" path. Any other click falls
            // through to the else branch and is treated as a card choice.
            if (targetId == R.id.check_support_button && routerKind.equals("noWps")) {
                if (DebugFlags.logging) {
                    Log.d(TAG, "check no support");
                }
                String message;
                String title;
                String region = RegionHelper.getRegion(getContext());
                // The ASEAN message lists six items under the air conditioner text. Other regions
                // list three items under the air conditioner and two under the air purifier, the two
                // texts that ResultCodeParser returns for the error codes 30 and 35.
                if ("air_asean".equals(region)) {
                    message = getString(R.string.aplib_appliance_air_conditioner)
                            + "\n　" + getString(R.string.aplib_asean_support_item1)
                            + "\n　" + getString(R.string.aplib_asean_support_item2)
                            + "\n　" + getString(R.string.aplib_asean_support_item3)
                            + "\n　" + getString(R.string.aplib_asean_support_item4)
                            + "\n　" + getString(R.string.aplib_asean_support_item5)
                            + "\n　" + getString(R.string.aplib_asean_support_item6);
                    title = getString(R.string.aplib_support_dialog_title);
                } else {
                    message = getString(R.string.aplib_appliance_air_conditioner)
                            + "\n　" + getString(R.string.aplib_support_item1)
                            + "\n　" + getString(R.string.aplib_support_item2)
                            + "\n　" + getString(R.string.aplib_support_item3)
                            + "\n" + getString(R.string.aplib_appliance_air_purifier)
                            + "\n　" + getString(R.string.aplib_support_item4)
                            + "\n　" + getString(R.string.aplib_support_item5);
                    title = getString(R.string.aplib_support_dialog_title);
                }
                message = message  + "\n\n\n" + getString(R.string.aplib_support_footer);
                showConfirm(this,
                    title, message, getString(R.string.aplib_button_support_page), getString(R.string.aplib_common_close));
            } else {
                // The flow only moves on when WifiHelper.isWifiConnected holds, and that also
                // accepts any connected network while Wi-Fi is switched on. Otherwise a message
                // dialog with code 1 is shown.
                if (WifiHelper.isWifiConnected(getActivity().getApplicationContext())) {
                    ApplianceWebFragment webFragment = new ApplianceWebFragment();
                    Bundle bundle = new Bundle();
                    String buttonKind;
                    // Any id other than the cleaner card becomes "airCond".
                    if (targetId == R.id.air_cleaner_card) {
                        buttonKind = "airClean";
                    } else {
                        buttonKind = "airCond";
                    }
                    bundle.putString("buttonKind", buttonKind);
                    bundle.putString("routerKind", routerKind);
                    // The bundle carries buttonKind and routerKind on to the web fragment, and the
                    // host then shows it through attachTo.
                    webFragment.setArguments(bundle);
                    listener.attachTo(webFragment);
                } else {
                    MessageDialogFragment.show(this,
                            1,
                            R.string.aplib_no_wifi_message);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Wi-Fiがオフの場合
                if (DebugFlags.logging) {
                    Log.d(TAG, "Wi-Fi is off.");
                }
                break;
            case 3:
                // OK on the location-off dialog opens the location settings and returns early. Any
                // other result runs the step below instead.
                if (resultCode == Activity.RESULT_OK) {
                    // 位置情報の設定画面を開く
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    return;
                }
                // キャンセル時は前の画面に戻る
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case 6:
                // 位置情報許可してない場合
                if (resultCode == Activity.RESULT_OK) {
                    // Returning early skips the dismiss-and-back step, so this screen stays under
                    // the settings page.
                    openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    return;
                } else {
                    ConfirmDialogFragment.dismissAll(getActivity());
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case 5:
                // 位置情報許可してない場合
                if (resultCode == Activity.RESULT_OK) {
                    // OK on the rationale dialog (code 5) requests the permission again with code
                    // 4.
                    requestPermissions(PermissionRequester.PERMISSIONS, 4);
                    return;
                } else {
                    ConfirmDialogFragment.dismissAll(getActivity());
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Result code 2 with RESULT_OK opens the region's support page; any other
                    // result does nothing.
                    openSupportPage();
                }
                break;
            default:
                // Codes not handled here, such as 7 from openAppSettings, are passed to the
                // superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Override
    public void onShowRationale() {
        // Code 5 ties this dialog to the case 5 branch in onActivityResult.
        ConfirmDialogFragment.show(this,
                5,
                getString(R.string.aplib_permission_rationale_title),
                getString(R.string.aplib_permission_rationale_message),
                getString(R.string.aplib_common_next),
                getString(R.string.aplib_common_close));
    }

    @Override
    public void onAttach(Activity activity) {
        // The listener is stored before super.onAttach runs. The cast throws ClassCastException if
        // any other activity hosts this fragment.
        listener = (ApplianceMainActivity) activity;
        super.onAttach(activity);
    }


}
