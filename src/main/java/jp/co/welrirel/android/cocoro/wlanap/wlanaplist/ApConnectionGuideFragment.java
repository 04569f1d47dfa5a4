/*
 * Shows a guide screen with two buttons. Each button resets the saved networks, hands control back
 * to a home screen and closes the host activity. The appliance code passed to newInstance is read
 * back in onCreateView. Through ResultCodeParser, that code decides which link description the
 * screen shows. Back navigation through onDismissed takes the same exit as the access-point-list
 * button, since both pass the same returnToHome argument.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.wifi.RegionHelper;
import app.wifi.ResultCodeParser;
import app.wifi.WifiHelper;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * A simple {@link Fragment} subclass.
 *
 * Use the {@link ApConnectionGuideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ApConnectionGuideFragment extends BaseFragment
        implements View.OnClickListener, BaseFragment.Listener {

    public static final String logTag = ApConnectionGuideFragment.class.getSimpleName();

    public static final String EXTRA_KEY_CONNECTED_APPLIANCE_EOJ = "extra_key_connected_appliance_eoj";

    private String connectedApplianceEoj;

    /**
     * Packs the appliance code into the argument bundle so it survives fragment re-creation;
     * onCreateView reads it back under the same key.
     */
    public static ApConnectionGuideFragment newInstance(String connectedApplianceEoj) {
        ApConnectionGuideFragment fragment = new ApConnectionGuideFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_CONNECTED_APPLIANCE_EOJ, connectedApplianceEoj);
        fragment.setArguments(args);
        return fragment;
    }

    public ApConnectionGuideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_apconnection_guide, container, false);

        // The host activity must be an AppCompatActivity, or the cast on the next line throws
        // ClassCastException.
        Toolbar tb = (Toolbar)rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(tb);
        tb.setTitle(R.string.aplib_ap_connection_guide);
        ((Button)rootView.findViewById(R.id.connection_this_appliance)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.connection_ap_form_list)).setOnClickListener(this);
        this.connectedApplianceEoj = getArguments().getString(EXTRA_KEY_CONNECTED_APPLIANCE_EOJ);

        // Compares the resolved strings rather than resource ids. When the code maps to the same
        // text as the default appliance string, the about-WLAN description is shown; any other
        // code shows the generic one.
        if (getString(R.string.aplib_appliance_default).equals(getString(ResultCodeParser.parseCode(connectedApplianceEoj)))) {
            TextView tv = (TextView)rootView.findViewById(R.id.url_click_link_desc);
            tv.setText(R.string.aplib_url_click_link_desc_for_aboutwlan);
        } else {
            TextView tv = (TextView)rootView.findViewById(R.id.url_click_link_desc);
            tv.setText(R.string.aplib_url_click_link_desc);
        }
        return rootView;
    }

    @Override
    public void onDismissed() {
        // ホーム画面に遷移させてこのアプリを終了
        RegionHelper.returnToHome(getContext(), 3);
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        // A null view returns before the reset. Any non-null view, even one with an unknown id,
        // resets the networks before the id check.
        if (v == null)
            return;

        // 接続したWLANアクセスポイントを一度解除しておく
        WifiHelper.resetNetworks(getContext());
        if (v.getId() ==  R.id.connection_this_appliance) {
            // 選択されたボタンに応じてホーム画面に遷移させてこのアプリを終了
            RegionHelper.returnToHome(getContext(), 2);
            getActivity().finish();
        } else if (v.getId() ==  R.id.connection_ap_form_list) {
            // Uses the same argument as onDismissed, so choosing the list button and pressing back
            // end the same way.
            RegionHelper.returnToHome(getContext(), 3);
            getActivity().finish();
        }
    }

}
