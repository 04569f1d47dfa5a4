/*
 * Lets the user create, edit or delete one weekly on/off timer for an air cleaner appliance,
 * taking a TimerItem and ApplianceInfo from the intent or saved state. onCreate builds the mode
 * list for the build type and appliance status, fills a default TimerItem when none was passed,
 * and calls updateViews to draw it. Clicks on the time, weekday, repeat, power and mode controls
 * change the shared timerSetting directly. The save or delete dialogs send it through ApplianceApi
 * with this activity as callback, and onSuccess or onError post back through handler to close
 * progress, show a toast or message, and finish.
 */
package jp.co.welrirel.hms.smartlink.timer.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.devicestatus.StatusUtil;
import jp.co.welrirel.hms.smartlink.timer.model.TimerItem;

import org.json.JSONObject;

public class AirCleanerWeeklyTimerSettingActivity extends BaseDialogActivity implements ApplianceApi.ResponseCallback {
	/**
	 * Action set on intents built by createIntent.
	 */
	public static final String ACTION_TIMER_SETTING = AppModel.PACKAGE_NAME + ".TIMER_SETTING";
	/**
	 * Alias for this, used as the Context and callback inside the anonymous listeners and dialogs.
	 */
	AirCleanerWeeklyTimerSettingActivity self;
	/**
	 * The timer being edited; every control writes into it, and updateViews reads it back. It is
	 * null only until onCreate fills a default for a new timer.
	 */
	private TimerItem timerSetting;
	private ApplianceInfo appliance;
	private boolean isNewTimer;

	/**
	 * Holds appliance.deviceName and is used as the time zone ID for the default time of a new
	 * timer. TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
	 */
	private String timeZoneId;
	private TextView timeSettingText;

	private CheckBox repeatCheckBox;
	private TextView repeatCheckBoxText;
	private View repeatSun;
	private View repeatMon;
	private View repeatTue;
	private View repeatWed;
	private View repeatThu;
	private View repeatFri;
	private View repeatSat;
	private RadioButton radioOn;
	private RadioButton radioOff;
	private TextView modeDescription;
	/**
	 * Mode choices built in onCreate; both updateViews and onModeClicked look up views through it.
	 */
	private ArrayList<ModeItem> modes;

	/**
	 * The extra keys "timer_setting" and "appliance" must match the ones onCreate reads. Passing a
	 * null setting makes the screen open as a new timer.
	 */
	public static Intent createIntent(Intent intent, TimerItem setting, ApplianceInfo appliance, SettingsFlags settingsFlags) {
		intent.setAction(ACTION_TIMER_SETTING);
		intent.putExtra("timer_setting", setting);
		intent.putExtra("appliance", appliance);
		return intent;
	}

	/**
	 * Ties a mode code sent in the timer to its description text and to the view that selects it.
	 */
	private class ModeItem {
		final String mode;
		final int descriptionRes;
		final int viewId;

		ModeItem(String mode, int description, int view) {
			this.mode = mode;
			this.descriptionRes = description;
			this.viewId = view;
		}
	}

	/**
	 * Toggles a weekday view and keeps timerSetting's weekday list and the repeat checkbox in step
	 * with it.
	 */
	private class RepeatDayClickListener implements View.OnClickListener {

		RepeatDayClickListener() {
			// DO NOTHING.
		}

		@Override
		public void onClick(final View v) {
			ArrayList<String> weekdays = timerSetting.getWeekdays();
			// The view's own label is the weekday key, so it must equal the time_setting_* strings
			// that updateViews checks with contains().
			String key = (String) ((TextView) v).getText();
			// The selected state flips first, so the add or remove below follows the new state and
			// a day is added only once.
			v.setSelected(!v.isSelected());
			if (v.isSelected()) {
				weekdays.add(key);
			} else {
				weekdays.remove(key);
			}
			// With no day left, repeating is forced off and the checkbox is locked. Picking a day
			// again re-enables the checkbox but leaves it unchecked.
			if (weekdays.size() == 0) {
				timerSetting.setRepeatable(false);
				repeatCheckBox.setChecked(false);
				repeatCheckBox.setClickable(false);
				repeatCheckBox.setEnabled(false);

				repeatCheckBoxText.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
						R.color.label_color_disable));
			} else {
				repeatCheckBox.setClickable(true);
				repeatCheckBox.setEnabled(true);
				repeatCheckBoxText.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
						R.color.color_common_dark_3));
			}
			timerSetting.setWeekdays(weekdays);
		}
	}

	/**
	 * A TimePickerDialog whose minute column steps by 5. The picker stores a minute index from 0
	 * to 11, and the dialog converts between that index and real minutes.
	 */
	private class AirCleanerTimePickerDialog extends TimePickerDialog {
		private TimePicker timePicker;

		private final OnTimeSetListener onTimeSetListener;

		/**
		 * Creates a new time picker dialog.
		 *
		 * @param context
		 *            the parent context
		 * @param listener
		 *            the listener to call when the time is set
		 * @param hour
		 *            the initial hour
		 * @param minute
		 *            the initial minute
		 * @param is24HourView
		 *            whether this is a 24 hour view, or AM/PM
		 */
		public AirCleanerTimePickerDialog(Context context, OnTimeSetListener listener, int hour,
				int minute, boolean is24HourView) {
			// Both the initial minute and the values passed back are divided by 5 into an index.
			// For example, 37 minutes gives index 7, which shows as "35".
			super(context, 3, null, hour, minute / 5,
					is24HourView);
			this.onTimeSetListener = listener;
			// Only on API level 24 the picker's delegate is swapped for the spinner one, so that
			// the NumberPicker looked up in onAttachedToWindow exists.
			if (Build.VERSION.SDK_INT == 24) {
				replaceSpinnerDelegate(context, hour, minute / 5, is24HourView);
			}
		}

		/**
		 * Returns the accessible field named expectedName, or else the first declared field of
		 * type fieldClass. It returns null when neither exists.
		 */
		private Field findField(Class objectClass, Class fieldClass, String expectedName) {
			try {
				Field field = objectClass.getDeclaredField(expectedName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// ignore
			}

			// search for it if it wasn't found under the expected ivar name
			for (Field searchField : objectClass.getDeclaredFields()) {
				if (searchField.getType() == fieldClass) {
					searchField.setAccessible(true);
					return searchField;
				}
			}
			return null;
		}

		private void replaceSpinnerDelegate(Context context, int hour, int minute, boolean is24HourView) {
			try {
				// A null from findField makes the get call throw, and the catch below wraps that
				// in a RuntimeException.
				TimePicker mTimePicker = (TimePicker) findField(TimePickerDialog.class, TimePicker.class,
						"mTimePicker").get(this);


				final Field field = findField(
						TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate"), "mDelegate");
				final Object timePickerDelegate = field.get(mTimePicker);

				final Class<?> spinnerDelegateClass = Class
						.forName("android.widget.TimePickerSpinnerDelegate");

				// The delegate is replaced only if it is not already a spinner delegate. The old
				// delegate is cleared and the picker's child views removed before the new delegate
				// inflates its own.
				if (timePickerDelegate.getClass() != spinnerDelegateClass) {
					field.set(mTimePicker, null);
					mTimePicker.removeAllViews();

					Constructor spinnerDelegateConstructor = spinnerDelegateClass
							.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class,
									int.class);

					spinnerDelegateConstructor.setAccessible(true);
					// Instantiate a TimePickerSpinnerDelegate
					Object delegate = spinnerDelegateConstructor.newInstance(mTimePicker, context, null,
							android.R.attr.timePickerStyle, 0);
					field.set(mTimePicker, delegate);

					// The new delegate starts blank, so the 24-hour flag, the hour, the minute
					// index and the listener are applied again.
					mTimePicker.setIs24HourView(is24HourView);
					mTimePicker.setCurrentHour(hour);
					mTimePicker.setCurrentMinute(minute);
					mTimePicker.setOnTimeChangedListener(this);
				}

			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Looks up the platform's own view IDs. This needs the spinner layout; without a
			// NumberPicker whose ID is "minute", minutesSpinner is null.
			timePicker = (TimePicker) findViewById(
					Resources.getSystem().getIdentifier("timePicker", "id", "android"));

			NumberPicker minutesSpinner = (NumberPicker)
					timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));

			// A range of 0 to 11 gives 12 steps, which matches the 12 labels built below: "00",
			// "05" and so on up to "55".
			minutesSpinner.setMinValue(0);
			minutesSpinner.setMaxValue(11);

			List<String> displayedValues = new ArrayList<>();
			for (int i = 0; i < 60; i += 5) {
				displayedValues.add(String.format("%02d", i));
			}
			minutesSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == BUTTON_NEGATIVE) {
				cancel();
			} else if (which == BUTTON_POSITIVE) {
				if (onTimeSetListener != null) {
					onTimeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(),
							timePicker.getCurrentMinute() * 5);
				}
			}
		}

		@Override
		public void updateTime(int hourOfDay, int minuteOfHour) {
			timePicker.setCurrentHour(hourOfDay);
			timePicker.setCurrentMinute(minuteOfHour / 5);
		}
	}

	@Override
	public void onError(final String key, final int code, final String msg) {
		if (DebugLog.warnEnabled) {
			DebugLog.logError(getClass(), String.format("%d:%s", code, msg));
		}
		if (key.compareTo("timers") == 0) {

		} else if (key.compareTo("timer_update") == 0) {

		} else if (key.compareTo("timer_delete") == 0) {

		}

		handler.post(
				new Runnable() {

					@Override
					public void run() {
						handleError(key, code, msg);
					}
				});
	}


	/**
	 * エラーダイアログが閉じられた後に呼ばれる.
	 */
	protected void onErrorDismissed() {
		return;
	}

	/**
	 * Picks the error text by request key. A conflict on an update gets the overlap message. For
	 * any other key the message stays empty, but it is still shown, and the progress is dismissed.
	 */
	protected void handleError(final String key, final int code, final String msg) {
		int messageId = 0;
		String message = "";
		if (key.compareTo("timers") == 0) {
			messageId = R.string.error_timer_register;
			message = getString(R.string.error_timer_register);
			if (DebugLog.warnEnabled) {
				DebugLog.logError(getClass(), getString(messageId));
			}
		} else if (key.compareTo("timer_update") == 0) {
			if (code == ResultCodes.HTTP_CONFLICT) {
				messageId = R.string.confirm_overlap_timer;
				message = getString(R.string.confirm_overlap_timer);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(messageId));
				}
			} else {
				messageId = R.string.error_timer_update;
				message = getString(R.string.error_timer_update);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), getString(messageId));
				}
			}
		} else if (key.compareTo("timer_delete") == 0) {
			messageId = R.string.error_timer_delete;
			message = getString(R.string.error_timer_delete);
			if (DebugLog.warnEnabled) {
				DebugLog.logError(getClass(), getString(messageId));
			}
		}
		showMessage(message, new MessageListener() {
			@Override
			public void onResult(int which) {
				onErrorDismissed();
			}
		});
		dismissProgress();
	}

	@Override
	public void onSuccess(final String key, final JSONObject result) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), String.format("OnComplete", (Object[]) null));
		}
		if (key.compareTo("timers") == 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(self, getString(R.string.complete_succeed_timer_setting),
							Toast.LENGTH_SHORT).show();
					setResult(1000);
				finish();
				}
			});
		} else if (key.compareTo("timer_update") == 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(self, getString(R.string.complete_succeed_save_timer_setting),
							Toast.LENGTH_SHORT).show();
					setResult(1000);
				finish();
				}
			});
		} else if (key.compareTo("timer_delete") == 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					dismissProgress();
				Toast.makeText(self, getString(R.string.complete_delete_timer_setting), Toast.LENGTH_SHORT)
						.show();
					setResult(1000);
				finish();
				}
			});
		}
	}

	/**
	 * Created in onCreate. The API callbacks use it to run their UI work.
	 */
	private Handler handler = null;

	/**
	 * Redraws every control from timerSetting. It is called after onCreate and after a mode
	 * change.
	 */
	protected void updateViews() {
		String time = timerSetting.getTime();
		// Only in the NA region is the stored time string reformatted for display. Elsewhere the
		// raw stored string is shown.
		if (AppUtils.isNaRegion()) time = AppUtils.formatTimeString(this, timerSetting.getTime());

		timeSettingText.setText(time);

		repeatCheckBox.setChecked(timerSetting.isRepeatable());
		repeatSun.setSelected(
				timerSetting.getWeekdays().contains(getString(R.string.time_setting_sun)));
		repeatMon.setSelected(
				timerSetting.getWeekdays().contains(getString(R.string.time_setting_mon)));
		repeatTue.setSelected(
				timerSetting.getWeekdays().contains(getString(R.string.time_setting_tue)));
		repeatWed.setSelected(
				timerSetting.getWeekdays().contains(getString(R.string.time_setting_wed)));
		repeatThu.setSelected(
				timerSetting.getWeekdays().contains(getString(R.string.time_setting_thu)));
		repeatFri.setSelected(
				timerSetting.getWeekdays().contains(getString(R.string.time_setting_fri)));
		repeatSat.setSelected(
				timerSetting.getWeekdays().contains(getString(R.string.time_setting_sat)));

		// As in RepeatDayClickListener, no selected day means the repeat checkbox is unchecked and
		// disabled.
		if (!repeatSun.isSelected() && !repeatMon.isSelected() && !repeatTue.isSelected()
				&& !repeatWed.isSelected() && !repeatThu.isSelected() && !repeatFri.isSelected()
				&& !repeatSat.isSelected()) {
			repeatCheckBox.setChecked(false);
			repeatCheckBox.setClickable(false);
			repeatCheckBox.setEnabled(false);
			repeatCheckBoxText.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
					R.color.label_color_disable));
		} else {
			repeatCheckBoxText.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
					R.color.color_common_dark_3));
		}

		// The mode row and its divider are visible only while the power action is on.
		if (timerSetting.isPowerOn()) {
			radioOn.setChecked(true);
			findViewById(R.id.item_mode).setVisibility(View.VISIBLE);
			findViewById(R.id.divider1).setVisibility(View.VISIBLE);
		} else {
			radioOff.setChecked(true);
			findViewById(R.id.item_mode).setVisibility(View.GONE);
			findViewById(R.id.divider1).setVisibility(View.GONE);
		}

		String mode = timerSetting.getModeCode();
		// Only the item whose code equals the timer's mode code is selected and sets the
		// description. If no item matches, nothing is selected and the description keeps its
		// current text.
		for (ModeItem item : modes) {
			if (item.mode.equals(mode)) {
				findViewById(item.viewId).setSelected(true);
				modeDescription.setText(item.descriptionRes);
			} else {
				findViewById(item.viewId).setSelected(false);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ActivityNavigator.getInstance().toApplianceListDefault(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onCreate <<");

		// スプラッシュに飛ばされた場合はこれ以降処理をしない
		if (isRedirectingToSplash()) {
			return;
		}

		self = this;
		setContentView(R.layout.activity_aircleaner_weeklytimer_setting);

		final Intent intent = getIntent();
		// Saved state wins over the intent extras. A null timer from either source marks a new
		// timer further down.
		if (savedInstanceState != null) {
			timerSetting = savedInstanceState.getParcelable("TIMERSETTING");
			appliance = savedInstanceState.getParcelable("APPLIANCE");
		} else {
			timerSetting = intent.getParcelableExtra("timer_setting");
			appliance = intent.getParcelableExtra("appliance");
		}
		timeZoneId = appliance.deviceName;

		handler = new Handler();

		AppModel.getInstance().getDeviceApi();

		Toolbar myToolbar = findViewById(R.id.app_bar);
		setSupportActionBar(myToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		timeSettingText = (TextView) findViewById(R.id.time_setting);
		LinearLayout itemTimeSetting = (LinearLayout) findViewById(R.id.item_time_setting);
		itemTimeSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Outside the NA region the picker is always 24-hour; in the NA region it follows
				// the device setting.
				boolean is24HourFormat = AppUtils.isNaRegion()
						? DateFormat.is24HourFormat(self)
						: true;

				// The stored time must have the form "H:mm" or "HH:mm". Otherwise parseInt, or the
				// index time[1], throws.
				String[] time = timerSetting.getTime().split(":");

				new AirCleanerTimePickerDialog(self,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
								// The hour is stored unpadded and the minute with two digits. For
								// example, 9 and 5 become "9:05".
								String newTime = String.valueOf(hourOfDay) + ":" +
										String.format("%02d", minute);
								timerSetting.setTime(newTime);
								String formattedNewTime = newTime;
								if (AppUtils.isNaRegion()) formattedNewTime = AppUtils.formatTime(self, hourOfDay, minute);
								timeSettingText.setText(formattedNewTime);
							}
						},
						Integer.parseInt(time[0]),
						Integer.parseInt(time[1]),
						is24HourFormat).show();
			}
		});
		repeatSun = findViewById(R.id.repeat_sun);
		repeatSun.setOnClickListener(new RepeatDayClickListener());
		repeatMon = findViewById(R.id.repeat_mon);
		repeatMon.setOnClickListener(new RepeatDayClickListener());
		repeatTue = findViewById(R.id.repeat_tue);
		repeatTue.setOnClickListener(new RepeatDayClickListener());
		repeatWed = findViewById(R.id.repeat_wed);
		repeatWed.setOnClickListener(new RepeatDayClickListener());
		repeatThu = findViewById(R.id.repeat_thu);
		repeatThu.setOnClickListener(new RepeatDayClickListener());
		repeatFri = findViewById(R.id.repeat_fri);
		repeatFri.setOnClickListener(new RepeatDayClickListener());
		repeatSat = findViewById(R.id.repeat_sat);
		repeatSat.setOnClickListener(new RepeatDayClickListener());

		repeatCheckBoxText = (TextView) findViewById(R.id.repeat_checkbox_text);

		repeatCheckBox = (CheckBox) findViewById(R.id.repeat_checkbox);
		repeatCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no weekday chosen, a click cannot turn repeating on: the box is unchecked
				// again and repeatable stays false.
				if (timerSetting.getWeekdays().size() == 0) {
					repeatCheckBox.setChecked(false);
					timerSetting.setRepeatable(false);
					repeatCheckBoxText.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
							R.color.label_color_disable));
				} else {
					boolean checked = ((CheckBox) v).isChecked();
					timerSetting.setRepeatable(checked);
				}
			}
		});

		radioOn = (RadioButton) findViewById(R.id.radio_on);
		radioOff = (RadioButton) findViewById(R.id.radio_off);
		modeDescription = (TextView) findViewById(R.id.mode_description);

		// The filter warning and power status choose which of three global mode sets is used.
		// Views outside the chosen set are hidden.
		final boolean filterWarning = StatusUtil.isFilterWarning(appliance);
		final boolean powerActive = StatusUtil.isPowerActive(appliance);
		// Double-brace initialisation: the block runs inside an anonymous ArrayList subclass, so
		// add() and findViewById() work on the list and the activity.
		modes = new ArrayList<ModeItem>() {{
			if (AppUtils.isGlobalBuild()) {
				if (!filterWarning) {
					add(new ModeItem("10", R.string.airclean_mode_auto_description, R.id.auto_no_cloud));
					add(new ModeItem("11", R.string.airclean_mode_sleep_description, R.id.sleeping_on));
					add(new ModeItem("15", R.string.airclean_mode_middle_description, R.id.middle_no_cloud));
					add(new ModeItem("16", R.string.airclean_mode_strong_description, R.id.strong_no_cloud));
					findViewById(R.id.ai).setVisibility(View.GONE);
					findViewById(R.id.auto).setVisibility(View.GONE);
					findViewById(R.id.pollen).setVisibility(View.GONE);
					findViewById(R.id.mode_2line).setVisibility(View.GONE);
				} else if (!powerActive) {
					// In this set, code "20" is bound to the auto_no_cloud view, not to the ai
					// view.
					add(new ModeItem("20", R.string.airclean_mode_ai_description,R.id.auto_no_cloud));
					add(new ModeItem("13", R.string.airclean_mode_pollen_description, R.id.pollen));
					add(new ModeItem("11", R.string.airclean_mode_sleep_description, R.id.sleeping_on));
					add(new ModeItem("14", R.string.airclean_mode_quiet_description, R.id.quiet));
					add(new ModeItem("15", R.string.airclean_mode_middle_description,R.id.middle));
					add(new ModeItem("16", R.string.airclean_mode_strong_description,R.id.strong));
					findViewById(R.id.cleanion).setVisibility(View.GONE);
					findViewById(R.id.ai).setVisibility(View.GONE);
					findViewById(R.id.auto).setVisibility(View.GONE);
					findViewById(R.id.middle_no_cloud).setVisibility(View.GONE);
					findViewById(R.id.strong_no_cloud).setVisibility(View.GONE);
				} else {
					add(new ModeItem("20", R.string.airclean_mode_ai_description, R.id.ai));
					add(new ModeItem("10", R.string.airclean_mode_auto_description, R.id.auto));
					add(new ModeItem("13", R.string.airclean_mode_pollen_description, R.id.pollen));
					add(new ModeItem("11", R.string.airclean_mode_sleep_description, R.id.sleeping_on));
					add(new ModeItem("14", R.string.airclean_mode_quiet_description, R.id.quiet));
					add(new ModeItem("15", R.string.airclean_mode_middle_description, R.id.middle));
					add(new ModeItem("16", R.string.airclean_mode_strong_description, R.id.strong));
					findViewById(R.id.auto_no_cloud).setVisibility(View.GONE);
					findViewById(R.id.middle_no_cloud).setVisibility(View.GONE);
					findViewById(R.id.strong_no_cloud).setVisibility(View.GONE);
				}
			} else {
				add(new ModeItem("20", R.string.airclean_mode_ai_description, R.id.ai));
				add(new ModeItem("13", R.string.airclean_mode_pollen_description, R.id.pollen));
				add(new ModeItem("11", R.string.airclean_mode_sleep_description, R.id.sleeping_on));
				add(new ModeItem("40", R.string.airclean_mode_feel_description, R.id.cleanion));
				add(new ModeItem("14", R.string.airclean_mode_quiet_description, R.id.quiet));
				add(new ModeItem("15", R.string.airclean_mode_middle_description, R.id.middle));
				add(new ModeItem("16", R.string.airclean_mode_strong_description, R.id.strong));
			}
		}};

		((ImageButton) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				androidx.appcompat.app.AlertDialog.Builder aDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(self);
				aDialogBuilder.setCancelable(false);
				aDialogBuilder
						.setMessage((isNewTimer) ? getString(R.string.confirm_register_timer) : getString(R.string.confirm_save_timer));
				aDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						JSONObject params = timerSetting.toJson(getApplicationContext());

						// The appliance ID is looked up from stored preferences by product code.
						int applianceId = PreferenceStore.getApplianceId(self,
								appliance.productCode);

						AppModel appModel = AppModel.getInstance();
						// A new timer is registered. An existing one is updated, identified by its
						// getMode() value. The result comes back through onSuccess or onError with
						// key "timers" or "timer_update".
						if (isNewTimer) {
							appModel.getApplianceApi().registerTimer(appModel.getCurrentAccount().getId(),
									String.valueOf(applianceId), params, self);
						} else {
							appModel.getApplianceApi().updateTimer(appModel.getCurrentAccount().getId(),
									String.valueOf(applianceId), String.valueOf(timerSetting.getMode()),
									params, self);
						}

						// The progress is shown right after the request is issued. onSuccess and
						// handleError dismiss it.
						showProgress(getString(R.string.progress_command_device));
					}
				});
				aDialogBuilder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				aDialogBuilder.create().show();
			}
		});

		// This runs after all the listeners are set up. The screen is a new timer only when no
		// TimerItem came in.
		isNewTimer = false;
		if (timerSetting == null) {
			isNewTimer = true;
			timerSetting = new TimerItem();
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));//デバイスのタイムゾーン
			if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "new cal = " + cal.toString());
			if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), "new date = " + new Date().toString());
			{
				// Rounds the current minute down to a multiple of 10, then adds 10 or 20, giving a
				// start time at least 5 minutes ahead. For example, 37 becomes 30 plus 20, which
				// is 50, and 52 becomes 50 plus 10, which is the next hour's 00, with Calendar
				// carrying the hour.
				int min = cal.get(Calendar.MINUTE);
				int nPos = min % 10;
				cal.set(Calendar.MINUTE, min - nPos);
				cal.add(Calendar.MINUTE, (nPos < 5) ? 10 : 20);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));//デバイスのタイムゾーン
			String date = sdf.format(cal.getTime());
			
			timerSetting.setTimezone(timeZoneId);//デバイスのタイムゾーン
			timerSetting.setTime(date);
			timerSetting.setRepeatable(false);
			timerSetting.setPowerOn(true);
			// The default code always appears in the mode list built above: "10" in the global set
			// without a filter warning, and "20" in every other set.
			timerSetting.setModeCode(AppUtils.isGlobalBuild() && !filterWarning ? "10" : "20");
		}
		updateViews();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_timer_setting, menu);
		// A new timer has nothing to delete, so its delete item is hidden.
		if (isNewTimer) {
			menu.findItem(R.id.menu_delete_timer_setting).setVisible(false);
		}
		return true;
	}

	/**
	 * Finds the ModeItem for the clicked view and redraws only when the code actually changes. A
	 * view with no ModeItem is ignored.
	 */
	public void onModeClicked(View view) {
		for (ModeItem item : modes) {
			if (view.getId() == item.viewId) {
				if (!item.mode.equals(timerSetting.getModeCode())) {
					timerSetting.setModeCode(item.mode);
					updateViews();
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_delete_timer_setting:
				// Deletion asks for confirmation first and then calls deleteTimer with the timer's
				// getMode() value. Its result arrives in onSuccess or onError under
				// "timer_delete".
				if (!isNewTimer) {
					androidx.appcompat.app.AlertDialog.Builder aDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(self);
					aDialogBuilder.setCancelable(false);
					aDialogBuilder.setMessage(getString(R.string.confirm_delete_timer));
					aDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int applianceId = PreferenceStore.getApplianceId(self,
									appliance.productCode);
							AppModel appModel = AppModel.getInstance();
							appModel.getApplianceApi().deleteTimer(appModel.getCurrentAccount().getId(),
									String.valueOf(applianceId), String.valueOf(timerSetting.getMode()),
									self);
							showProgress(getString(R.string.progress_command_device));
						}
					});
					aDialogBuilder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					aDialogBuilder.create().show();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// スプラッシュに飛ばされた場合はこれ以降処理をしない
		if (isRedirectingToSplash()) {
			return;
		}

	}

	/**
	 * Applies the same power rule as updateViews, but only for the button that is now checked.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {
			case R.id.radio_on:
				if (checked) {
					timerSetting.setPowerOn(true);
					findViewById(R.id.item_mode).setVisibility(View.VISIBLE);
					findViewById(R.id.divider1).setVisibility(View.VISIBLE);
				}
				break;
			case R.id.radio_off:
				if (checked) {
					timerSetting.setPowerOn(false);
					findViewById(R.id.item_mode).setVisibility(View.GONE);
					findViewById(R.id.divider1).setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Runs after onCreate and reloads the same keys written by onSaveInstanceState. It does
		// not call updateViews.
		if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
		super.onRestoreInstanceState(savedInstanceState);
		timerSetting = savedInstanceState.getParcelable("TIMERSETTING");
		appliance = savedInstanceState.getParcelable("APPLIANCE");
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
		super.onSaveInstanceState(outState);
		outState.putParcelable("TIMERSETTING", timerSetting);
		outState.putParcelable("APPLIANCE", appliance);
	}
}
