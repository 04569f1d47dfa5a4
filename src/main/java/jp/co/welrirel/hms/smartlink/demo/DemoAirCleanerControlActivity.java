/*
 * Drives a demo air-cleaner detail screen with no device behind it: every reading, icon and button
 * state comes from a local SettingsFlags built in initRoomParams. onCreate finds the views, builds
 * the bottom-menu tabs in a TabPagerAdapter and then calls refreshView, which redraws the whole
 * screen from roomParams. Tapping a bottom button runs onApplianceClick, which shows the matching
 * pager page and slides the menu in. A fragment's choice comes back through onItemSelected, which
 * updates roomParams, copies the mode fields into DemoApplianceListActivity's static fields so
 * they survive leaving the screen, closes the menu and redraws.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AirCleanerModeFragment;
import jp.co.welrirel.hms.smartlink.AirCleanerOptionFragment;
import jp.co.welrirel.hms.smartlink.AirCleanerPowerFragment;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.BaseModalFragment.BackListener;
import jp.co.welrirel.hms.smartlink.BaseModalFragment.NavigationHost;
import jp.co.welrirel.hms.smartlink.BaseModalFragment.OptionHost;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.HumidifierModeFragment;
import jp.co.welrirel.hms.smartlink.TabPagerAdapter;
import jp.co.welrirel.hms.smartlink.TabPagerAdapter.TabInfo;
import jp.co.welrirel.hms.smartlink.UnSwipeableViewPager;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.activity.PairingInputActivity;
import jp.co.welrirel.hms.smartlink.api.CommandBuilder;
import jp.co.welrirel.hms.smartlink.devicestatus.AirCleanCommand;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.devicestatus.StatusUtil;
import jp.co.welrirel.hms.smartlink.asean.R;

/**
 * 空気清浄機の詳細画面のデモアクティビティ(デモ表示用)
 */
public class DemoAirCleanerControlActivity extends AppCompatActivity
		implements OptionHost, NavigationHost, BackListener {

	/**
	 * True while the bottom pager menu is slid in. onPageSelected, onApplianceClick and dismiss
	 * set it, and refreshView reads it to decide whether to push new state into the fragments.
	 */
	private boolean isBottomMenuShown = false;
	/**
	 * Pager index of the last tab shown; dismiss leaves it alone, so tapping the same button again
	 * takes the "same index" branch of onApplianceClick.
	 */
	private int selectedIndex = 0;

	/**
	 * Loaded in onCreate; showBottomMenu plays the first and dismiss the second on the view pager.
	 */
	private Animation slideInAnimation;
	private Animation slideOutAnimation;

	/**
	 * Holds only the tabs added in onCreate, so a tab's index depends on which optional tabs
	 * (humidifier, other settings) were added before it.
	 */
	private TabPagerAdapter pagerAdapter;

	/**
	 * Each fragment is wrapped in a TabInfo page; roomParams reaches it through
	 * BaseModalFragment.bindState.
	 */
	private AirCleanerPowerFragment onOffFragment;
	private AirCleanerModeFragment modeFragment;
	private HumidifierModeFragment humidFragment;
	private AirCleanerOptionFragment otherSettingFragment;

	private TextView roomNameText;
	private TextView updatedTimeText;
	private TextView temperatureText;
	private TextView humidityText;
	private TextView driveModeText;
	private TextView driveModeSubText;

	private ImageView pciIcon;
	private ImageView humidIcon;
	private ImageView cloudIcon;
	private ImageView cocoroIcon;
	private ImageView lightIcon;
	private ImageView humanSensorIcon;
	private ImageView lockIcon;
	private FrameLayout homeFitFrame;

	/**
	 * Assigned in onCreate before initRoomParams runs, and later read by initRoomParams and
	 * onCreateOptionsMenu, so that order must hold.
	 */
	private boolean isGlobalRegion = false;
	/**
	 * The single state object for the screen; refreshView reads it, and onItemSelected and
	 * onPageSelected pass it on or change it.
	 */
	private SettingsFlags roomParams;
	/**
	 * Label text of the mode shown before the last stop, turned back into a code by modeToCode
	 * when power is switched on again.
	 */
	private String previousModeText;

	/**
	 * Host callbacks for the fragments are left empty, so messages and progress requests do
	 * nothing on this screen.
	 */
	@Override
	public void showMessage(String message, BaseDialogActivity.MessageListener listener) {

	}

	@Override
	public void showProgress(String message) {
	}

	@Override
	public void hideProgress() {
	}

	/**
	 * Returns a new DeviceController on every call instead of a shared one.
	 */
	@Override
	public DeviceController getMenu() {
		return new DeviceController(null, false);
	}

	/**
	 * Maps a room label to its background drawable; onCreate adds entries from resource arrays
	 * afterwards, and a later put under the same label replaces the earlier image.
	 */
	public final HashMap<String, Integer> roomBackgroundMap = new HashMap<String, Integer>() {
		{
			put(PairingInputActivity.ROOM_LABELS[0], R.drawable.bg_living_air);
			put(PairingInputActivity.ROOM_LABELS[1], R.drawable.bg_kitchen_air);
			put(PairingInputActivity.ROOM_LABELS[2], R.drawable.bg_dining_air);
			put(PairingInputActivity.ROOM_LABELS[3], R.drawable.bg_wash_air);
			put(PairingInputActivity.ROOM_LABELS[4], R.drawable.bg_bed_air);
			put(PairingInputActivity.ROOM_LABELS[5], R.drawable.bg_study_air);
			put(PairingInputActivity.ROOM_LABELS[6], R.drawable.bg_closet_air);
			put(PairingInputActivity.ROOM_LABELS[7], R.drawable.bg_entrance_air);
			put(PairingInputActivity.ROOM_LABELS[8], R.drawable.bg_work_air);
			put(PairingInputActivity.ROOM_LABELS[9], R.drawable.bg_veranda_air);
			put(PairingInputActivity.ROOM_LABELS[10], R.drawable.bg_child_air);
			// Several labels share one image, so the map holds duplicate values but unique keys.
			put(PairingInputActivity.ROOM_LABELS[11], R.drawable.bg_child_air);
			put(PairingInputActivity.ROOM_LABELS[12], R.drawable.bg_child_air);
			put(PairingInputActivity.ROOM_LABELS[13], R.drawable.bg_japanese_air);
			put(PairingInputActivity.ROOM_LABELS[14], R.drawable.bg_japanese_air);
			put(PairingInputActivity.ROOM_LABELS[15], R.drawable.bg_japanese_air);
			put(PairingInputActivity.ROOM_LABELS[16], R.drawable.bg_western_air);
			put(PairingInputActivity.ROOM_LABELS[17], R.drawable.bg_western_air);
			put(PairingInputActivity.ROOM_LABELS[18], R.drawable.bg_western_air);
		}
	};

	/**
	 * Fills roomParams with fixed demo readings plus the mode and humidifier state kept in
	 * DemoApplianceListActivity's static fields from the previous visit. The fields derived from
	 * modeCode must be set after modeCode is read.
	 */
	private void initRoomParams() {
		roomParams = new SettingsFlags();

		// These static fields are written back at the end of onItemSelected, which is how the
		// chosen mode carries over between launches.
		previousModeText = DemoApplianceListActivity.previousCleanerMode;
		roomParams.operationMode = DemoApplianceListActivity.cleanerModeCode;
		roomParams.cloudConnected = true;
		roomParams.humanSensorSupported = true;

		// Only test mode shows the humidifier; other builds hide the humidifier icon, and onCreate
		// drops the humidifier tab.
		if (AppUtils.isTestMode()) {
			roomParams.humidifySupported = true;
			roomParams.regionalModel = true;
			roomParams.subCode = "TW";
		} else {
			roomParams.humidifySupported = false;
		}

		// Depends on isGlobalRegion having been set in onCreate before this method is called.
		if (isGlobalRegion) {
			roomParams.cocoroSupported = false;
		} else {
			roomParams.cocoroSupported = true;
		}
		roomParams.airColor = 0;
		roomParams.dustLevel = 0;
		roomParams.pm25Value = 10;
		roomParams.smellLevel = 4;
		roomParams.humidifyOn = DemoApplianceListActivity.airConOn;
		roomParams.humidifyState = DemoApplianceListActivity.airConModeCode;
		roomParams.pciSupported = true;
		roomParams.pciActive = true;
		roomParams.smellMode = "00";

		roomParams.humidity = "52";
		roomParams.temperature = "26";
		roomParams.roomKey = getString(R.string.room_name_living);
		// Home-fit is on only for mode code "20"; for example, a stored code "10" leaves both
		// flags false, and refreshView then hides homeFitFrame.
		if (roomParams.operationMode.equals("20")) {
			roomParams.homeFitEnabled = true;
			roomParams.homeFitSupported = true;
		} else {
			roomParams.homeFitEnabled = false;
			roomParams.homeFitSupported = false;
		}

		// Mode code "00" is the one stopped state here; any other code counts as operating.
		if (roomParams.operationMode.equals("00")) {
			roomParams.powerOn = false;
		} else {
			roomParams.powerOn = true;
		}

		roomParams.otherSettingAvailable = true;

		roomParams.rawStatus = "000000002000000000000000000000000000000000000000000000";

		// Set last, after every other field has its value.
		roomParams.statusOk = true;
	}

	/**
	 * Wires each tab's button (the view with the tab's title resource ID) to onApplianceClick,
	 * storing the pager index in the tag. It must run after every tab is added, because getCount
	 * decides which buttons get listeners.
	 */
	private void bindApplianceButtons() {
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			View button = findViewById(pagerAdapter.getTab(i).getTitleResId());
			// onApplianceClick reads this tag back as an Integer, so it must be the boxed index
			// and nothing else.
			button.setTag(i);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onApplianceClick(view);
				}
			});
		}
	}

	/**
	 * Deselects the icon of every tab present, so at most one icon shows selected once the caller
	 * selects the new one.
	 */
	private void clearButtonSelection() {
		for (TabInfo info : pagerAdapter.getTabs()) {
			findViewById(info.getIconResId()).setSelected(false);
		}
	}

	/**
	 * Picks the air-colour overlay from the filter status: 1 to 4 map to colours 2 to 5, and
	 * anything else, including the demo value 0, maps to colour 1. The view is made visible every
	 * time because refreshView hides it when the frame code is valid.
	 */
	private void updateFilterImage(int status) {
		final ImageView airView = ((ImageView) findViewById(R.id.image_filter));
		airView.setVisibility(View.VISIBLE);
		switch (status) {
		case 1:
			airView.setImageResource(R.drawable.bg_air_color_2);
			return;
		case 2:
			airView.setImageResource(R.drawable.bg_air_color_3);
			return;
		case 3:
			airView.setImageResource(R.drawable.bg_air_color_4);
			return;
		case 4:
			airView.setImageResource(R.drawable.bg_air_color_5);
			return;
		default:
			airView.setImageResource(R.drawable.bg_air_color_1);
			break;
		}
	}

	/**
	 * Dust level: 1, 2 and 3 all give the level-1 text on the medium badge, 4 gives level 2 on the
	 * large badge, and 0 or any other value gives level 0 on the small badge.
	 */
	private void setAirLevelView(int level, TextView text) {

		switch (level) {
		case 1:
			text.setText(getString(R.string.airclean_air_level_1));
			text.setBackgroundResource(R.drawable.ic_state_m);
			break;
		case 2:
			text.setText(getString(R.string.airclean_air_level_1));
			text.setBackgroundResource(R.drawable.ic_state_m);
			break;
		case 3:
			text.setText(getString(R.string.airclean_air_level_1));
			text.setBackgroundResource(R.drawable.ic_state_m);
			break;
		case 4:
			text.setText(getString(R.string.airclean_air_level_2));
			text.setBackgroundResource(R.drawable.ic_state_l);
			break;
		default:
			text.setText(getString(R.string.airclean_air_level_0));
			text.setBackgroundResource(R.drawable.ic_state_s);
			break;
		}
	}

	/**
	 * value is compared with string resource IDs first, so it carries either a special state
	 * (calculating, low or high) or a numeric reading. In the numeric case, level picks only the
	 * badge size.
	 */
	private void setPmLevelView(int level, int value, TextView text) {
		switch (value) {
		case R.string.airclean_pm_calculating:
		case R.string.airclean_pm_low:
			text.setText(getString(value));
			text.setBackgroundResource(R.drawable.ic_state_s);
			return;
		case R.string.airclean_pm_high:
			text.setText(getString(value));
			text.setBackgroundResource(R.drawable.ic_state_l);
			return;
		// A plain reading such as the demo pmValue 10 is not a string ID, so it prints as "10", a
		// line break and the unit text.
		default:
			text.setText(value + "\n" + getString(R.string.airclean_pm_unit));
			// Level 1 gives the medium badge, 2 to 4 give the large one, and anything else gives
			// the small one after the inner switch.
			switch (level) {
			case 1:
				text.setBackgroundResource(R.drawable.ic_state_m);
				return;
			case 2:
				text.setBackgroundResource(R.drawable.ic_state_l);
				return;
			case 3:
				text.setBackgroundResource(R.drawable.ic_state_l);
				return;
			case 4:
				text.setBackgroundResource(R.drawable.ic_state_l);
				return;
			default:
				break;
			}
			text.setBackgroundResource(R.drawable.ic_state_s);
			return;
		}
	}

	/**
	 * Smell uses a shorter scale than dust: 3 already gives the large badge, and 4 falls to the
	 * default. The demo smellLevel 4 therefore shows level 0 on the small badge.
	 */
	private void setSmellLevelView(int level, TextView text) {
		switch (level) {
		case 1:
			text.setText(getString(R.string.airclean_air_level_1));
			text.setBackgroundResource(R.drawable.ic_state_m);
			break;
		case 2:
			text.setText(getString(R.string.airclean_air_level_1));
			text.setBackgroundResource(R.drawable.ic_state_m);
			break;
		case 3:
			text.setText(getString(R.string.airclean_air_level_2));
			text.setBackgroundResource(R.drawable.ic_state_l);
			break;
		default:
			text.setText(getString(R.string.airclean_air_level_0));
			text.setBackgroundResource(R.drawable.ic_state_s);
			break;
		}
	}

	/**
	 * setCurrentItem fires onPageSelected only when the index actually changes, which is why
	 * onApplianceClick binds the fragment itself when the same tab is tapped again.
	 */
	private void showPage(int index, boolean smooth) {
		((ViewPager) findViewById(R.id.view_pager)).setCurrentItem(index, smooth);
	}

	/**
	 * Hands DemoConsumeActivity the same demo ApplianceInfo that getNavigator builds for the
	 * fragments.
	 */
	private void openConsume() {
		Intent intent = new Intent(getApplicationContext(), DemoConsumeActivity.class);
		intent.putExtra("APPLIANCE", getNavigator());
		startActivity(intent);
	}

	private void showUnsupported() {
		Toast.makeText(this, getString(R.string.demo_cannot_use_button), Toast.LENGTH_SHORT).show();
	}

	private void openEcoGraph() {
		startActivity(DemoEcoGraphActivity.createIntent(getApplicationContext(), "AIR_CLEANER"));
	}

	/**
	 * Plays the slide-in on the pager and shows the dimming background; the pager's own visibility
	 * is not changed here.
	 */
	private void showBottomMenu() {
		((ViewPager) findViewById(R.id.view_pager)).startAnimation(slideInAnimation);
		findViewById(R.id.transparent_background).setVisibility(View.VISIBLE);
	}

	/**
	 * Handles a bottom-button tap. Tapping the open tab closes the menu, and tapping the selected
	 * tab while closed rebinds it and reopens it. Tapping another tab switches the page and lets
	 * onPageSelected do the binding and selection.
	 */
	private void onApplianceClick(View view) {
		SettingsFlags params = roomParams;

		clearButtonSelection();

		int index = (Integer) view.getTag();

		// Same tab as before: showPage will not fire onPageSelected, so the fragment bind, icon
		// selection and flags are done here by hand.
		if (selectedIndex == index) {
			if (isBottomMenuShown) {
				dismiss();
			} else {
				((BaseModalFragment) pagerAdapter.getTab(index).getFragment()).bindState(params);
				view.findViewById(pagerAdapter.getTab(index).getIconResId()).setSelected(true);
				isBottomMenuShown = true;
				selectedIndex = index;

				showPage(index, false);
				showBottomMenu();
			}
		} else {
			// Read before showPage, because a page change runs onPageSelected at once, which sets
			// isBottomMenuShown to true.
			boolean wasShown = isBottomMenuShown;

			showPage(index, false);

			// If the menu was already open, the page switch alone is enough; playing the slide-in
			// again would animate a menu that is already visible.
			if (wasShown) {
				return;
			}

			showBottomMenu();
		}
	}

	/**
	 * Turns a displayed mode label back into its mode code by comparing it with the current
	 * locale's strings; the first match wins and an unknown label gives "0F". For example, the
	 * sleep label gives "11".
	 */
	public String modeToCode(String text) {
		if (text.equals(getString(R.string.airclean_mode_auto)))
			return "10";
		if (text.equals(getString(R.string.airclean_mode_sleep)))
			return "11";
		if (text.equals(getString(R.string.airclean_mode_pollen)))
			return "13";
		if (text.equals(getString(R.string.airclean_mode_quiet)))
			return "14";
		if (text.equals(getString(R.string.airclean_mode_middle)))
			return "15";
		if (text.equals(getString(R.string.airclean_mode_strong)))
			return "16";
		// Both AI labels give the same code "20", so going from label to code and back can land on
		// either label.
		if (text.equals(getString(R.string.airclean_mode_ai_ex)))
			return "20";
		if (text.equals(getString(R.string.airclean_mode_ai)))
			return "20";
		if (text.equals(getString(R.string.airclean_mode_stop)))
			return "00";
		// All feel, clean-ion and anti-dust labels, plain or extended, share code "40".
		if (text.equals(getString(R.string.airclean_mode_feel))
				|| text.equals(getString(R.string.airclean_mode_cleanion))
				|| text.equals(getString(R.string.airclean_mode_antidust))
				|| text.equals(getString(R.string.airclean_mode_feel_ex))
				|| text.equals(getString(R.string.airclean_mode_cleanion_ex))
				|| text.equals(getString(R.string.airclean_mode_antidust_ex))) {
			return "40";
		}
		if (text.equals(getString(R.string.airclean_mode_turbo)))
			return "1A";
		if (text.equals(getString(R.string.airclean_mode_feel)))
			return "40";
		return "0F";
	}

	@Override
	public void onBack() {

	}

	/**
	 * Closes the menu: clears icon selection, plays the slide-out and hides the dimming
	 * background. selectedIndex stays as it was.
	 */
	@Override
	public void dismiss() {
		clearButtonSelection();

		findViewById(R.id.view_pager).startAnimation(slideOutAnimation);
		findViewById(R.id.transparent_background).setVisibility(View.INVISIBLE);

		isBottomMenuShown = false;
	}

	/**
	 * Builds a fresh demo appliance description on every call. The global build is checked before
	 * test mode, so a global test build gets the global model code.
	 */
	@Override
	public ApplianceInfo getNavigator() {
		ApplianceInfo appliance = new ApplianceInfo();

		appliance.deviceClass = "AIR_CLEANER";
		if (AppUtils.isGlobalBuild()) {
			appliance.modelCode = "FPJ80TA";
		} else if (AppUtils.isTestMode()) {
			appliance.modelCode = "KIJ101T";
		} else {
			appliance.modelCode = "KIHX75";
		}
		appliance.category = getString(R.string.room_name_living);
		appliance.zipCode = "1234567";
		appliance.applianceName = getString(R.string.label_demo_control_aircleaner);
		appliance.subCategory = "りびんぐのくうせい";

		return appliance;
	}

	@Override
	public View findView(int id) {
		return findViewById(id);
	}

	/**
	 * Redraws the whole screen from roomParams and can be called again at any time; onCreate calls
	 * it once and onItemSelected after every change. Each widget state is set in both branches of
	 * its condition, so a second call fully replaces what the first one drew.
	 */
	protected void refreshView() {
		SettingsFlags roomParams = this.roomParams;
		// domestic is worked out again on each call from the build type; modeToStringRes below
		// receives it when picking the mode label.
		if (AppUtils.isGlobalBuild()) {
			roomParams.extendedMode = false;
		} else {
			roomParams.extendedMode = true;
		}

		// While StatusUtil reports a valid frame code, the screen uses the "off" backdrop and
		// shows dashes and "nothing" badges instead of readings.
		boolean validFrameCode = StatusUtil.isValidFrameCode(roomParams);
		if (validFrameCode) {
			findViewById(R.id.room_background).setBackgroundResource(R.drawable.bg_living_off_air);
		} else {
			// Room labels not in roomBackgroundMap fall back to the living-room image.
			if (roomBackgroundMap.containsKey(roomParams.roomKey)) {
				findViewById(R.id.room_background)
						.setBackgroundResource(roomBackgroundMap.get(roomParams.roomKey));
			} else {
				findViewById(R.id.room_background).setBackgroundResource(R.drawable.bg_living_air);
			}
		}

		getSupportActionBar().setTitle(R.string.title_demo_control_aircleaner);
		roomNameText.setText(roomParams.roomKey);
		if (roomParams == null) {
			if (DebugLog.warnEnabled) {
				DebugLog.logDebug(this.getClass(), "updateView : param is null");
			}
			if (DebugLog.traceEnabled) {
				DebugLog.logVerbose(this.getClass(), "updateView : param is null");
			}
		}
		// 現在の時刻を設定
		{
			// The update time is simply the current clock time as HH:mm, since no device reading
			// carries a timestamp.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			updatedTimeText
					.setText(sdf.format(calendar.getTime()) + getString(R.string.roominfo_update_time));
		}

		// Same trigger as the backdrop choice above: with a valid frame code, every reading is
		// blanked and the filter overlay is hidden.
		if (validFrameCode) {
			temperatureText.setText(getString(R.string.roominfo_temperature, "-"));
			humidityText.setText(getString(R.string.roominfo_humidity, "-"));
			TextView viewB = (TextView) findViewById(R.id.smell_level_text);
			TextView viewE = (TextView) findViewById(R.id.pm25_level_text);
			TextView viewC = (TextView) findViewById(R.id.dust_level_text);
			findViewById(R.id.image_filter).setVisibility(View.GONE);

			viewB.setText(getString(R.string.airclean_air_level_nothing));
			viewB.setBackgroundResource(R.drawable.ic_state_s);
			viewE.setText(getString(R.string.airclean_air_level_nothing));
			viewE.setBackgroundResource(R.drawable.ic_state_s);
			viewC.setText(getString(R.string.airclean_air_level_nothing));
			viewC.setBackgroundResource(R.drawable.ic_state_s);
		} else {
			// Readings are passed as strings into the formatted temperature and humidity
			// resources; the badges use the helpers above.
			temperatureText.setText(getString(R.string.roominfo_temperature, roomParams.temperature));
			humidityText.setText(getString(R.string.roominfo_humidity, roomParams.humidity));
			updateFilterImage(roomParams.airColor);
			TextView viewB = (TextView) findViewById(R.id.smell_level_text);
			setSmellLevelView(roomParams.smellLevel, viewB);
			TextView viewE = (TextView) findViewById(R.id.pm25_level_text);
			setPmLevelView(roomParams.pm25Level, roomParams.pm25Value, viewE);
			TextView viewC = (TextView) findViewById(R.id.dust_level_text);
			setAirLevelView(roomParams.dustLevel, viewC);
		}

		// 加湿アイコン
		if (validFrameCode || roomParams.humidifySupported == false) {
			humidIcon.setVisibility(View.GONE);
		} else {
			humidIcon.setVisibility(View.VISIBLE);
			// humidStatus "01" shows the normal icon enabled, "10" shows the water-error icon and
			// starts its frames, and anything else shows the normal icon disabled.
			String value = roomParams.humidifyState;
			if (value.equals("01")) {
				humidIcon.setImageResource(R.drawable.ic_aircleaner_status_humid);
				humidIcon.setEnabled(true);
			} else if (value.equals("10")) {
				humidIcon.setImageResource(R.drawable.ic_aircleaner_status_humid_water_error);
				// The cast assumes the water-error drawable is an AnimationDrawable; getDrawable
				// returns what setImageResource has just loaded.
				AnimationDrawable frameAnim = (AnimationDrawable) humidIcon.getDrawable();
				frameAnim.start();
			} else {
				humidIcon.setImageResource(R.drawable.ic_aircleaner_status_humid);
				humidIcon.setEnabled(false);
			}
		}

		Integer.parseInt(roomParams.operationMode, 16);
		// The PCI icon shows only when the frame code is not valid, PCI is supported and not
		// suppressed.
		if (!validFrameCode && roomParams.pciOff == false
				&& roomParams.pciSupported) {
			// Mode codes "40", "50" and "60" always show PCI as enabled; other codes follow
			// pciEnabled.
			if ("40".equals(roomParams.operationMode)
					|| "50".equals(roomParams.operationMode)
					|| "60".equals(roomParams.operationMode)) {
				pciIcon.setVisibility(View.VISIBLE);
				pciIcon.setEnabled(true);
			} else {
				pciIcon.setVisibility(View.VISIBLE);
				pciIcon.setEnabled(roomParams.pciActive);
			}
		} else {
			pciIcon.setVisibility(View.GONE);
		}

		// light
		roomParams.lightOn = true;
		// The light icon is always enabled here, whatever the mode.
		lightIcon.setEnabled(true);

		// human sensor
		if (!roomParams.humanSensorSupported) {
			humanSensorIcon.setVisibility(View.GONE);
		} else {
			humanSensorIcon.setEnabled(roomParams.humanSensorOn);
		}

		// cloud, cocoro
		if (!validFrameCode) {
			// Without cloud, both cloud-related icons are hidden. With cloud, cocoroIcon appears
			// only when cocoroSupported, while cloudIcon appears either way.
			if (roomParams.cocoroSupported) {
				if (roomParams.cloudConnected == false) {
					cocoroIcon.setVisibility(View.GONE);
					cloudIcon.setVisibility(View.GONE);
				} else {
					cocoroIcon.setVisibility(View.VISIBLE);
					cocoroIcon.setEnabled(roomParams.cloudConnected);
					cloudIcon.setVisibility(View.VISIBLE);
					cloudIcon.setEnabled(roomParams.cloudConnected);
				}
			} else {
				cocoroIcon.setVisibility(View.GONE);
				if (roomParams.cloudConnected == false) {
					cloudIcon.setVisibility(View.GONE);
				} else {
					cloudIcon.setVisibility(View.VISIBLE);
					cloudIcon.setEnabled(roomParams.cloudConnected);
				}
			}
		} else {
			cocoroIcon.setVisibility(View.GONE);
			cloudIcon.setVisibility(View.GONE);
		}

		// Mode label resource is chosen from the mode code together with domestic, region and
		// function codes; the final 0 is passed unchanged.
		String modeText = getString(AirCleanCommand.modeToStringRes(roomParams.operationMode, roomParams.extendedMode,
				roomParams.subCode, roomParams.rawStatus, 0));
		driveModeText.setText(modeText);
		// DriveModeに付随するテキスト
		if (roomParams.operationMode.equals("20") && roomParams.cloudConnected) {
			// For mode "20" with cloud on, aiRequestCode is set right before the check, so the
			// first branch is the one taken.
			roomParams.strengthCode = "000001";
			if ("000001".equals(roomParams.strengthCode)) {
				driveModeSubText.setVisibility(View.VISIBLE);
				driveModeSubText.setText(getString(R.string.airclean_mode_ai_1_sub_description));
			} else if (roomParams.strengthCode.equals("000011")
					|| roomParams.strengthCode.equals("000010")) {
				driveModeSubText.setVisibility(View.VISIBLE);
				driveModeSubText.setText(getString(R.string.airclean_mode_ai_3_sub_description));
			} else if (roomParams.strengthCode.equals("000100")) {
				driveModeSubText.setVisibility(View.VISIBLE);
				driveModeSubText.setText(getString(R.string.airclean_mode_ai_4_sub_description));
			} else {
				driveModeSubText.setVisibility(View.GONE);
			}
		} else if (roomParams.operationMode.equals("02")) {
			// Mode "02" gets its own setting description under the mode label.
			driveModeSubText.setVisibility(View.VISIBLE);
			driveModeSubText.setText(getString(R.string.airclean_mode_setting_sub_description));
		} else {
			driveModeSubText.setVisibility(View.GONE);
		}

		// Global and NA builds hide the sub text and home-fit frame, and test mode hides the sub
		// text. The home-fit frame is decided again just below, so that later block has the last
		// word.
		if (AppUtils.isGlobalBuild() || AppUtils.isNaRegion()) {
			homeFitFrame.setVisibility(View.GONE);
			driveModeSubText.setVisibility(View.GONE);
		} else if (AppUtils.isTestMode()) {
			driveModeSubText.setVisibility(View.GONE);
		}

		// Home-fit shows only when both flags are set (mode "20" in this demo) and the build is
		// neither global nor NA.
		if (roomParams.homeFitSupported && roomParams.homeFitEnabled && !AppUtils.isGlobalBuild()
				&& !AppUtils.isNaRegion()) {
			homeFitFrame.setVisibility(View.VISIBLE);
		} else {
			homeFitFrame.setVisibility(View.GONE);
		}

		// The lock icon appears only in the standard region when locked is set.
		if (!AppUtils.isStandardRegion() || roomParams.childLock == false) {
			lockIcon.setVisibility(View.GONE);
		} else {
			lockIcon.setVisibility(View.VISIBLE);
		}

		// In mode "20" the humidifier button always shows its off icon, even if humidOn is true.
		if (roomParams.operationMode.equals("20")) {
			((ImageView) findViewById(R.id.bottom_humid_icon))
					.setImageResource(R.drawable.bottom_menu_humid_off_icon);
		} else if (roomParams.humidifyOn) {
			((ImageView) findViewById(R.id.bottom_humid_icon))
					.setImageResource(R.drawable.bottom_menu_humid_on_icon);
		} else {
			((ImageView) findViewById(R.id.bottom_humid_icon))
					.setImageResource(R.drawable.bottom_menu_humid_off_icon);
		}

		// Every bottom button is re-enabled first, so a control disabled for an earlier mode does
		// not stay disabled after the mode changes. The checks below then turn off only what the
		// current mode forbids.
		findViewById(R.id.bottom_on_off_button).setClickable(true);
		findViewById(R.id.bottom_on_off_icon).setEnabled(true);
		findViewById(R.id.bottom_mode_button).setClickable(true);
		findViewById(R.id.bottom_humid_button).setClickable(true);
		findViewById(R.id.bottom_mode_icon).setEnabled(true);
		findViewById(R.id.bottom_humid_icon).setEnabled(true);
		findViewById(R.id.bottom_other_setting_button).setClickable(true);
		findViewById(R.id.bottom_other_setting_icon).setEnabled(true);

		// Stopped ("00"): mode and humidifier are locked, and other settings are locked too
		// outside the standard region.
		if (roomParams.operationMode.equals("00")) {
			findViewById(R.id.bottom_mode_button).setClickable(false);
			findViewById(R.id.bottom_humid_button).setClickable(false);
			findViewById(R.id.bottom_mode_icon).setEnabled(false);
			findViewById(R.id.bottom_humid_icon).setEnabled(false);

			if (!AppUtils.isStandardRegion()) {
				findViewById(R.id.bottom_other_setting_button).setClickable(false);
				findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
			}
		} else if (roomParams.operationMode.equals("02")
				|| roomParams.operationMode.equals("80")) {
			// Modes "02" and "80" lock every bottom control, including power.
			findViewById(R.id.bottom_on_off_button).setClickable(false);
			findViewById(R.id.bottom_on_off_icon).setEnabled(false);
			findViewById(R.id.bottom_mode_button).setClickable(false);
			findViewById(R.id.bottom_humid_button).setClickable(false);
			findViewById(R.id.bottom_mode_icon).setEnabled(false);
			findViewById(R.id.bottom_humid_icon).setEnabled(false);
			findViewById(R.id.bottom_other_setting_button).setClickable(false);
			findViewById(R.id.bottom_other_setting_icon).setEnabled(false);

		} else if (roomParams.operationMode.equals("0E")
				|| roomParams.operationMode.equals("1E")) {
			findViewById(R.id.bottom_mode_button).setClickable(false);
			findViewById(R.id.bottom_humid_button).setClickable(false);
			findViewById(R.id.bottom_mode_icon).setEnabled(false);
			findViewById(R.id.bottom_humid_icon).setEnabled(false);
			findViewById(R.id.bottom_other_setting_button).setClickable(false);
			findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
		} else if (roomParams.operationMode.equals("60")) {

			findViewById(R.id.bottom_humid_button).setClickable(false);
			findViewById(R.id.bottom_humid_icon).setEnabled(false);

			if (!AppUtils.isStandardRegion()) {
				findViewById(R.id.bottom_other_setting_button).setClickable(false);
				findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
			}
		} else if (roomParams.operationMode.equals("40")) {
			findViewById(R.id.bottom_humid_button).setClickable(false);
			findViewById(R.id.bottom_humid_icon).setEnabled(false);

			if (roomParams.otherSettingAvailable == false && !AppUtils.isStandardRegion()) {
				findViewById(R.id.bottom_other_setting_button).setClickable(false);
				findViewById(R.id.bottom_other_setting_icon).setEnabled(false);
			}
		} else if (roomParams.operationMode.equals("0F")) {
			findViewById(R.id.bottom_on_off_button).setClickable(false);
			findViewById(R.id.bottom_on_off_icon).setEnabled(false);
			findViewById(R.id.bottom_mode_button).setClickable(false);
			findViewById(R.id.bottom_humid_button).setClickable(false);
			findViewById(R.id.bottom_mode_icon).setEnabled(false);
			findViewById(R.id.bottom_humid_icon).setEnabled(false);
		}

		// When the menu is open, every tab's fragment is rebound, not just the visible one, so
		// switching tabs afterwards shows current state.
		if (isBottomMenuShown) {
			for (TabInfo tabInfo : pagerAdapter.getTabs()) {
				((BaseModalFragment) tabInfo.getFragment()).bindState(roomParams);
			}

		}
	}

	/**
	 * Any configuration change this activity handles itself opens DemoApplianceListActivity; this
	 * activity is not finished here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		startActivity(new Intent(this, DemoApplianceListActivity.class));
	}

	/**
	 * Order matters here: isGlobalRegion must be set before initRoomParams, views must be found
	 * before refreshView, and tabs must be added before bindApplianceButtons and setAdapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_air_cleaner_control);

		setSupportActionBar((Toolbar) findViewById(R.id.app_bar));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		String[] roomNames;
		TypedArray imageOnResourceId;
		// isGlobalRegion takes the result of AppUtils.isGlobalBuild(); when it is true the global
		// room lists are loaded instead of the jp ones.
		if (isGlobalRegion = AppUtils.isGlobalBuild()) {
			roomNames = getResources().getStringArray(R.array.list_room_name_global);
			imageOnResourceId = getResources().obtainTypedArray(R.array.list_room_image_on_global);
		} else {
			roomNames = getResources().getStringArray(R.array.list_room_name_jp);
			imageOnResourceId = getResources().obtainTypedArray(R.array.list_room_image_on_jp);
		}
		// Both arrays are read index by index; a missing image entry falls back to the living-room
		// image.
		for (int i = 0, length = roomNames.length; i < length; i++) {
			roomBackgroundMap.put(roomNames[i],
					imageOnResourceId.getResourceId(i, R.drawable.bg_living_air));
		}
		imageOnResourceId.recycle();

		// 初期化
		initRoomParams();
		// 機器情報の設定
		roomNameText = (TextView) findViewById(R.id.room_name);
		// View references are stored once so refreshView can update them without looking them up
		// each time.
		updatedTimeText = (TextView) findViewById(R.id.updated_time);
		temperatureText = (TextView) findViewById(R.id.room_temperature);
		humidityText = (TextView) findViewById(R.id.room_humidity);
		driveModeText = (TextView) findViewById(R.id.drive_mode);
		driveModeSubText = (TextView) findViewById(R.id.drive_mode_sub);

		// ステータスアイコン設定
		pciIcon = (ImageView) findViewById(R.id.ic_status_pci);
		humidIcon = (ImageView) findViewById(R.id.ic_status_humid);
		cloudIcon = (ImageView) findViewById(R.id.ic_status_cloud);
		cocoroIcon = (ImageView) findViewById(R.id.ic_status_cocoro);
		lightIcon = (ImageView) findViewById(R.id.ic_status_light);
		humanSensorIcon = (ImageView) findViewById(R.id.ic_status_human_sensor);
		lockIcon = (ImageView) findViewById(R.id.ic_status_lock);
		homeFitFrame = (FrameLayout) findViewById(R.id.home_fit_fb);
		// HOME FIT F/B
		((ImageButton) findViewById(R.id.btn_home_fit_fb)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog uses a new SettingsFlags that belongs to this click, not the
				// activity's roomParams, so its homeFitMode decides which choices the adapter
				// disables.
				final SettingsFlags roomParams = new SettingsFlags();
				// A one-element list holds the latest choice, because the inner listener cannot
				// reassign a captured local; item 0 starts checked to match setSingleChoiceItems
				// below.
				final List<Integer> selectedIndex = new ArrayList<Integer>();
				selectedIndex.add(0);
				final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(getString(R.string.airclean_home_fit_fb_title));
				final String[] messagearray = getResources()
						.getStringArray(R.array.airclean_home_fit_fb_item);
				final ArrayList<String> listItem = new ArrayList<>(Arrays.asList(messagearray));
				// ModeChoiceAdapter disables some rows based on the given mode, so those rows are
				// greyed out and cannot be picked.
				final ArrayAdapter<String> adapter = new ModeChoiceAdapter(v.getContext(),
						android.R.layout.simple_list_item_single_choice, listItem, roomParams.smellMode);
				builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int listSelectedIndex) {
						selectedIndex.clear();
						selectedIndex.add(listSelectedIndex);
					}
				});
				// OK only shows the demo "cannot use" toast; nothing is sent anywhere.
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Toast.makeText(DemoAirCleanerControlActivity.this,
								getString(R.string.demo_cannot_use_button), Toast.LENGTH_SHORT).show();

					}
				});
				builder.setNegativeButton(getString(R.string.cancel), null);
				final AlertDialog dialog = builder.create();

				dialog.show();

			}
		});

		// 各フラグメントの生成
		onOffFragment = AirCleanerPowerFragment.newInstance(R.layout.fragment_cleaner_bottom_on_button);
		modeFragment = AirCleanerModeFragment.newInstance(
				AppUtils.isGlobalBuild() ? R.layout.fragment_cleaner_bottom_mode_no_auto
						: R.layout.fragment_cleaner_bottom_mode);
		humidFragment = HumidifierModeFragment
				.newInstance(R.layout.fragment_cleaner_bottom_humid_button);
		otherSettingFragment = AirCleanerOptionFragment
				.newInstance(R.layout.fragment_cleaner_bottom_other_setting_button);

		// ViewPager設定
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		// The third TabInfo argument is the button ID (read back as getTitleResId) and the fourth
		// is the icon ID (getIconResId).
		pagerAdapter.addTab(new TabInfo(onOffFragment, AirCleanerPowerFragment.TAG,
				R.id.bottom_on_off_button, R.id.bottom_on_off_icon));
		pagerAdapter.addTab(new TabInfo(modeFragment, AirCleanerModeFragment.TAG,
				R.id.bottom_mode_button, R.id.bottom_mode_icon));

		// The humidifier tab exists only when a humidifier is supported and isGlobalBuild() is false;
		// otherwise its button is hidden, and later tabs move down one index.
		if (roomParams.humidifySupported && !AppUtils.isGlobalBuild()) {
			pagerAdapter.addTab(new TabInfo(humidFragment, HumidifierModeFragment.TAG,
					R.id.bottom_humid_button, R.id.bottom_humid_icon));
		} else {
			findViewById(R.id.bottom_humid_button).setVisibility(View.GONE);
		}

		// The other-settings tab follows the same pattern and shifts its own index the same way.
		if (roomParams.humidifySupported || AppUtils.isStandardRegion()) {
			pagerAdapter.addTab(new TabInfo(otherSettingFragment, AirCleanerOptionFragment.TAG,
					R.id.bottom_other_setting_button, R.id.bottom_other_setting_icon));
		} else {
			findViewById(R.id.bottom_other_setting_button).setVisibility(View.GONE);
		}

		findViewById(R.id.bottom_cleaner_timer_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showUnsupported();
			}
		});

		bindApplianceButtons();

		ViewPager viewPager = (UnSwipeableViewPager) findViewById(R.id.view_pager);
		// The limit equals the tab count, so every fragment page stays alive while tabs are
		// switched; that keeps the bindState calls in refreshView on live fragments.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// do nothing.
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// do nothing.
			}

			@Override
			public void onPageSelected(int position) {
				// Runs for every real page change, including those made by showPage in
				// onApplianceClick; there it selects the icon, binds the fragment and marks the
				// menu open.
				SettingsFlags params = roomParams;
				if (params == null) {
					return;
				}

				clearButtonSelection();

				int id = pagerAdapter.getTab(position).getIconResId();
				findViewById(id).setSelected(true);

				((BaseModalFragment) pagerAdapter.getTab(position).getFragment()).bindState(params);
				isBottomMenuShown = true;
				selectedIndex = position;
			}
		});

		// Bottom Menu Animation
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_in);
		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_out);

		// Fixed demo weather values are filled in only when isGlobalRegion is false.
		if (!isGlobalRegion) {
			((TextView) findViewById(R.id.pwi_observatory_area)).setText("東京");
			((TextView) findViewById(R.id.pwi_point_temperature)).setText("22");
			((TextView) findViewById(R.id.pwi_point_humidity)).setText("58");
		}

		// INVISIBLE keeps the weather panel's space in the layout while hiding it; in other builds
		// tapping it only shows the demo toast.
		if (AppUtils.isTestMode() || AppUtils.isNaRegion()) {
			findViewById(R.id.pinpoint_weather_information).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.pinpoint_weather_information).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showUnsupported();
				}
			});
		}
		// Runs last, once every view field and the tabs exist, because refreshView touches all of
		// them.
		refreshView();
	}

	/**
	 * Only refresh is enabled; the other items are inflated but disabled, and room notification is
	 * also hidden when isGlobalRegion is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_air_cleaner_control, menu);
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		menu.findItem(R.id.menu_cloud).setEnabled(false);
		menu.findItem(R.id.menu_change_appliance_info).setEnabled(false);
		menu.findItem(R.id.menu_hms_notification).setEnabled(false);
		menu.findItem(R.id.menu_info).setEnabled(false);
		menu.findItem(R.id.menu_help).setEnabled(false);
		menu.findItem(R.id.menu_graph).setEnabled(false);
		menu.findItem(R.id.menu_room_notification).setEnabled(false);

		if (isGlobalRegion) {
			menu.findItem(R.id.menu_room_notification).setVisible(false);
		}

		return true;
	}

	/**
	 * Up navigation finishes the screen; elec and consume open demo screens, refresh shows the
	 * demo toast, and the other known items are consumed without any action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_elec:
			openEcoGraph();
			return true;
		case R.id.menu_consume:
			openConsume();
			break;
		case R.id.menu_cloud:
			break;
		case R.id.menu_change_appliance_info:
			break;
		case R.id.menu_refresh:
			showUnsupported();
			break;
		case R.id.menu_help:
			break;
		case R.id.menu_hms_notification:
			break;
		case R.id.menu_info:
			break;
		// Unknown items go to the superclass so the platform's own handling still applies.
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Applies a fragment's choice to roomParams. builder.value becomes the new mode code and
	 * builder.mode separates power toggles from humidifier on/off. The resulting mode is then
	 * stored in the static fields, the menu is closed and the screen redrawn.
	 */
	@Override
	public void onItemSelected(CommandBuilder builder) {
		SettingsFlags roomParams = this.roomParams;
		roomParams.operationMode = builder.value;
		// Value "00" is the power/humidifier path; its meaning depends on what driveModeText
		// currently shows.
		if (roomParams.operationMode.equals("00")) {
			String strPresentMode = driveModeText.getText().toString();
			// Currently stopped: power on again by restoring the mode whose label was saved as
			// previousModeText. For example, a saved auto label brings back code "10".
			if (strPresentMode.equals(getString(R.string.drive_mode_stop))) {
				roomParams.operationMode = modeToCode(previousModeText);
				String modeText = getString(AirCleanCommand.modeToStringRes(roomParams.operationMode,
						roomParams.extendedMode, roomParams.subCode, roomParams.rawStatus, 0));
				driveModeText.setText(modeText);
				roomParams.powerOn = true;
				if (roomParams.operationMode.equals("20")) {
					roomParams.homeFitEnabled = true;
					roomParams.homeFitSupported = true;
				}
			} else {
				// Humidifier on keeps the current mode, read back from the displayed label.
				if (builder.mode == 4) {
					roomParams.humidifyOn = true;
					roomParams.humidifyState = "01";
					roomParams.powerOn = true;
					roomParams.operationMode = modeToCode(strPresentMode);
					// Mode "20" cannot run with the humidifier here: it drops to "10" and home-fit
					// is turned off. For example, AI plus humidifier-on ends as code "10" with
					// humidOn true.
					if (roomParams.operationMode.equals("20")) {
						roomParams.operationMode = "10";
						roomParams.homeFitEnabled = false;
						roomParams.homeFitSupported = false;
					}
				}
				// Humidifier off keeps the current mode and leaves home-fit as it was.
				if (builder.mode == 5) {
					roomParams.humidifyState = "00";
					roomParams.humidifyOn = false;
					roomParams.powerOn = true;
					roomParams.operationMode = modeToCode(strPresentMode);
				}
				// Any other builder.mode with value "00" stops the cleaner: the stop label is
				// shown, operating is false and home-fit is cleared.
				if (builder.mode != 4
						&& builder.mode != 5) {
					String modeText = getString(AirCleanCommand.modeToStringRes(roomParams.operationMode,
							roomParams.extendedMode, roomParams.subCode, roomParams.rawStatus, 0));
					driveModeText.setText(modeText);
					roomParams.powerOn = false;
					roomParams.homeFitEnabled = false;
					roomParams.homeFitSupported = false;
				}
				// The label shown before this command is remembered, so a later power-on can
				// restore it.
				previousModeText = strPresentMode;
			}
		} else {
			String modeText = getString(AirCleanCommand.modeToStringRes(roomParams.operationMode, roomParams.extendedMode,
					roomParams.subCode, roomParams.rawStatus, 0));
			driveModeText.setText(modeText);
			// Home-fit is cleared first and turned back on only for "20", so leaving AI mode
			// always turns it off.
			roomParams.homeFitEnabled = false;
			roomParams.homeFitSupported = false;
			if (roomParams.operationMode.equals("20")) {
				roomParams.homeFitEnabled = true;
				roomParams.homeFitSupported = true;
			}
			// Entering mode "40" without the feel setting available also resets humidStatus to
			// "00".
			if (roomParams.operationMode.equals("40")) {
				if (roomParams.otherSettingAvailable == false) {
					roomParams.humidifyState = "00";
				}

			}

		}
		// Writing these back lets initRoomParams restore the same state the next time this screen
		// opens.
		DemoApplianceListActivity.cleanerModeCode = roomParams.operationMode;
		DemoApplianceListActivity.previousCleanerMode = previousModeText;
		DemoApplianceListActivity.airConOn = roomParams.humidifyOn;
		DemoApplianceListActivity.airConModeCode = roomParams.humidifyState;
		// Closing before the redraw means isBottomMenuShown is false in refreshView, so fragments
		// are not rebound on the way out.
		dismiss();
		refreshView();
	}

	/**
	 * HOME FIT F/B の選択肢を表示するアダプター<br/>
	 * モードに応じて一部の選択肢を無効にする
	 */
	public class ModeChoiceAdapter extends ArrayAdapter<String> {
		/**
		 * Row layout, labels and the home-fit mode given to the constructor; mode decides which
		 * rows getView and isEnabled treat as disabled.
		 */
		private int layoutRes;
		private List<String> items;
		private LayoutInflater inflater;
		private String mode;

		public ModeChoiceAdapter(Context context, int resource, List<String> objects, String mode) {
			super(context, resource, objects);
			layoutRes = resource;
			items = objects;
			this.mode = mode;
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses convertView when given, otherwise inflates the row layout, and expects a
		 * CheckedTextView with id text1 in it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				row = inflater.inflate(layoutRes, null);
			}

			final String str = items.get(position);
			final CheckedTextView checkedTextView = (CheckedTextView) row.findViewById(android.R.id.text1);
			checkedTextView.setText(str);
			// Reset to enabled first, because a recycled row may still be disabled from a
			// different position; mode "01" then disables rows 2 and 3, and "FF" disables row 1.
			row.setEnabled(true);
			if (mode.equals("01") && (position == 2 || position == 3)) {
				row.setEnabled(false);
			} else if (mode.equals("FF") && (position == 1)) {
				row.setEnabled(false);
			}
			return row;
		}

		/**
		 * Returning false tells the list that some rows may be disabled, so it asks isEnabled for
		 * each row.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Must apply the same rules as getView, so a row that looks disabled also cannot be
		 * clicked.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (mode.equals("01") && (position == 2 || position == 3)) {
				return false;
			} else if (mode.equals("FF") && (position == 1)) {
				return false;
			} else {
				return true;
			}
		}

	}


}
