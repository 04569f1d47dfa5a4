/*
 * Presents two cards so the user can keep the current connection or start a new one. The
 * current-connection card and the Up action each pass a code to RegionHelper.returnToHome and
 * finish the host activity. The new-connection card pushes ApplianceRouterKindFragment through the
 * navigator saved in onAttach. A region check can swap the cord-number and caution images for
 * Taiwan/North America or Egypt versions. An activity result with request code 1 also returns home
 * and finishes.
 */
package jp.co.welrirel.android.cocoro.wlanap.appliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.wifi.RegionHelper;
import app.wifi.debug.DebugFlags;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.hms.smartlink.asean.R;

public class ApplianceConnectionFragment extends BaseFragment implements View.OnClickListener, BaseFragment.Listener {

    public static final String TAG = ApplianceConnectionFragment.class.getSimpleName();

    /**
     * Assigned in onAttach by casting the host activity, so the host must be an
     * ApplianceMainActivity or attaching throws ClassCastException; onClick depends on it being
     * set.
     */
    private Navigator mainActivity;



    @Override
  public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_appliance_connection, container, false);
        // CardView extends FrameLayout, so the cards can be held as FrameLayout; this fragment
        // handles both cards' clicks in onClick by view id.
        FrameLayout connectCard = (CardView) view.findViewById(R.id.present_connection_card);
        FrameLayout disconnectCard = (CardView) view.findViewById(R.id.new_connection_card);
        connectCard.setOnClickListener(this);
        disconnectCard.setOnClickListener(this);

    // Without this, the toolbar's Up button would never reach onOptionsItemSelected.
    setHasOptionsMenu(true);
    final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.aplib_connection_title);
    final ApplianceMainActivity appliance =
            (ApplianceMainActivity) getActivity();
    // Each fragment installs its own layout's toolbar as the activity's action bar, which is why
    // getSupportActionBar() is not null on the next line.
    appliance.setSupportActionBar(toolbar);
    ApplianceMainActivity activity = (ApplianceMainActivity) getActivity();
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The two region branches are exclusive, and any other region keeps the layout's default
    // drawables; the null checks let a layout without these image views pass.
    if(RegionHelper.isTaiwanOrNaRegion(getContext())) {
        ImageView cordNum = (ImageView) view.findViewById(R.id.cord_num_image);
        if (cordNum != null) {
            cordNum.setImageDrawable(getResources().getDrawable(R.drawable.aplib_cord_num_taiwan_na));
        }
        ImageView cautionPic = (ImageView) view.findViewById(R.id.caution_image);
        if (cautionPic != null) {
            cautionPic.setImageDrawable(getResources().getDrawable(R.drawable.aplib_caution_taiwan_na));
        }
    } else if (RegionHelper.isEgyptRegion(getContext())) {
        ImageView cordNum = (ImageView) view.findViewById(R.id.cord_num_image);
        if (cordNum != null) {
            cordNum.setImageDrawable(getResources().getDrawable(R.drawable.aplib_cord_num_egypt));
        }
        ImageView cautionPic = (ImageView) view.findViewById(R.id.caution_image);
        if (cautionPic != null) {
            cautionPic.setImageDrawable(getResources().getDrawable(R.drawable.aplib_caution_egypt));
        }
    }
    return view;
  }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up takes the same exit as a dismissal: go home with code 3 and close the
                // activity.
                onDismissed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
  public void onDismissed(){

        // Each exit path in this class passes its own code to returnToHome (0, 3 or 5); a new exit
        // path needs its own code and must finish the activity afterwards.
        RegionHelper.returnToHome(getContext(), 3);
        getActivity().finish();

    }

  @Override
  public void onClick(final View pressedButton) {

        final int id = pressedButton.getId();
        if (id == R.id.present_connection_card) {
                // The log and the toast appear only in debug-logging builds; the navigation below
                // runs either way.
                if (DebugFlags.logging) {
                    Log.d(TAG, "Present Connection");
                    Toast.makeText(getContext(), "接続済み版" , Toast.LENGTH_SHORT).show();
                }
                RegionHelper.returnToHome(getContext(), 0);
                getActivity().finish();

        } else if (id == R.id.new_connection_card) {

                  // A fresh fragment is created on every click and handed to the navigator to
                  // display.
                  final ApplianceRouterKindFragment routerKind = new ApplianceRouterKindFragment();
                  mainActivity.attachTo(routerKind);

        }
     }

    @Override
    public void onActivityResult(
      final int requestCode,
      final int resultCode,
      final Intent data) {
        // Any other request code is ignored and the screen stays open.
        if (requestCode == 1) {
            if (DebugFlags.logging) {
                Log.d(TAG, "No Network connection.");
            }
            RegionHelper.returnToHome(getContext(), 5);
            getActivity().finish();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        // The navigator is stored before super.onAttach so it is available as soon as the fragment
        // is attached.
        mainActivity = (ApplianceMainActivity) activity;
        super.onAttach(activity);
    }

}
