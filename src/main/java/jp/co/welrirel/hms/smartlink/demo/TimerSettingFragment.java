/*
 * Shows a list of timer settings for an appliance page, filled from three fixed demo rows, and
 * handles add, edit and on/off taps on that list. setupView must run first: it creates the UI
 * handler, the item list and its adapter, which bindState and loadTimerItems then use. Each
 * bindState call stores the drive state, rebuilds the demo list and resets the pending timeout
 * task. The ApplianceApi callbacks onSuccess and onError cancel that task, then post UI work for
 * the "timer_get" and "timer_update" commands. Failures end in handleCommandError, which shows a
 * message and, for any command but "timer_get", rebinds the state.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.DialogInterface;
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

import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.BaseModalFragment;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ExpiringInfo;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.TimerSetting;
import jp.co.welrirel.hms.smartlink.TimerSettingAdapter;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONObject;

/**
 * Modal page (within container fragment) providing features about device timer settings.
 */
public class TimerSettingFragment extends BaseModalFragment implements ApplianceApi.ResponseCallback {
	public static final String TAG = TimerSettingFragment.class.getSimpleName();

	/**
	 * Host activity, cast in setupView; used for navigation, progress display, messages, view
	 * lookup and closing this page.
	 */
	private BaseModalFragment.ActivityHost pageHost;

	/**
	 * Last state given to bindState; handed on to the edit screen and passed back to bindState to
	 * reload the list.
	 */
	private DriveState timerInfo;
	private ListView timerListView;
	/**
	 * Backing list handed to the adapter in setupView; loadTimerItems clears and refills this same
	 * object instead of replacing it, so the reference given to the adapter stays the one that is
	 * updated.
	 */
	private ArrayList<TimerSetting> timerItems;
	private ArrayAdapter<TimerSetting> timerAdapter;
	/**
	 * Null until setupView runs; loadTimerItems, onSuccess and onError all post to it, so they
	 * need setupView to have run first.
	 */
	private Handler uiHandler = null;
	/**
	 * Shows the timer-fetch progress message; rebuilt by each bindState and removed from
	 * pendingHandler by bindState, onSuccess and onError.
	 */
	private Runnable timeoutTask;
	/**
	 * Set together with timeoutTask in bindState, so it is non-null whenever timeoutTask is, which
	 * the null checks before removeCallbacks rely on.
	 */
	private Handler pendingHandler;

	/**
	 * デモ用のタイマー情報を読み込みadapterに設定する。
	 * */
	private void loadTimerItems(){
		// Clearing first makes repeated bindState calls rebuild the same three items instead of
		// appending duplicates.
		timerItems.clear();

		long timerId;
		boolean isTimer;
		String time;
		boolean eternal;
		boolean especial;
		ArrayList<String> week;
		boolean  startTimer;
		int settingStatus;
		int mode;

		// 追加用タイマー配列入力
		int size = 13;	// 項目の数
		// Three demo timers of 13 string columns each: id, enabled, time, repeat flag, Sunday to
		// Saturday in columns 4 to 10, status code and mode code; every cell is parsed in the loop
		// below.
		String ClassData[][] = new String[3][size];

		// 100用
		ClassData[0][0] = "100"; 		    		// タイマーID
		ClassData[0][1] = "true";					// タイマー表示設定
		ClassData[0][2] = "07:00";					// タイマー時間
		ClassData[0][3] = "true";					// オンのみの繰り返しか
		ClassData[0][4] = "false";					// 日曜日
		ClassData[0][5] = "true";					// 月曜日
		ClassData[0][6] = "true";					// 火曜日
		ClassData[0][7] = "true";					// 水曜日
		ClassData[0][8] = "true";                   // 木曜日
		ClassData[0][9] = "true";					// 金曜日
		ClassData[0][10] = "false";					// 土曜日
		ClassData[0][11] = "48";					// タイマーの状態 10進数で入力
		ClassData[0][12] = "66";					// タイマーのモード 10進数で入力

		// 101用
		ClassData[1][0] = "101"; 		    		// タイマーID
		ClassData[1][1] = "true";					// タイマー表示設定
		ClassData[1][2] = "11:00";					// タイマー時間
		ClassData[1][3] = "true";					// オンのみの繰り返しか
		ClassData[1][4] = "false";					// 日曜日
		ClassData[1][5] = "true";					// 月曜日
		ClassData[1][6] = "false";					// 火曜日
		ClassData[1][7] = "true";					// 水曜日
		ClassData[1][8] = "false";                  // 木曜日
		ClassData[1][9] = "true";					// 金曜日
		ClassData[1][10] = "false";					// 土曜日
		ClassData[1][11] = "49";					// タイマーの状態 10進数で入力
		ClassData[1][12] = "65";					// タイマーのモード 10進数で入力

		// 102用
		ClassData[2][0] = "102"; 		    		// タイマーID
		ClassData[2][1] = "true";					// タイマー表示設定
		ClassData[2][2] = "00:00";					// タイマー時間
		ClassData[2][3] = "true";					// オンのみの繰り返しか
		ClassData[2][4] = "true";					// 日曜日
		ClassData[2][5] = "true";					// 月曜日
		ClassData[2][6] = "true";					// 火曜日
		ClassData[2][7] = "true";					// 水曜日
		ClassData[2][8] = "true";                  // 木曜日
		ClassData[2][9] = "true";					// 金曜日
		ClassData[2][10] = "true";					// 土曜日
		ClassData[2][11] = "49";					// タイマーの状態 10進数で入力
		ClassData[2][12] = "65";					// タイマーのモード 10進数で入力

		for(int i = 0; i < 3; i++){
			TimerSetting ts = new TimerSetting();
			// Integer.parseInt throws NumberFormatException on non-numeric text, so the id, status
			// and mode cells must hold digits.
			timerId = Integer.parseInt(ClassData[i][0]);
			ts.setTimerId((int)timerId);

			// Boolean.valueOf gives true only for "true" in any letter case; any other text, a
			// typo included, gives false rather than an error.
			isTimer = Boolean.valueOf(ClassData[i][1]);
			ts.setEnabled(isTimer);

			time = ClassData[i][2];
			ts.setTime(time);

			eternal = Boolean.valueOf(ClassData[i][3]);
			ts.setRepeatable(eternal);

			// The advance flag is always false for these items, whatever the table holds.
			especial = false;
			ts.setAdvance(especial);

			// 入力された曜日をリストに追加する。
			week = new ArrayList<>();
			//日曜日
			startTimer = Boolean.valueOf(ClassData[i][4]);
			if(startTimer) {
				// Weekday names come from localized string resources, added in Sunday-to-Saturday
				// column order; row 101, for example, yields Monday, Wednesday and Friday.
				week.add(getString(R.string.time_setting_sun));
			}
			// 月曜日
			startTimer = Boolean.valueOf(ClassData[i][5]);
			if(startTimer) {
				week.add(getString(R.string.time_setting_mon));
			}
			// 火曜日
			startTimer = Boolean.valueOf(ClassData[i][6]);
			if(startTimer) {
				week.add(getString(R.string.time_setting_tue));
			}
			// 水曜日
			startTimer = Boolean.valueOf(ClassData[i][7]);
			if(startTimer) {
				week.add(getString(R.string.time_setting_wed));
			}
			// 木曜日
			startTimer = Boolean.valueOf(ClassData[i][8]);
			if(startTimer) {
				week.add(getString(R.string.time_setting_thu));
			}
			// 金曜日
			startTimer = Boolean.valueOf(ClassData[i][9]);
			if(startTimer) {
				week.add(getString(R.string.time_setting_fri));
			}
			// 土曜日
			startTimer = Boolean.valueOf(ClassData[i][10]);
			if(startTimer) {
				week.add(getString(R.string.time_setting_sat));
			}
			ts.setWeekdays(week);

			//入力されたタイマーオンオフを設定。48…ON、それ以外…OFF
			settingStatus = Integer.parseInt(ClassData[i][11]);
			// Only status 48 means powered on: row 100 (48) is on, rows 101 and 102 (49) are off.
			if(settingStatus == 48){
				ts.setPowerOn(true);

			}else{
				ts.setPowerOn(false);
			}

			//入力されたタイマーモードをセットする。
			mode = Integer.parseInt(ClassData[i][12]);
			String str, temp;
			// The mode string is the decimal code written in hex, e.g. 66 becomes "42"; only 65
			// and 66 also set a temperature, and a code outside 65 to 69 leaves both unset. Row
			// 100 thus gets mode "42" at 28.5, the other two mode "41" at 0.0.
			switch(mode){
				case 65:
					str = "41";
					temp = "0.0";
					ts.setMode(str);
					ts.setTemperature(temp);
					break;
				case 66:
					str = "42";
					temp = "28.5";
					ts.setMode(str);
					ts.setTemperature(temp);
					break;
				case 67:
					str = "43";
					ts.setMode(str);
					break;
				case 68:
					str = "44";
					ts.setMode(str);
					break;
				case 69:
					str = "45";
					ts.setMode(str);
					break;
			}


			// Same for every item and parsed as hex: airflow "41" gives 65, vertical 0 and
			// horizontal 1.
			ts.setAirFlow(Integer.parseInt("41", 16));
			ts.setWindVertical(Integer.parseInt("00", 16));
			ts.setWindHorizontal(Integer.parseInt("01", 16));

			timerItems.add(ts);
		}

		// The adapter is told of the change through uiHandler, so the refresh runs on that
		// handler's thread once all three items are in the list.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				timerAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Create instance parameterized with given resource id.
	 * 
	 * @param resId resource id passed as the "resId" argument.
	 * 
	 * @return New fragment for this type of page.
	 */
	public static TimerSettingFragment newInstance(int resId) {
		TimerSettingFragment f = new TimerSettingFragment();

		// Supply resId as an argument.
		Bundle args = new Bundle();
		// The id is stored under the key "resId"; this class does not read it back.
		args.putInt("resId", resId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void setupView(View view) {
		// The cast throws ClassCastException unless the host activity implements ActivityHost.
		pageHost = (BaseModalFragment.ActivityHost) getActivity();
		// A Handler built with no arguments is bound to the calling thread's Looper, so everything
		// posted to it runs on the thread that ran setupView.
		uiHandler = new Handler();

		// Wire up add button.
		ImageButton addButton = (ImageButton) view.findViewById(R.id.timer_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ten items is the cap: at ten or more only a limit alert is shown; below that, a
				// null timer is passed to open the edit screen for a new entry, and this page is
				// closed.
				if(timerItems.size() >= 10){
					// 上限に達している旨のダイアログ表示
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("");
					builder.setMessage(R.string.time_alert_limit);
					builder.setPositiveButton("OK", null);
					builder.show();
				}
				// 新規タイマーの編集画面へ遷移する。
				else{
					ActivityNavigator.getInstance().toDemoTimerSetting(getActivity(), null, pageHost.getNavigator(),
							timerInfo);
					pageHost.dismiss();
				}

			}
		});

		// Find ListView for timerSetting.
		timerListView = (ListView) view.findViewById(R.id.timer_setting_list);

		timerItems = new ArrayList<>();
		// The adapter receives timerItems itself, the list that loadTimerItems later refills.
		timerAdapter = new TimerSettingAdapter(timerItems, getActivity());

		// Wire up ListView with resulting Adapter.
		timerListView.setAdapter(timerAdapter);

		//listViewをクリックできるようにする。
		timerListView.setClickable(true);

		// アイテムクリック時
		timerListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The logged id is the same one the switch below branches on: the row body
						// opens the edit screen for that position and closes this page, the soft
						// switch asks for confirmation, and any other id does nothing.
						if (DebugLog.traceEnabled) {
							int viewId = view.getId();
							DebugLog.logDebug(getClass(), String.format("onItemClick:" + viewId));
						}
						// クリックされたviewごとに分岐
						switch (view.getId()) {
							// edit領域がタップされた時。
							case R.id.timer_setting_list_item: {
								// 選択された位置のタイマーを編集するための画面に遷移する。
								ActivityNavigator.getInstance().toDemoTimerSetting(getActivity(), timerItems.get(position),
										pageHost.getNavigator(), timerInfo);
								pageHost.dismiss();
								break;
							}
							// ソフトスイッチがタップされた時。
							case R.id.soft_switch: {
								// The item's enabled flag follows the new checked state at once,
								// before the user answers the dialog.
								final TimerSetting ts = timerItems.get(position);
								final SwitchCompat switchCompat = (SwitchCompat)view;

								ts.setEnabled(switchCompat.isChecked());
								// コンテキストを設定する。
								ts.setContext(getContext());
								PreferenceStore.getApplianceId(getActivity(), pageHost.getNavigator().productCode);
								/*
								 * 選択したソフトスイッチの状態に応じてダイアログを変更する。
								 * */
								if (switchCompat.isChecked()) {

									// ダイアログ表示
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									// Not cancelable, so the dialog closes only through OK or
									// Cancel; OK shows the command progress, while Cancel calls
									// bindState, which rebuilds all items from the table and so
									// undoes the enabled change made above.
									builder.setCancelable(false);
									builder.setMessage(getString(R.string.confirm_request_timer));
									builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											pageHost.showProgress(getString(R.string.progress_command_device));
										}
									});
									builder.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog, final int which) {
													bindState(timerInfo);
												}
											});
									builder.create().show();
								}else {
									// ダイアログ表示
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									// Same flow as the branch above, with the cancel-timer wording
									// in place of the request wording.
									builder.setCancelable(false);
									builder.setMessage(getString(R.string.confirm_cancel_timer));
									builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											pageHost.showProgress(getString(R.string.progress_command_device));
										}
									});
									builder.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog, final int which) {
													bindState(timerInfo);
												}
											});
									builder.create().show();
								}
							}
						}
					}
				}
		);


	}

	@Override
	public void onError(final String command, final int code, final String internalMessage) {
		// Cancel timeout callback.
		if (timeoutTask != null) {
			// The pending timeout is removed first so its progress message cannot appear after the
			// failure has been handled.
			pendingHandler.removeCallbacks(timeoutTask);
		}

		if (DebugLog.warnEnabled) {
			DebugLog.logError(TimerSettingFragment.class,
					String.format("%d:%s", code, internalMessage));
		}

		// Looked up here and captured by the posted runnable, which skips a null result.
		final View lockView = pageHost.findView(R.id.lock_view);

		// compareTo(...) == 0 is an exact string match; only "timer_get" unlocks the view, and
		// every command then reaches the error handling posted below.
		if (command.compareTo("timer_get") == 0) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					if (lockView != null) {
						lockView.setVisibility(View.GONE);
					}
				}
			});
		} else if (command.compareTo("timer_update") == 0) {
		}
		// UIハンドラのポストにメッセージを追加
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted after the unlock to the same handler, so it runs after the lock view is
				// hidden.
				handleCommandError(command, code, internalMessage);
			}
		});
	}

	/**
	 * The cast throws ClassCastException for any state that is not a DriveState; the list is
	 * rebuilt from the demo table on every call, whatever the state holds.
	 */
	@Override
	public void bindState(final ExpiringInfo state) {
		//timerInfoを更新する。
		timerInfo = (DriveState) state;

		//状態を表示するデモ用の関数。
		loadTimerItems();

		// Cancel existing timeout, if any
		if (timeoutTask != null) {
			// The old task is removed from the old handler before either reference is replaced;
			// once pendingHandler is recreated below, that old handler could no longer be reached
			// to cancel it.
			pendingHandler.removeCallbacks(timeoutTask);
		}

		// 「タイマー 取得中」メッセージを表示する処理。
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				pageHost.showProgress(getString(R.string.progress_timer_get));
			}
		};


		// Handler for the timeout callback.
		pendingHandler = new Handler();


	}

	@Override
	public void onSuccess(String command, JSONObject jsonObject) {
		// Cancel timeout callback.
		if (timeoutTask != null) {
			pendingHandler.removeCallbacks(timeoutTask);
		}

		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(TimerSettingFragment.class,
					String.format("OnComplete"));
		}

		final View lockView = pageHost.findView(R.id.lock_view);

		// Commands other than "timer_get" and "timer_update" only cancel the timeout and log here.
		if (command.compareTo("timer_get") == 0) {
			// UIハンドラのポストにメッセージを追加
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The lock view is hidden in a second post, so that runs after the outer
					// runnable, including its dismissProgress call, has finished.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (lockView != null) {
								lockView.setVisibility(View.GONE);
							}
						}
					});
					//ローディング消す。
					pageHost.dismissProgress();
				}
			});
		} else if (command.compareTo("timer_update") == 0) {
			// UIハンドラのポストメッセージ追加（タイマーの状態を送信した場合は、これ）
			uiHandler.post(new Runnable() {
				// After a successful update the list is rebuilt, a toast confirms, and the
				// activity is notified through Completable.onDone; that cast throws
				// ClassCastException if the host does not implement Completable.
				@Override
				public void run() {
					// ローディング消す。
					pageHost.dismissProgress();
					// タイマーの状態を更新
					bindState(timerInfo);

					// 送信に成功した旨のコメントを表示する。
					Toast.makeText(getContext(), getString(R.string.complete_succeed_timer_setting), Toast.LENGTH_SHORT).show();
					//送信が終了した旨とアクティビティに伝達
					((BaseModalFragment.Completable)getActivity()).onDone();
				}
			});
		}
	}

	/**
	 * Hook run after the user closes an error message in handleCommandError.
	 */
	protected void onAfterUpdate() {
		// Default implementation is blank.
		// Descendants are free to override.
	}

	/**
	 * Picks the message by command: "timer_get" gets the fetch error, "timer_update" gets the
	 * overlap text when code equals ResultCodes.HTTP_CONFLICT and the update error otherwise, and
	 * other commands keep the initial value. Progress is dismissed right after the message is
	 * requested, not when the user answers it.
	 */
	protected void handleCommandError(final String command, final int code, final String internalMessage) {
		String message = "";

		if (command.compareTo("timer_get") == 0) {
			message = getString(R.string.error_timer_get);
			if (DebugLog.warnEnabled) {
				DebugLog.logError(TimerSettingFragment.class,
						getString(R.string.error_timer_get));
			}
		} else if (command.compareTo("timer_update") == 0) {
			if (code == ResultCodes.HTTP_CONFLICT) {
				// Timer conflict: display overlap message.
				message = getString(R.string.confirm_overlap_timer);
				if (DebugLog.warnEnabled) {
					DebugLog.logError(TimerSettingFragment.class,
							getString(R.string.confirm_overlap_timer));
				}
			} else {
				message = getString(R.string.error_timer_update);
			}
			// Runs for every "timer_update" failure, so a conflict logs both the overlap text and
			// the update error.
			if (DebugLog.warnEnabled) {
				DebugLog.logError(TimerSettingFragment.class,
						getString(R.string.error_timer_update));
			}
		}
		// Prompt alert with error message for user.
		pageHost.showMessage(message, new BaseDialogActivity.MessageListener(){
			@Override
			public void onResult(int result) {
				// The result value is not checked; after any answer, every command except
				// "timer_get" reloads the list, and then the hook runs.
				if (!"timer_get".equals(command)) {
					// タイマー状態を更新
					bindState(timerInfo);
				}
				// Give descendants a chance to take action.
				onAfterUpdate();
			}
		});

		// Dismiss long-running task message.
		pageHost.dismissProgress();
	}
}
