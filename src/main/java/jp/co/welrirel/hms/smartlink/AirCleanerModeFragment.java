/*
 * Shows the air cleaner's operation modes as selectable buttons and sends the chosen mode to the
 * hosting activity. setupView tags each button with its mode code. bindState then applies the
 * device settings to show, hide or relabel buttons and clicks the button for the current mode,
 * which marks it selected and shows its description. The decide button turns the selected button's
 * tag into a CommandBuilder through applyMode. The cat mode may first ask for confirmation in a
 * dialog. The selection, the raw device state and modeMap are shared by these steps, so bindState
 * must run before the decide button is used.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.activity.AirCleanerControlActivity;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.asean.R;

public class AirCleanerModeFragment extends BaseModalFragment {
    public static final String TAG = AirCleanerModeFragment.class.getSimpleName();

	private TextView modeDescription;
	/**
	 * The mode button currently marked selected; its tag is the mode code that the decide button
	 * and the dialog read back.
	 */
	private View selectedButton;
	private BaseModalFragment.BackListener backListener;
	/**
	 * Raw status string stored by bindState, read by normalizeMode, isSpecialMode and applyMode to
	 * build the command.
	 */
	private String deviceState;
	private boolean dogModeAvailable = false;
	private boolean catModeAvailable = false;
	private boolean isDecided = false;

	/**
	 * Pairs a mode code's description string resource with the id of its button in the layout.
	 */
	private class ModeItem {
		final int descRsrc;
		final int buttonId;

		ModeItem(String mode, int descRsrc, int buttonId) {
			this.descRsrc = descRsrc;
			this.buttonId = buttonId;
		}
	}

	/**
	 * The resource id is only stored in the arguments bundle under "resId".
	 */
	public static AirCleanerModeFragment newInstance(int resourceId){
		AirCleanerModeFragment fragment = new AirCleanerModeFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resourceId);
        fragment.setArguments(args);
		return fragment;
	}

	private class ModeClickListener implements View.OnClickListener {
		private String mode;

		ModeClickListener(String mode) {
			this.mode = mode;
		}

		@Override
		public void onClick(View view) {
			// Captured before onBack so the comparison below uses the selection as it was when the
			// tap arrived.
			View oldButton = selectedButton;

			// Runs on every tap, including a tap on the button that is already selected.
			backListener.onBack();

			// Tapping the selected button again keeps both its selection and the description
			// unchanged.
			if (oldButton == view) {
				return;
			}

			if (oldButton != null) {
				oldButton.setSelected(false);
			}
			modeDescription.setText(getModeDescription(mode));

			view.setSelected(true);
			selectedButton = view;
		}
	}

	/**
	 * "82" and "84" are always special, while "20" is special only when AirCleanCommand judges the
	 * stored device state so. For example, "15" is never special and applyMode sends it with
	 * command type 3.
	 */
	private boolean isSpecialMode(String mode) {
		boolean isSpecial = false;
		if (mode.equals("20")) {
			if (AirCleanCommand.isSpecialMode(deviceState)) {
				isSpecial = true;
			}
		} else if (mode.equals("82") || mode.equals("84")) {
			isSpecial = true;
		}
		return isSpecial;
	}

	/**
	 * The dialog cannot be dismissed without an answer, and both answers send the selected mode:
	 * confirming sets the pet flag to true and cancelling sets it to false.
	 */
	private void showChildLockDialog() {
		((AirCleanerControlActivity) getActivity()).showConfirmMessage(getString(R.string.airclean_mode_child_lock_message),
			getString(R.string.airclean_mode_child_lock_yes),
			getString(R.string.airclean_mode_child_lock_no), false,
			new BaseDialogActivity.ConfirmListener() {
			@Override
			public void onConfirm() {
				View selectedButton = AirCleanerModeFragment.this.selectedButton;
				String mode = (String) selectedButton.getTag();
				AirCleanerModeFragment.this.applyMode(mode, true);
			}
			@Override
			public void onCancel() {
				View selectedButton = AirCleanerModeFragment.this.selectedButton;
				String mode = (String) selectedButton.getTag();
				AirCleanerModeFragment.this.applyMode(mode, false);
			}
		});
	}

	@Override
	public void setupView(View rootView) {
		// The hosting activity must implement BackListener, or this cast throws
		// ClassCastException.
		backListener = (BaseModalFragment.BackListener) getActivity();
		new Handler();
		new ModelCodeChecker();

		modeDescription = (TextView) rootView.findViewById(R.id.mode_description);

		// Each mode button carries its mode code as its tag.
		View ai_ex = rootView.findViewById(R.id.ai);
		ai_ex.setOnClickListener(new ModeClickListener("20"));
		ai_ex.setTag("20");
		View auto = rootView.findViewById(R.id.auto_on);
		auto.setOnClickListener(new ModeClickListener("10"));
		auto.setTag("10");
		// In the global build, auto stays hidden unless bindState makes it visible again.
		if (AppUtils.isGlobalBuild()) {
			auto.setVisibility(View.GONE);
		}
		View pollen = rootView.findViewById(R.id.pollen);
		pollen.setOnClickListener(new ModeClickListener("13"));
		pollen.setTag("13");
		View sleeping_on = rootView.findViewById(R.id.sleeping_on);
		sleeping_on.setOnClickListener(new ModeClickListener("11"));
		sleeping_on.setTag("11");
		View weak = rootView.findViewById(R.id.weak);
		weak.setOnClickListener(new ModeClickListener("19"));
		weak.setTag("19");
		View air_middle = rootView.findViewById(R.id.middle);
		air_middle.setOnClickListener(new ModeClickListener("15"));
		air_middle.setTag("15");
		View strong = rootView.findViewById(R.id.strong);
		strong.setOnClickListener(new ModeClickListener("16"));
		strong.setTag("16");
		View quiet = rootView.findViewById(R.id.quiet);
		quiet.setOnClickListener(new ModeClickListener("14"));
		quiet.setTag("14");
		View feeling_on = rootView.findViewById(R.id.feeling_on);
		feeling_on.setOnClickListener(new ModeClickListener("40"));
		feeling_on.setTag("40");
		View tarbo = rootView.findViewById(R.id.tarbo);
		tarbo.setOnClickListener(new ModeClickListener("1A"));
		tarbo.setTag("1A");
		View dog = rootView.findViewById(R.id.dog);
		dog.setOnClickListener(new ModeClickListener("82"));
		dog.setTag("82");
		// Pet buttons start hidden; bindState shows them only when the settings allow it.
		dog.setVisibility(View.GONE);
		View cat = rootView.findViewById(R.id.cat);
		cat.setOnClickListener(new ModeClickListener("84"));
		cat.setTag("84");
		cat.setVisibility(View.GONE);


		rootView.findViewById(R.id.decide_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isPetMode = false;
					View selectedButton = AirCleanerModeFragment.this.selectedButton;
					// Relies on a button having been selected, which bindState ensures by clicking
					// one.
					String mode = (String) selectedButton.getTag();

					// Cat mode without the error flag waits for the dialog's answer. With the flag
					// set, it goes out directly with the pet flag true.
					if(mode.equals("84"))
					{
			            if (!AirCleanCommand.fromString(deviceState).hasErrorFlag())
						{
							// 確認のためダイアログを表示する
							showChildLockDialog();
							return;
						}
						else
						{
							isPetMode = true;
						}
					}

					// Every mode other than "84" reaches this call with isPetMode false.
					applyMode(mode, isPetMode);
				}
			});
	}

	@Override
	public void bindState(ExpiringInfo state) {
		SettingsFlags settings = (SettingsFlags) state;
		if (AppUtils.isGlobalBuild()) {
            // In the global build, a device reporting the flag or level gets the auto button back
            // and the AI-EX icon. When AI-EX is supported, it also gets the AI-EX description for
            // "20".
            if (DeviceStatus.parse(((BaseModalFragment.OptionHost)getActivity()).getNavigator().getRawData()).isFlagNOrLevel()) {
				getView().findViewById(R.id.auto_on).setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) getView().findViewById(R.id.ai);
                imageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),
                		R.drawable.drive_mode_ai_ex, null));
                if (settings.aiExSupported) {
                    modeMap.put("20", new ModeItem(
                            "20",
                            R.string.airclean_mode_ai_ex_description,
                            R.id.ai));
                }
            }
		} else {
			// Outside the global build, the AI button is a text label whose wording depends on
			// AI-EX support.
			TextView textView;
			if (settings.aiExSupported) {
				textView = ((TextView)getView().findViewById(R.id.ai));
				textView.setText(R.string.airclean_mode_ai_ex_n);
			} else {
				textView = ((TextView)getView().findViewById(R.id.ai));
				textView.setText(R.string.airclean_mode_ai);
			}
		}
		if (settings.tarboSupported) {
			getView().findViewById(R.id.tarbo).setVisibility(View.VISIBLE);
		}
		if (AppUtils.isGlobalBuild()) {
			ImageView imageView;
			if (settings.aiExSupported) {
				imageView = ((ImageView)getView().findViewById(R.id.feeling_on));
				imageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(this.getResources(),
						R.drawable.drive_mode_special_ex, null));
				// Overwrites the shared map entry so that later descriptions of "40" use the EX
				// text.
				modeMap.put("40", new ModeItem(
	                    "40",
	                    R.string.airclean_mode_feel_ex_description,
	                    R.id.feeling_on));
			}
            // A device that does not support all modes loses pollen, quiet and the AI area. Auto
            // is shown in their place with the AI icon.
            if (!DeviceStatus.parse(((BaseModalFragment.OptionHost)getActivity()).getNavigator().getRawData()).supportsAllModes()) {
				getView().findViewById(R.id.pollen).setVisibility(View.GONE);
				getView().findViewById(R.id.quiet).setVisibility(View.GONE);
				getView().findViewById(R.id.auto_on).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.ai).setVisibility(View.GONE);
				getView().findViewById(R.id.ai_area).setVisibility(View.GONE);
				imageView = ((ImageView)getView().findViewById(R.id.auto_on));
				imageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(this.getResources(),
						R.drawable.drive_mode_ai, null));
			}
		}

		String currentMode = settings.operationMode;
		deviceState = settings.rawStatus;
		// Pet modes stored in the raw state replace the reported mode here, so a device running
		// "84" preselects the cat button.
		String mode = normalizeMode(currentMode);
		ModeItem modeItem = modeMap.get(mode);

		dogModeAvailable = settings.dogSupported;
		catModeAvailable = settings.catSupported;

		// Pet visibility is set before the visibility check below, so a pet mode whose button
		// stays hidden falls back to AI.
		if (dogModeAvailable && settings.petSupported && settings.petEnabled)
		{
			getView().findViewById(R.id.dog).setVisibility(View.VISIBLE);
		}
		else
		{
			getView().findViewById(R.id.dog).setVisibility(View.GONE);
		}
		if (catModeAvailable && settings.petSupported && settings.petEnabled)
		{
			getView().findViewById(R.id.cat).setVisibility(View.VISIBLE);
		}
		else
		{
			getView().findViewById(R.id.cat).setVisibility(View.GONE);
		}

		int visibility = View.GONE;

		// If the mode has no map entry, visibility stays GONE, which forces the AI fallback.
		if (modeItem != null) {
			visibility = getView().findViewById(modeItem.buttonId).getVisibility();
		}

		View buttonView;
		// For example, mode "82" with the dog button GONE, or an unknown code such as "99", both
		// select the AI button.
		if ((modeItem == null) || (visibility != View.VISIBLE)) {
			buttonView = getView().findViewById(R.id.ai);
		} else {
			buttonView = getView().findViewById(modeItem.buttonId);
		}
		// Goes through ModeClickListener, so the selection and the description are set exactly as
		// if the user had tapped.
		buttonView.performClick();
	}

	/**
	 * Special modes are rebuilt from the device state as command type 8 carrying the pet flag.
	 * Other modes are sent as type 3 with the raw state unchanged and isDecided as the flag.
	 */
	private void applyMode(String mode, boolean isPetMode) {
		String commandStr;

		CommandBuilder builder;
		// if (isSpecialMode(mode)) の対象の場合は、以下の命令を使用して電文を送付する。
		OptionHost optionHost = (OptionHost) getActivity();
		if (isSpecialMode(mode)) {
			commandStr = AirCleanCommand.buildSpecialCommand(deviceState, mode, isPetMode);
			builder = new CommandBuilder(8, mode, isPetMode, commandStr);
		} else {
			commandStr = deviceState;
			builder = new CommandBuilder(3, mode, isDecided, commandStr);
		}

		optionHost.onItemSelected(builder);

		// The mode is stored only after the host has received the command.
		PreferenceStore.setDriveModeAirClean(getContext(), mode);
	}

	private String getModeDescription(String mode) {
		String description;
		try {
			ModeItem item = modeMap.get(mode);
			// A resource id that cannot be found yields an empty description instead of throwing.
			description = getContext().getString(item.descRsrc);
		} catch (Resources.NotFoundException e) {
			description = "";
		}
		return description;
	}

	/**
	 * Maps each mode code to its description and button. bindState may replace "20" and "40" for
	 * one instance, so lookups depend on when they run.
	 */
	public final HashMap<String, ModeItem> modeMap = new HashMap<String, ModeItem>() {{
		put("10", new ModeItem(
			"10",
			R.string.airclean_mode_auto_description,
			R.id.auto_on));
		put("11", new ModeItem(
			"11",
			R.string.airclean_mode_sleep_description,
			R.id.sleeping_on));
		put("13", new ModeItem(
			"13",
			R.string.airclean_mode_pollen_description,
			R.id.pollen));
		put("19", new ModeItem(
			"19",
			R.string.airclean_mode_weak_description,
			R.id.weak));
		put("15", new ModeItem(
			"15",
			R.string.airclean_mode_middle_description,
			R.id.middle));
		put("16", new ModeItem(
			"16",
			R.string.airclean_mode_strong_description,
			R.id.strong));
		put("14", new ModeItem(
			"14",
			R.string.airclean_mode_quiet_description,
			R.id.quiet));
		put("15", new ModeItem(
			"15",
			R.string.airclean_mode_middle_description,
			R.id.middle));
		put("16", new ModeItem(
			"16",
			R.string.airclean_mode_strong_description,
			R.id.strong));
		put("40", new ModeItem(
			"40",
			R.string.airclean_mode_feel_description,
			R.id.feeling_on));
		put("1A", new ModeItem(
			"1A",
			R.string.airclean_mode_tarbo_description,
			R.id.tarbo));
		put("20", new ModeItem(
			"20",
			R.string.airclean_mode_ai_description,
			R.id.ai));
		put("82", new ModeItem(
			"82",
			R.string.airclean_mode_dog_description,
			R.id.dog));
		put("84", new ModeItem(
			"84",
			R.string.airclean_mode_cat_description,
			R.id.cat));
	}};

	// A pet mode held in the device state takes precedence over the reported mode.
	private String normalizeMode(String mode) {
		 // deviceState must hold at least 40 characters, or substring throws.
		 String petCode = deviceState.substring(38, 40);
		 if (petCode.equals("82")) {
		     return "82";
		 }
		 if (petCode.equals("84")) {
		     return "84";
		 }
		 return mode;
	}
}
