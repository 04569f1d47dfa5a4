/*
 * Round-trips three panel selections through the activity's shared DriveState. bindState loads
 * outdoorTemp, indoorTemp and filterCode into the inherited mode, portrait and landscape
 * selectors. The decide button writes the panel's current values back into those same fields, then
 * asks the activity to reset.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.os.Bundle;
import android.view.View;

import jp.co.welrirel.hms.smartlink.AirConWindFragment;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ExpiringInfo;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.asean.R;

public class AirConSettingFragment extends AirConWindFragment {
  public static final String TAG2 = AirConSettingFragment.class.getSimpleName();

  /**
   * A factory method
   *
   * @param resId resource id stored in the "resId" argument
   * @return item
   */
  public static AirConSettingFragment newInstance2(int resId) {
    // The layout id goes in the arguments Bundle under "resId", so it survives the fragment being
    // re-created.
    final AirConSettingFragment item = new AirConSettingFragment();

    final Bundle args = new Bundle();
    args.putInt("resId", resId);
    item.setArguments(args);

    return item;
  }

  @Override
  public void setupView(final View rootView) {
    // The superclass runs first; setOnClickListener replaces any earlier listener, so this one is
    // the one that handles R.id.decide.
    super.setupView(rootView);
    rootView.findViewById(R.id.decide).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(final View v) {
            // The host must be a DemoAirConControlActivity, or this cast throws.
            DemoAirConControlActivity activity = (DemoAirConControlActivity) getActivity();
            String string1 = getVolumeValue();
            String string2 = getPortraitValue();
            String string3 = getLandscapeValue();
            // This is the shared static state object, so the writes below are seen by every later
            // reader; bindState reads the same three fields back in the same pairing.
            DriveState state = DemoAirConControlActivity.getSharedAirConState();
            state.outdoorTemp = string1;
            state.indoorTemp = string2;
            state.filterCode = string3;
            // Runs only after all three fields are written.
            activity.resetAfterCommand();
          }
        });
  }

  @Override
  public void bindState(final ExpiringInfo state) {
    super.bindState(state);
    selectMode(((DriveState) state).outdoorTemp);
    selectPortrait(((DriveState) state).indoorTemp);
    selectLandscape(((DriveState) state).filterCode);
    // getView() must be non-null here, so bindState is only valid once the view exists.
    if(AppUtils.isGlobalBuild()) {
        this.getView().findViewById(R.id.mode_quiet).setVisibility(View.GONE);
        this.getView().findViewById(R.id.landscape_auto).setVisibility(View.GONE);
        this.getView().findViewById(R.id.landscape_wide).setVisibility(View.GONE);
        this.getView().findViewById(R.id.landscape_enclose).setVisibility(View.GONE);
    }
  }
}
