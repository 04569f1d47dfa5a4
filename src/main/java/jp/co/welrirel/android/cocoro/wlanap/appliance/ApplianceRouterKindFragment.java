/*
 * Asks whether the router supports WPS, and either card opens WifiConnectFragment with a
 * "routerKind" argument of "wps" or "noWps". The toolbar and Up button are installed the same way
 * as on the previous screen. Up calls the navigator's setup(), while onDismissed only pops the
 * fragment back stack. The WPS description is hidden in regions where RegionHelper.isNonAirRegion
 * is true.
 */
package jp.co.welrirel.android.cocoro.wlanap.appliance;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.wifi.RegionHelper;
import app.wifi.debug.DebugFlags;

import jp.co.welrirel.android.cocoro.wlanap.common.BaseFragment;
import jp.co.welrirel.hms.smartlink.asean.R;

public class ApplianceRouterKindFragment extends BaseFragment implements View.OnClickListener, BaseFragment.Listener{


  public static final String TAG = ApplianceRouterKindFragment.class.getSimpleName();

  /**
   * Set in onAttach from the host activity; it is used both for Up (setup) and for opening the
   * next screen (attachTo).
   */
  private Navigator mainActivity;

  @Override
  public View onCreateView(final LayoutInflater layoutInflater,
          final ViewGroup root, final Bundle savedInstanceState) {

      final View view = layoutInflater.inflate(R.layout.fragment_router_kind, root, false);
      final FrameLayout wpsCard = (CardView) view.findViewById(R.id.wps_card);
      final FrameLayout noWpsCard = (CardView) view.findViewById(R.id.no_wps_card);
      wpsCard.setOnClickListener(this);
      noWpsCard.setOnClickListener(this);
      setHasOptionsMenu(true);
      final TextView dscrpt = (TextView) view.findViewById(R.id.description);
      dscrpt.setText(R.string.aplib_router_kind_description);
      final TextView dscrptWps = (TextView) view.findViewById(R.id.wps_description);
      // GONE removes the view from layout, so the cards move up instead of leaving a blank gap.
      dscrptWps.setVisibility(RegionHelper.isNonAirRegion(getContext()) ? View.GONE : View.VISIBLE);

      final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
      toolbar.setTitle(R.string.aplib_router_kind_title);
      final ApplianceMainActivity appliance =
              (ApplianceMainActivity) getActivity();
      appliance.setSupportActionBar(toolbar);
      final ApplianceMainActivity activity = (ApplianceMainActivity) getActivity();
      activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    return view;
  }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and dismissal go different ways: Up hands control to the navigator's setup(),
                // while onDismissed pops only the back stack.
                mainActivity.setup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

  @Override
  public void onDismissed(){

        // Pops the most recent back-stack entry, normally returning to the connection-choice
        // screen.
        getFragmentManager().popBackStack();
  }



    @Override
    public void onClick(final View pressedButton) {

        // The fragment and its Bundle are built before the id is checked, so both cards share the
        // same setArguments and attachTo calls below.
        final WifiConnectFragment wifi = new WifiConnectFragment();
        final Bundle args = new Bundle();
        final int id = pressedButton.getId();
        if (id == R.id.wps_card) {

                // The receiving screens compare this value as a literal; ApplianceWebFragment, for
                // example, tests "wps" and "noWps", so these strings must match exactly.
                args.putString("routerKind", "wps");
                if (DebugFlags.logging) {
                    Log.d(TAG, "WPS");
                    Toast.makeText(getContext(),"WPS版", Toast.LENGTH_SHORT).show();
                }

        } else if (id == R.id.no_wps_card) {
                args.putString("routerKind", "noWps");
        }
        // Arguments must be set before attachTo, while the fragment is still unattached.
        wifi.setArguments(args);
        mainActivity.attachTo(wifi);
    }

   @Override
    public void onAttach(final Activity activity) {
        // Casting fails for any host other than ApplianceMainActivity.
        mainActivity = (ApplianceMainActivity) activity;
        super.onAttach(activity);
    }


}
