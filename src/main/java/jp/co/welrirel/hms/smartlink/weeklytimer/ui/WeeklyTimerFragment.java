/*
 * Shows an appliance's weekly timers in a list, lets the user switch a timer on or off or open its
 * settings screen, and opens a new-timer screen while the list is under a fixed cap. bindState
 * stores the device state, starts a thread that asks the appliance API for the timers, and arms a
 * progress display delayed by five seconds; the reply comes back through onSuccess or onError,
 * which cancel that delayed display. A "timer_get" reply is parsed into TimerItem objects that
 * refill the list behind the adapter, and a "timer_update" success calls bindState again to
 * reload. setupView must run before bindState, because it sets the handler, host and list that the
 * request path uses.
 */
package jp.co.welrirel.hms.smartlink.weeklytimer.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ExpiringInfo;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.devicestatus.SettingsFlags;
import jp.co.welrirel.hms.smartlink.timer.adapter.TimerListAdapter;
import jp.co.welrirel.hms.smartlink.timer.model.TimerItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that shows the list of weekly timer settings.
 */
public class WeeklyTimerFragment extends BaseModalFragment implements ApplianceApi.ResponseCallback {

	/**
	 * A log tag.
	 */
	public static final String TAG = WeeklyTimerFragment.class.getSimpleName();

	/**
	 * Device state from the last bindState call, cast to SettingsFlags; it is handed to the
	 * settings screen and passed back to bindState to reload after an update.
	 */
	private SettingsFlags device;

	private ListView timerList;

	private BackListener listener;

	/**
	 * Backing list shared with timerAdapter; onTimerListReceived clears and refills this same
	 * instance, so replacing it would leave the adapter showing a stale list.
	 */
	private ArrayList<TimerItem> timers;

	private ArrayAdapter<TimerItem> timerAdapter;

	/**
	 * The activity cast to OptionHost; it supplies the navigator, progress and message dialogs,
	 * the lock view lookup and dismiss.
	 */
	private OptionHost host;

	/**
	 * Created in setupView on the thread that runs it; request and callback code posts view and
	 * adapter work through it.
	 */
	private Handler mainHandler = null;

	/**
	 * Holds this fragment so the anonymous item-click listener can pass it as the updateTimer
	 * callback.
	 */
	private WeeklyTimerFragment commandCallback;

	/**
	 * Pending delayed progress display armed by bindState; each new bindState and each onSuccess
	 * or onError removes it from timeoutHandler.
	 */
	private Runnable timeoutRunnable;
	private Handler timeoutHandler;

	/**
	 * The activity is cast to BackListener, OptionHost and NavigationHost, so an activity lacking
	 * any of them fails here with a ClassCastException.
	 */
	@Override
	public void setupView(final View v) {
		listener = (BackListener)getActivity();
		commandCallback = this;
		host = (OptionHost)getActivity();
		mainHandler = new Handler();

		//追加ボタン
		ImageButton addButton = v.findViewById(R.id.timer_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onBack();
				// With getMaxTimerCount() at 10, a list of 10 or more entries shows the limit
				// alert and opens no screen; subclasses can change the cap by overriding it.
				if(timers.size() >= getMaxTimerCount()){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("");
					builder.setMessage(R.string.time_alert_limit);
					builder.setPositiveButton("OK", null);
					builder.show();
					return;
				}
				// A null timer argument opens the settings screen for a new timer, whereas an item
				// click passes the chosen TimerItem.
				ActivityNavigator.getInstance().toAirCleanerWeeklyTimerSetting(getActivity(), null, host.getNavigator(), device, false, null, null);
				host.dismiss();
			}
		});

		timerList = v.findViewById(R.id.timer_setting_list);

		// The list must exist before the adapter is built, since the adapter is given this
		// instance to display.
		timers = new ArrayList<TimerItem>();
		ApplianceInfo appliance = ((NavigationHost)getActivity()).getNavigator();
		timerAdapter = new TimerListAdapter(timers, getActivity(), appliance);
		timerList.setAdapter(timerAdapter);
		timerList.setClickable(true);
		timerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(DebugLog.traceEnabled) {
					int viewId = view.getId();
					DebugLog.logDebug(getClass(), String.format("onItemClick:" + viewId));
				}
				// The clicked view's ID selects the action: the switch sends an update command,
				// the row body opens that timer's settings screen.
				switch(view.getId()) {
					case R.id.soft_switch:
						// イベント送信処理
						// コマンド送信
						TimerItem timer = timers.get(position);
						SwitchCompat swc = (SwitchCompat)view;
						// The item's enabled flag is changed before toJson, so the JSON sent
						// carries the new switch state.
						timer.setEnabled(swc.isChecked());
						JSONObject settings = timer.toJson(getContext());
						int applianceId = PreferenceStore.getApplianceId(getActivity(), host.getNavigator().productCode);
						AppModel model = AppModel.getInstance();
						final boolean isEnabled = swc.isChecked();
						listener.onBack();
						// The timer's mode value is sent as the timer ID string; the reply returns
						// as command "timer_update" to onSuccess or onError, and the progress
						// shown next is hidden there.
						model.getApplianceApi().updateTimer(model.getCurrentAccount().getId(), String.valueOf(applianceId), String.valueOf(timer.getMode()), settings, commandCallback);
						host.showProgress(getString(R.string.progress_command_device));
						break;
					case R.id.weeklytimer_setting_list_item:
						// 設定変更画面に遷移
						ActivityNavigator.getInstance().toAirCleanerWeeklyTimerSetting(getActivity(), timers.get(position), host.getNavigator(), device, false, null, null);
						host.dismiss();
						break;
				}
			}
		});
	}

	/**
	 * Create an instance.
	 * @param resId a resource ID.
	 * @return generated instance.
	 */
	public static WeeklyTimerFragment newInstance(int resId) {
		// Stores resId in the arguments bundle under the key "resId".
		WeeklyTimerFragment f = new WeeklyTimerFragment();
		Bundle args = new Bundle();
		args.putInt("resId", resId);
		f.setArguments(args);
		return f;
	}

	/**
	 * The appliance ID and lock view are looked up on the calling thread; the new thread posts the
	 * lock view visible and then issues getTimers with this fragment as callback, whose
	 * "timer_get" replies hide the lock view again.
	 */
	private void requestTimerList(){
		final int applianceId = PreferenceStore.getApplianceId(getActivity(), host.getNavigator().productCode);
		final AppModel appModel = AppModel.getInstance();
		final View lockView = host.findView(R.id.lock_view); // ロック
		Thread task = new Thread() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if(lockView != null) {
							lockView.setVisibility(View.VISIBLE);
						}
					}
				});

				appModel.getApplianceApi().getTimers(appModel.getCurrentAccount().getId(), String.valueOf(applianceId), WeeklyTimerFragment.this);
			}
		};
		task.start();
	}

	/**
     * Process routine when weekly timer get completion is received.
     * @param response the received JSON
     */
	private void onTimerListReceived(JSONObject response) {
		// Parses the "timers" array into TimerItem objects; the list is cleared first, so a
		// missing key part way through throws JSONException and leaves only the items parsed
		// before it, and every path posts an adapter refresh.
		if(DebugLog.traceEnabled) {
			String json = response.toString();
			DebugLog.logDebug(WeeklyTimerFragment.class, String.format("completeGetTimer json:" + json));
		}

		final JSONObject json = response;
		timers.clear();
        try {
            JSONArray timerJson = json.getJSONArray("timers");
            if (timerJson.length() > 0) {
                for (int count = 0; count < timerJson.length(); count++) {
                    JSONObject timer = timerJson.getJSONObject(count);
                    // parse items
                    TimerItem item = new TimerItem();
                    item.setMode(timer.getInt("timer_id"));
                    item.setTimezone(timer.getString("timezone"));
                    // enabled
                    item.setEnabled(timer.getBoolean("enabled"));
                    // time
                    item.setTime(timer.getString("time"));
                    // repetition
                    JSONObject repetition = timer.getJSONObject("repetition");
                    // repeat
                    item.setRepeatable(repetition.getBoolean("repeatable"));
                    // days
                    ArrayList<String> weekdayList = new ArrayList<String>();
                    ArrayList<String> dayLabel = new ArrayList<String>();

                    // day bit flags: Mon=0x40 ... Sat=0x02, Sun=0x01
                    int weekdays = 0;
                    // Each true day flag adds its label and one bit; for example mon, wed and sat
                    // give 0x40 | 0x10 | 0x02 = 0x52, which getDayLabels turns into display text.
                    if(repetition.getBoolean("mon")) {
                        weekdayList.add(getString(R.string.time_setting_mon));
                        weekdays |= 0x40;
                    }
                    if(repetition.getBoolean("tue")) {
                        weekdayList.add(getString(R.string.time_setting_tue));
                        weekdays |= 0x20;
                    }
                    if(repetition.getBoolean("wed")) {
                        weekdayList.add(getString(R.string.time_setting_wed));
                        weekdays |= 0x10;
                    }
                    if(repetition.getBoolean("thu")) {
                        weekdayList.add(getString(R.string.time_setting_thu));
                        weekdays |= 0x08;
                    }
                    if(repetition.getBoolean("fri")) {
                        weekdayList.add(getString(R.string.time_setting_fri));
                        weekdays |= 0x04;
                    }
                    if(repetition.getBoolean("sat")) {
                        weekdayList.add(getString(R.string.time_setting_sat));
                        weekdays |= 0x02;
                    }
                    if(repetition.getBoolean("sun")) {
                        weekdayList.add(getString(R.string.time_setting_sun));
                        weekdays |= 0x01;
                    }
                    item.setWeekdays(weekdayList);

                    // 表示用文字に変換
                    item.setRepeatDays(getDayLabels(weekdays));

                    // control
                    JSONObject control = timer.getJSONObject("control");
                    // type
                    int type = control.getInt("type");
                    // ON/OFF
                    if(type == 0x30) {
                        // A control type of 0x30 marks the timer as power on; any other type
                        // stores power off.
                        item.setPowerOn(true);
                    }
                    else {
                        item.setPowerOn(false);
                    }
                    // mode
                    int mode = control.getInt("mode");
                    // Each listed mode value is stored as its two-digit hex text, for example 0x13
                    // becomes "13"; a value not listed leaves the mode code unset.
                    switch(mode) {
                        case 0x10:
                            item.setModeCode("10");
                            break;
                        case 0x11:
                            item.setModeCode("11");
                            break;
                        case 0x13:
                            item.setModeCode("13");
                            break;
                        case 0x14:
                            item.setModeCode("14");
                            break;
                        case 0x15:
                            item.setModeCode("15");
                            break;
                        case 0x16:
                            item.setModeCode("16");
                            break;
                        case 0x20:
                            item.setModeCode("20");
                            break;
                        case 0x40:
                            item.setModeCode("40");
                            break;
                    }
                    timers.add(item);
                }
                // The refresh is posted for an empty array too, so a list that became empty is
                // redrawn as empty.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        timerAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        timerAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    timerAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Cap checked by the add button before it opens the new-timer screen.
     */
    protected int getMaxTimerCount() {
		return 10;
	}

	/**
	 * For "timer_get" the message is the get error; for "timer_update" a conflict code gives the
	 * overlap message and any other code the update error; any other command leaves the message
	 * empty.
	 */
	protected void showCommandError(String command, int code, String message) {
		String codeMsg = "";
		if(command.compareTo("timer_get") == 0) {
			codeMsg = getString(R.string.error_timer_get);
			if(DebugLog.warnEnabled) {
				DebugLog.logError(WeeklyTimerFragment.class, getString(R.string.error_timer_get));
			}
		} else if(command.compareTo("timer_update") == 0) {
			if(code == ResultCodes.HTTP_CONFLICT) {
				codeMsg = getString(R.string.confirm_overlap_timer);
				if(DebugLog.warnEnabled) {
					DebugLog.logError(WeeklyTimerFragment.class, getString(R.string.confirm_overlap_timer));
				}
			}else{
				codeMsg = getString(R.string.error_timer_update);
			}
			if(DebugLog.warnEnabled) {
				DebugLog.logError(WeeklyTimerFragment.class, getString(R.string.error_timer_update));
			}
		}

		final String command_ = command;
		host.showMessage(codeMsg, new BaseDialogActivity.MessageListener() {
			@Override
			public void onResult(int result) {
				// Closing the dialog for any command other than "timer_get" reloads through
				// bindState, since an update error can leave the switch out of step with the
				// appliance.
				if(!"timer_get".equals(command_)) {
					bindState(device);
				}
				onErrorDismissed();
			}
		});
		host.hideProgress();
	}

	/**
	 * Called after each error dialog is closed; empty here so subclasses can add follow-up steps.
	 */
	protected void onErrorDismissed() {
	}

	/**
	 * Builds display labels from a Mon=0x40 to Sun=0x01 mask; a mask of 0 gives an empty list in
	 * both branches.
	 */
	private ArrayList<String> getDayLabels(int weekdays) {
		ArrayList<String> weekdayList = new ArrayList<String>();

		// Exact masks come first: 0x7f (all seven days) gives the everyday label, 0x03 the
		// weekends label, and a single bit that day's long name.
		if(AppUtils.isNaRegion()) {
			switch(weekdays) {
				case 0x7f:
					weekdayList.add(getString(R.string.time_setting_everyday));
					break;
				case 0x03:
					weekdayList.add(getString(R.string.time_setting_weekends));
					break;
				case 0x40:
					weekdayList.add(getString(R.string.time_setting_mon_long));
					break;
				case 0x20:
					weekdayList.add(getString(R.string.time_setting_tue_long));
					break;
				case 0x10:
					weekdayList.add(getString(R.string.time_setting_wed_long));
					break;
				case 0x08:
					weekdayList.add(getString(R.string.time_setting_thu_long));
					break;
				case 0x04:
					weekdayList.add(getString(R.string.time_setting_fri_long));
					break;
				case 0x02:
					weekdayList.add(getString(R.string.time_setting_sat_long));
					break;
				case 0x01:
					weekdayList.add(getString(R.string.time_setting_sun_long));
					break;
				default :
					// When all of Mon to Fri are set, one weekdays label is used; 0x7e adds the
					// short Saturday label and 0x7d the short Sunday one.
					if((weekdays & 0x7c) == 0x7c ) {
						weekdayList.add(getString(R.string.time_setting_weekdays));
						if((weekdays & 0x02) == 0x02 ) {
							weekdayList.add(getString(R.string.time_setting_sat_short));
						} else if((weekdays & 0x01) == 0x01 ) {
							weekdayList.add(getString(R.string.time_setting_sun_short));
						}
					}else{
						if((weekdays & 0x40) == 0x40 ) {
							weekdayList.add(getString(R.string.time_setting_mon_short));
						}
						if((weekdays & 0x20) == 0x20 ) {
							weekdayList.add(getString(R.string.time_setting_tue_short));
						}
						if((weekdays & 0x10) == 0x10 ) {
							weekdayList.add(getString(R.string.time_setting_wed_short));
						}
						if((weekdays & 0x08) == 0x08 ) {
							weekdayList.add(getString(R.string.time_setting_thu_short));
						}
						if((weekdays & 0x04) == 0x04 ) {
							weekdayList.add(getString(R.string.time_setting_fri_short));
						}
						// Sat and Sun together collapse into the weekends label; for example 0x43
						// gives short Monday plus weekends.
						if((weekdays & 0x03) == 0x03 ) {
							weekdayList.add(getString(R.string.time_setting_weekends));
						} else if((weekdays & 0x02) == 0x02 ) {
							weekdayList.add(getString(R.string.time_setting_sat_short));
						} else if((weekdays & 0x01) == 0x01 ) {
							weekdayList.add(getString(R.string.time_setting_sun_short));
						}
					}
					break;
			}
		}else{
			// Outside the NA region each set bit adds its short name in Monday to Sunday order,
			// for example 0x05 gives Friday then Sunday.
			if((weekdays & 0x40) == 0x40 ) {
				weekdayList.add(getString(R.string.time_setting_mon_short));
			}
			if((weekdays & 0x20) == 0x20 ) {
				weekdayList.add(getString(R.string.time_setting_tue_short));
			}
			if((weekdays & 0x10) == 0x10 ) {
				weekdayList.add(getString(R.string.time_setting_wed_short));
			}
			if((weekdays & 0x08) == 0x08 ) {
				weekdayList.add(getString(R.string.time_setting_thu_short));
			}
			if((weekdays & 0x04) == 0x04 ) {
				weekdayList.add(getString(R.string.time_setting_fri_short));
			}
			if((weekdays & 0x02) == 0x02 ) {
				weekdayList.add(getString(R.string.time_setting_sat_short));
			}
			if((weekdays & 0x01) == 0x01 ) {
				weekdayList.add(getString(R.string.time_setting_sun_short));
			}
		}

		return weekdayList;
	}

	/**
	 * Saves the state, starts the list request and rearms the delay: any earlier pending progress
	 * runnable is removed so only one is queued, and the progress appears only if no reply cancels
	 * it within 5 * 1000 ms.
	 */
	@Override
	public void bindState(ExpiringInfo state) {
		device = (SettingsFlags)state;
		requestTimerList();
        if(timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                host.showProgress(getString(R.string.progress_timer_get));
            }
        };
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, 5 * 1000);
	}

	/**
	 * Cancels the delayed progress first; for "timer_get" it hides the lock view and progress on
	 * the main thread and parses the data on the current thread, and for "timer_update" it
	 * reloads, shows a success toast and refreshes a Refreshable activity.
	 */
	@Override
	public void onSuccess(final String command, JSONObject data) {
		if(timeoutRunnable != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
		if(DebugLog.traceEnabled) {
			DebugLog.logDebug(WeeklyTimerFragment.class, String.format("OnComplete"));
		}
		final View lockView = host.findView(R.id.lock_view);
		if(command.compareTo("timer_get") == 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The inner post queues hiding the lock view behind the work already queued,
					// so it runs after hideProgress below.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if(lockView != null) {
								lockView.setVisibility(View.GONE);
							}
						}
					});
					host.hideProgress();
				}
			});
			onTimerListReceived(data);
		}else if(command.compareTo("timer_update") == 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					host.hideProgress();
					// Reloading here sends a fresh "timer_get", which arms a new delayed progress
					// and refills the list with the appliance's saved timers.
					bindState(device);
					Toast toast = Toast.makeText(getContext(), getString(R.string.complete_succeed_timer_setting), Toast.LENGTH_SHORT);
					toast.show();
					if (getActivity() instanceof Refreshable) {
						((Refreshable) getActivity()).refresh();
					}
				}
			});
		}
	}

	/**
	 * Cancels the delayed progress, hides the lock view for a failed "timer_get", and for every
	 * command posts showCommandError, which also hides the progress.
	 */
	@Override
	public void onError(final String command, final int code, final String message) {
		if(timeoutRunnable != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
		if(DebugLog.warnEnabled) {
			DebugLog.logError(WeeklyTimerFragment.class, String.format("%d:%s", code, message));
		}
		final View lockView = host.findView(R.id.lock_view);
		if(command.compareTo("timer_get") == 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(lockView != null) {
						lockView.setVisibility(View.GONE);
					}
				}
			});
		}else if(command.compareTo("timer_update") == 0) {

		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showCommandError(command, code, message);
			}
		});
	}

}
