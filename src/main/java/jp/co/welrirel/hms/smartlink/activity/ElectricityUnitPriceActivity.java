/*
 * Lets the user edit a 24-hour electricity price schedule for one appliance as four time slots,
 * each with a start hour and a whole-number price. After creation it fetches the schedule through
 * the web API. The response fills hourlyPrices, which applyPrices folds into priceByHour (start
 * hour to price) and shows on four hour buttons and four price fields. Clicking a slot button
 * opens a list dialog that moves that slot's start hour between its neighbours. On OK,
 * readPriceInputs rebuilds the 24 hourly prices from the slots and sendBillSetting uploads them;
 * on success the slot hours are stored locally and the screen moves to appliance control.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ElectricityUnitPriceInfo;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both API results through onSuccess and onError, told apart by the command string:
 * "setting/billSetting_GET" for the fetch and "setting/billSetting" for the update.
 */
public class ElectricityUnitPriceActivity extends BaseDialogActivity implements ApiBase.ApiCallback {

	// インテントアクション文字列
	public static final String ELECTRICITY_UNIT_PRICE_ACTION = AppModel.PACKAGE_NAME + ".ELECTRICITY_UNIT_PRICE";

	// 時間スロットの時間選択肢（数値）
	public static final int[] SLOT_HOURS = {7, 10, 17, 23};

	// 電気料金単価情報
	private Double basePrice;
	/**
	 * Price for each hour of the day, indexed 0 to 23. It is filled from the "hour" array of the
	 * fetch response, rebuilt by readPriceInputs and sent back whole by sendBillSetting; the
	 * "base" value is held in basePrice and sent back unchanged.
	 */
	private ArrayList<Double> hourlyPrices;
	/**
	 * Sorted map from slot start hour to that slot's price; a slot runs until the next key and the
	 * last one wraps past midnight to the first. updateTimeButtons and the field filling in
	 * applyPrices call higherKey three times after the first key, so they need at least four keys.
	 */
	private TreeMap<Integer, Double> priceByHour;

	// レイアウト部品
	private ArrayList<Button> timeButtons = new ArrayList<Button>();
	/**
	 * Slot button whose hour dialog is open or was last clicked; its index in timeButtons is saved
	 * across recreation.
	 */
	private Button selectedButton;
	/**
	 * Shows the first slot's hour again, as the point where the last slot ends; it is not in
	 * timeButtons, so it gets no click listener here.
	 */
	private Button fifthButton;

	// パラメータ
	private Handler handler = null;
	protected SmartLinkApi apiClient;			// web APIクライアント

	protected ApplianceInfo appliance = null;
	/**
	 * Set when applyPrices had to correct fetched prices and raises its own error; showError then
	 * keeps the screen open instead of finishing, and clears the flag.
	 */
	private boolean settingRequested = false;

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// リダイレクト中なら何もしない
		if (isRedirectingToSplash()) {
			return;
		}
		setContentView(R.layout.electricity_unit_price);

		// Bound to the thread running onCreate; API callbacks post dialog and view work through
		// it.
		handler = new Handler();
		// クラウドアクセス用のインスタンス取得
		apiClient = AppModel.getInstance().getSmartLinkApi();

		// 使用機器情報取得
		Intent intent = getIntent();
		// After recreation the appliance comes from the saved bundle. Otherwise the id put by
		// createIntent is looked up and also made the selected appliance, whose group and object
		// codes applyPrices and saveBillSetting read.
		if (savedInstanceState != null) {
			// インスタンス復帰
			appliance = savedInstanceState.getParcelable("APPLIANCE");
		} else {
			String applianceId = intent.getStringExtra("appliance_id");
			// 選択中の機器の情報を取得
			appliance = AppModel.getInstance().findApplianceById(applianceId);
			AppModel.getInstance().setSelectedAppliance(appliance);
		}
		// ツールバーセット
		Toolbar toolbar = findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		// Up ボタン有効化
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// 時刻ボタンの登録
		timeButtons.add((Button) findViewById(R.id.btnFirst));
		timeButtons.add((Button) findViewById(R.id.btnSecond));
		timeButtons.add((Button) findViewById(R.id.btnThird));
		timeButtons.add((Button) findViewById(R.id.btnFourth));
		fifthButton = (Button) findViewById(R.id.btnFifth);
		// The first price row starts highlighted; each field's focus listener below moves the
		// highlight to its own row.
		highlightPriceLayout(1);
		EditText priceFirst = (EditText) findViewById(R.id.priceFirst);
		EditText priceSecond = (EditText) findViewById(R.id.priceSecond);
		EditText priceThird = (EditText) findViewById(R.id.priceThird);
		EditText priceFourth = (EditText) findViewById(R.id.priceFourth);
		priceFirst.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					highlightPriceLayout(1);
				}
			}
		});
		priceSecond.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					highlightPriceLayout(2);
				}
			}
		});
		priceThird.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					highlightPriceLayout(3);
				}
			}
		});
		priceFourth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					highlightPriceLayout(4);
				}
			}
		});

		if (savedInstanceState != null) {
			// 選択中の時刻ボタン復帰
			int selectedIndex = savedInstanceState.getInt("SELECTED_BUTTON", -1);
			// A saved index of -1 means no slot button was selected when the state was saved.
			if (selectedIndex >= 0) {
				selectedButton = timeButtons.get(selectedIndex);
			}
		}
		// Initial mirror of the first slot; updateTimeButtons, applySavedSlots and the dialog keep
		// it in step later.
		fifthButton.setText(timeButtons.get(0).getText());
		// Each slot button records itself as selectedButton before opening dialog 0, so the dialog
		// knows which slot to edit.
		for (int index = 0, length = timeButtons.size(); index < length; index++) {
			timeButtons.get(index).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedButton = (Button) v;
					showDialog(0);
				}
			});
		}

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both error codes show a message and send nothing; any other result means
				// readPriceInputs has accepted all four prices.
				String result = readPriceInputs();
				if (result.equals(ResultCodes.EMPTY_INPUT)) {
					asBaseDialogActivity().showSimpleMessage(getString(R.string.error_not_input_unit_price));
					if (DebugLog.warnEnabled) {
						DebugLog.logError(getClass(),
								getString(R.string.error_not_input_unit_price));
					}
				} else if (result.equals(ResultCodes.INVALID_FORMAT)) {
					asBaseDialogActivity().showSimpleMessage(getString(R.string.error_input_format));
					if (DebugLog.warnEnabled) {
						DebugLog.logError(getClass(), getString(R.string.error_input_format));
					}
				} else {
					sendBillSetting();
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * リストダイアログ表示
	 *
	 * @see android.app.Activity#onCreateDialog(int, android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		if (isRedirectingToSplash()) {
			return null;
		}

		// Android's managed-dialog mechanism calls this once for id 0 and onPrepareDialog on every
		// show. The item listener reads selectedButton at click time, so one dialog instance
		// serves all four slots.
		if (id == 0) {
			// 時刻選択ダイアログ
			final AlertDialog dialog;

			// ICS以上の場合
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_LIGHT);
				dialog = builder.create();
			} else
			// それ以外(～HONEYCOMB)の場合
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.create();
			}
			dialog.setCanceledOnTouchOutside(false);

			// リストダイアログ構築
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.input_electricity_unit_price, null);
			dialog.setView(layout);
			// 「戻る」ボタン
			Button btnBack = (Button) layout.findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// リストアイテムをクリックした場合
			ListView lv = (ListView) layout.findViewById(R.id.list);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String value = (String) parent.getItemAtPosition(position);

					// The old hour is read before the text changes. As everywhere these buttons
					// are read, the text before the first ':' must parse as an integer.
					Integer oldTime = Integer.valueOf(((String) selectedButton.getText())
							.split(":")[0]);

					selectedButton.setText(value);

					// Editing the first slot also updates the fifth button, which mirrors it.
					if (timeButtons.get(0).equals(selectedButton)) {
						fifthButton.setText(value);
					}

					// The slot's price moves from the old start hour to the new one. Example:
					// moving the 10 slot priced 30 to 12 turns keys {7,10,17,23} into {7,12,17,23}
					// with 30 under 12. Picking the same hour removes the key and puts it back
					// with the same price.
					double oldValue = priceByHour.get(oldTime);

					priceByHour.remove(oldTime);

					Integer newTime = Integer.valueOf(value.split(":")[0]);

					priceByHour.put(newTime, oldValue);
					dialog.dismiss();
				}
			});
			return dialog;
		} else {
			// 他のダイアログの処理
			return super.onCreateDialog(id, args);
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onPostCreate(android.os.Bundle)
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isRedirectingToSplash()) {
			return;
		}
		// The fetch starts here, after onCreate has found the views and the appliance; its result
		// arrives in onSuccess or onError.
		requestBillSetting();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog,
	 * android.os.Bundle)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (isRedirectingToSplash()) {
			return;
		}

		if (id == 0) {
			// 時刻選択ダイアログ
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1);
			// 選択したボタンの時刻
			String timeText = (String) selectedButton.getText();
			String[] timeArr = timeText.split(":");
			// Neighbours are found circularly: the first slot's previous slot is the fourth, and
			// the fourth's next slot is the first.
			int selectedIndex = indexOfButton(selectedButton);
			int beforeIndex = (selectedIndex == 0) ? timeButtons.size() - 1 : selectedIndex - 1;
			int afterIndex = (selectedIndex == timeButtons.size() - 1) ? 0 : selectedIndex + 1;

			int currentHour = Integer.valueOf(timeArr[0]);
			int beforeHour = Integer.valueOf(((String) timeButtons.get(beforeIndex).getText()).split(":")[0]);
			int afterHour = Integer.valueOf(((String) timeButtons.get(afterIndex).getText()).split(":")[0]);

			// Wrap case, where the selected slot and one neighbour lie on opposite sides of
			// midnight: hours run from beforeHour+1 up to 23, then from 0 up to afterHour-1.
			// Example with slots 7, 10, 17, 23: selecting 23 lists 18 to 23 and 0 to 6; selecting
			// 7 lists 0 to 9.
			if (beforeHour > currentHour || afterHour < currentHour) {
				for (int i = beforeHour; i < 24; i++) {
					if (i != beforeHour && i != afterHour) {
						adapter.add(String.valueOf(i) + getString(R.string.time_format));
					}
				}
				for (int i = 0; i < afterHour; i++) {
					if (i != beforeHour && i != afterHour) {
						adapter.add(String.valueOf(i) + getString(R.string.time_format));
					}
				}
			} else {
				// Otherwise only hours strictly between the neighbours are offered, e.g. selecting
				// 10 between 7 and 17 lists 8 to 16. In both cases the selected slot's own hour is
				// offered and neither neighbour's hour is.
				for (int j = beforeHour; j < afterHour; j++) {
					if (j != beforeHour && j != afterHour) {
						adapter.add(String.valueOf(j) + getString(R.string.time_format));
					}
				}
			}

			// Rebuilt on every show, because the neighbours' hours may have changed since the last
			// one.
			ListView lv = (ListView) dialog.findViewById(R.id.list);
			lv.setAdapter(adapter);
		} else {
			// 他のダイアログの処理
			super.onPrepareDialog(id, dialog, args);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
		}
		// onCreate has already read the appliance from this same bundle; this runs after it and
		// before onPostCreate starts the fetch.
		super.onRestoreInstanceState(savedInstanceState);
		// インスタンス復帰
		appliance = savedInstanceState.getParcelable("APPLIANCE");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
		}
		super.onSaveInstanceState(outState);
		// インスタンス保存
		outState.putParcelable("APPLIANCE", appliance);
		// Stores -1 when no slot button is selected; onCreate restores only non-negative indexes.
		outState.putInt("SELECTED_BUTTON", indexOfButton(selectedButton));
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up ボタン押下で戻る
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onError(final String command, final int errorCode, final String resultcode) {
		if (DebugLog.warnEnabled) {
			DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s", errorCode, resultcode));
		}

		// Called by the API client and also directly by applyPrices and sendBillSetting; progress
		// is dismissed and the message shown through handler.
		handler.post(new Runnable() {
			public void run() {
				// ダイアログ消去.
				dismissProgress();
				// エラー表示.
				showError(command, errorCode, resultcode);
			}
		});
	}

	@Override
	public void onSuccess(final String command, JSONObject json) {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(getClass(), "onComplete");
		}
		// Progress is dismissed for every command, before the response is handled.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// ダイアログ消去.
				dismissProgress();
			}
		});
		try {
			// The fetch response is parsed on the calling thread; parseBillSetting posts
			// applyPrices to handler itself.
			if (command.compareTo("setting/billSetting_GET") == 0) {
				// 料金取得
				// レスポンスデータ
				parseBillSetting(json);
			} else if (command.compareTo("setting/billSetting") == 0) {
				// 料金設定
				saveBillSetting();
				// The slot hours are saved locally before the completion dialog is posted; closing
				// that dialog leads to appliance control.
				handler.post(new Runnable() {
					public void run() {
						showCompleteDialog();
					}
				});
			} else {
				if (DebugLog.warnEnabled) {
					DebugLog.logError(getClass(), "Not support command:" + command);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed fetch response is reported as a general error with code -1, so showError
			// closes the screen unless settingRequested is set.
			handler.post(new Runnable() {
				public void run() {
					showError(command, -1, ResultCodes.ERROR_GENERAL);
				}
			});
		}
	}

	/**
	 * インテント作成
	 *
	 * @param intent 設定対象のインテント
	 * @param appliance 対象機器
	 * @return 設定済みのインテント
	 */
	public static Intent createIntent(Intent intent, ApplianceInfo appliance) {
		// インテントアクション設定
		intent.setAction(ELECTRICITY_UNIT_PRICE_ACTION);
		// The appliance key becomes the "appliance_id" extra that onCreate looks up when there is
		// no saved state.
		intent.putExtra("appliance_id", appliance.getKey());
		return intent;
	}

	// 内部メソッド
	/**
	 * 料金が変わる時刻がすべて保存済みの区切り時刻に含まれるか判定する
	 * @param loaded_record 保存済みの区切り時刻
	 * @return すべて含まれる場合 true
	 */
	private boolean hasAllSavedHours(ElectricityUnitPriceInfo loaded_record) {
		// Searches the saved hour list for each key of priceByHour and fails on the first key not
		// found. It returns false when either side is missing. It returns true when prices never
		// change and the map is empty. Example: change hours {7,17} with saved hours [7,10,17,23]
		// give true.
		if (loaded_record.unitPrices == null || priceByHour == null) return false;
		Iterator<Integer> bill_hours = priceByHour.keySet().iterator();
		while (bill_hours.hasNext()) {
			boolean found = false;
			int bill_hour = bill_hours.next();
			for (int h = 0; h < loaded_record.unitPrices.size(); h++) {
				if (bill_hour == loaded_record.unitPrices.get(h))
				{
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		return true;
	}

	/**
	 * Saves the four slot start hours, in button order, into unitPrices of a record keyed by the
	 * selected appliance's group and object codes. applyPrices loads this record later to restore
	 * slot boundaries the prices cannot show, such as a boundary between two equal prices.
	 */
	private void saveBillSetting() {
		ElectricityUnitPriceInfo info = new ElectricityUnitPriceInfo();
		info.echonetNode = AppModel.getInstance().getSelectedAppliance().groupCode;
		info.echonetObject = AppModel.getInstance().getSelectedAppliance().objectCode;
		info.unitPrices.clear();

		Integer h;
		h = Integer.valueOf(((String) ((Button) findViewById(R.id.btnFirst)).getText()).split(":")[0]);
		info.unitPrices.add(h);
		h = Integer.valueOf(((String) ((Button) findViewById(R.id.btnSecond)).getText()).split(":")[0]);
		info.unitPrices.add(h);
		h = Integer.valueOf(((String) ((Button) findViewById(R.id.btnThird)).getText()).split(":")[0]);
		info.unitPrices.add(h);
		h = Integer.valueOf(((String) ((Button) findViewById(R.id.btnFourth)).getText()).split(":")[0]);
		info.unitPrices.add(h);

		AppModel.getInstance().saveAccountRecord(info);
	}

	private void parseBillSetting(JSONObject response) throws JSONException {
		JSONArray billSettingsArray = response.getJSONArray("billSetting");
		// Only the first element of "billSetting" is used: its "base" number and its "hour" array
		// with one price per hour. A missing key throws JSONException back to onSuccess.
		JSONObject jsonObj = billSettingsArray.getJSONObject(0);
		basePrice = jsonObj.getDouble("base");
		JSONArray jArray = jsonObj.getJSONArray("hour");
		hourlyPrices = new ArrayList<Double>();
		for (int h = 0; h < jArray.length(); h++) {
			double price = jArray.getDouble(h);
			hourlyPrices.add(Double.valueOf(price));
		}
		// Posted because applyPrices writes to views.
		handler.post(new Runnable() {
			@Override
			public void run() {
				applyPrices();
			}
		});
	}

    private void requestBillSetting() {
    	// Asks the API for this appliance's bill setting by serial number and app secret, with
    	// this activity receiving the result.
    	if (DebugLog.traceEnabled) {
    		// トレース情報ログ
    		DebugLog.logDebug(getClass(), "電気料金単価情報取得要求実行");
    	}
    	// 処理中ダイアログ表示
    	showProgress(getString(R.string.progress_get_unit_price));

    	// リクエスト送信
    	apiClient.fetchBillSetting(
    			appliance.serialNumber,
    			AppModel.getInstance().getAppSecret(),
    			this);
    }
	/**
	 * 電気料単価情報取得、もしくは、設定の場合
	 * 画面へ選択時刻に対応する電気料金単価を表示する
	 */
	private void applyPrices() {

		final int[] slotHours = SLOT_HOURS;
		int slotCount = slotHours.length;

		// Any hourly price below 0 or above 99.4 becomes 27.0 and is flagged, which makes this
		// method raise an error at its end. A kept price therefore rounds to at most 99 in a field
		// (99.4 + 0.5 truncates to 99).
		boolean priceChanged = false;
		for (int h = 0; h < 24; h++) {
			double unitPrice = hourlyPrices.get(h);
			if(unitPrice < 0.0D || 99.4D < unitPrice){
				hourlyPrices.set(h, 27.0D);
				priceChanged = true;
			}
		}
		// Starting from hour 23 treats the day as a cycle: a key is added wherever an hour's price
		// differs from the hour before it, and hour 0 is compared with hour 23. Example: 15 for 0
		// to 6, 20 for 7 to 9, 30 for 10 to 16, 25 for 17 to 22 and 15 at 23 give keys 7, 10, 17
		// and 23.
		double currentPrice = hourlyPrices.get(23);
		priceByHour = new TreeMap<Integer, Double>();
		for (int h = 0; h < 24; h++) {
			double nextUnitPrice = hourlyPrices.get(h);
			if (currentPrice != nextUnitPrice) {
				priceByHour.put(h, nextUnitPrice);
				currentPrice = nextUnitPrice;
			}
		}

		ElectricityUnitPriceInfo loaded_record = AppModel.getInstance().loadAccountRecord(
				AppModel.getInstance().getSelectedAppliance().groupCode,
				AppModel.getInstance().getSelectedAppliance().objectCode);
		// When the saved hours cover every change hour, they become the keys, each with its own
		// hourly price, and applySavedSlots fills the screen in saved order.
		if (hasAllSavedHours(loaded_record)) {
			for (int h = 0; h < loaded_record.unitPrices.size(); h++) {
				int hour = loaded_record.unitPrices.get(h).intValue();
				priceByHour.put(Integer.valueOf(hour), Double.valueOf(hourlyPrices.get(hour).doubleValue()));
			}
			applySavedSlots(loaded_record);
		}
		else
		{
			settingRequested = false;
			// Otherwise the map is forced to four keys. A flat day uses SLOT_HOURS at the hour-0
			// price. One to three keys are padded with hours counted down from 23 that are not yet
			// keys, each with its hourly price, then fall through to the break; e.g. {7,17} gains
			// 23 and 22. More than four are replaced by SLOT_HOURS at 27.0 and flagged.
			switch (priceByHour.size()) {
			case 0:
				for (int h = 0; h < slotCount; h++) {
					priceByHour.put(slotHours[h], hourlyPrices.get(0));
				}
				break;
			case 1:
			case 2:
			case 3:
				for (int h = slotHours[slotCount - 1]; h > 0; h--) {
					if (!priceByHour.containsKey(h))
						priceByHour.put(h, hourlyPrices.get(h));
					if (priceByHour.size() >= 4)
						break;
				}
			case 4:
				break;
			default:
				// 料金の区切りが4つを超える場合は既定値に戻して警告する
				priceByHour.clear();
				for (int h = 0; h < slotCount; h++) {
					priceByHour.put(slotHours[h], 27.0D);
				}
				priceChanged = true;
			}

			updateTimeButtons();
			EditText priceFirst = (EditText) findViewById(R.id.priceFirst);
			// Fields take the values in key order from the smallest key, matching
			// updateTimeButtons; each is rounded half up, e.g. 27.5 shows 28.
			Integer time = 0;
			if (!priceByHour.containsKey(time)) {
				time = priceByHour.higherKey(time);
			}
			priceFirst.setText(Integer.valueOf(
					(int)(0.5D + priceByHour.get(time).doubleValue())).toString());
			EditText priceSecond = (EditText) findViewById(R.id.priceSecond);
			time = priceByHour.higherKey(time);
			priceSecond.setText(Integer.valueOf(
					(int)(0.5D + priceByHour.get(time).doubleValue())).toString());
			EditText priceThird = (EditText) findViewById(R.id.priceThird);
			time = priceByHour.higherKey(time);
			priceThird.setText(Integer.valueOf(
					(int)(0.5D + priceByHour.get(time).doubleValue())).toString());
			EditText priceFourth = (EditText) findViewById(R.id.priceFourth);
			time = priceByHour.higherKey(time);
			priceFourth.setText(Integer.valueOf(
					(int)(0.5D + priceByHour.get(time).doubleValue())).toString());
		}
		if (priceChanged){
			settingRequested = true;
			// Uses the fetch command so that showError sees settingRequested and keeps the screen
			// open.
			onError("setting/billSetting_GET", -1, ResultCodes.ERROR_GENERAL);
		}
	}

	private void finishAndNavigate() {
		// Opens appliance control for this appliance, then closes this screen.
		ActivityNavigator.getInstance().toApplianceControl(this, appliance, false, true, false, null, null);
		finish();
	}

	private void updateTimeButtons() {
		Button button = (Button) findViewById(R.id.btnFirst);
		// Labels the four slot buttons with the keys in ascending order and the fifth with the
		// smallest again. Key 0 is used when present, otherwise higherKey(0), which is the
		// smallest key.
		Integer time = 0;
		if (!priceByHour.containsKey(time)) {
			time = priceByHour.higherKey(time);
		}
		Integer firstTime = time;
		button.setText(time.toString() + getString(R.string.time_format));
		button = (Button) findViewById(R.id.btnSecond);
		time = priceByHour.higherKey(time);
		button.setText(time.toString() + getString(R.string.time_format));
		button = (Button) findViewById(R.id.btnThird);
		time = priceByHour.higherKey(time);
		button.setText(time.toString() + getString(R.string.time_format));
		button = (Button) findViewById(R.id.btnFourth);
		time = priceByHour.higherKey(time);
		button.setText(time.toString() + getString(R.string.time_format));

		button = (Button) findViewById(R.id.btnFifth);
		button.setText(firstTime.toString() + getString(R.string.time_format));
	}

	private void applySavedSlots(ElectricityUnitPriceInfo loaded_record) {
		Button button = (Button) findViewById(R.id.btnFirst);
		// Uses saved hours in stored order, not sorted. It needs at least four entries, each a key
		// in priceByHour, which applyPrices ensures just before calling.
		Integer time = loaded_record.unitPrices.get(0);
		button.setText(time.toString() + getString(R.string.time_format));
		button = (Button) findViewById(R.id.btnSecond);
		time = loaded_record.unitPrices.get(1);
		button.setText(time.toString() + getString(R.string.time_format));
		button = (Button) findViewById(R.id.btnThird);
		time = loaded_record.unitPrices.get(2);
		button.setText(time.toString() + getString(R.string.time_format));
		button = (Button) findViewById(R.id.btnFourth);
		time = loaded_record.unitPrices.get(3);
		button.setText(String.valueOf(loaded_record.unitPrices.get(3)) + getString(R.string.time_format));
		button = (Button) findViewById(R.id.btnFifth);
		button.setText(loaded_record.unitPrices.get(0).toString() + getString(R.string.time_format));

		EditText editText = (EditText) findViewById(R.id.priceFirst);
		time = loaded_record.unitPrices.get(0);
		editText.setText(Integer.valueOf(
				(int)(0.5D + priceByHour.get(time).doubleValue())).toString());
		editText = (EditText) findViewById(R.id.priceSecond);
		time = loaded_record.unitPrices.get(1);
		editText.setText(Integer.valueOf(
				(int)(0.5D + priceByHour.get(time).doubleValue())).toString());
		editText = (EditText) findViewById(R.id.priceThird);
		time = loaded_record.unitPrices.get(2);
		editText.setText(Integer.valueOf(
				(int)(0.5D + priceByHour.get(time).doubleValue())).toString());
		editText = (EditText) findViewById(R.id.priceFourth);
		time = loaded_record.unitPrices.get(3);
		editText.setText(Integer.valueOf(
				(int)(0.5D + priceByHour.get(time).doubleValue())).toString());
	}

    /**
     * ボタンの配列からインデックス位置を取得
     *
     * @param targetButton 対象ボタン
     * @return インデックス位置
     */
    private int indexOfButton(Button targetButton) {
    	// Gives the position of selectedButton in timeButtons by identity, or -1 when none
    	// matches, e.g. before any slot is clicked.
    	int index = -1;
        int size = timeButtons.size();

        for (int i = 0; i < size; i++) {
        	if (selectedButton == timeButtons.get(i)) {
        		index = i;
        	}
        }
        return index;
    }

    private void highlightPriceLayout(int priceLayoutIndex) {
		RelativeLayout priceFirstLayout = (RelativeLayout) findViewById(R.id.priceFirstLayout);
		RelativeLayout priceSecondLayout = (RelativeLayout) findViewById(R.id.priceSecondLayout);
		RelativeLayout priceThirdLayout = (RelativeLayout) findViewById(R.id.priceThirdLayout);
		RelativeLayout priceFourthLayout = (RelativeLayout) findViewById(R.id.priceFourthLayout);

		// All four rows are cleared first, so only the requested row (1 to 4) shows pressed; any
		// other index leaves none pressed.
		priceFirstLayout.setPressed(false);
		priceSecondLayout.setPressed(false);
		priceThirdLayout.setPressed(false);
		priceFourthLayout.setPressed(false);
		switch(priceLayoutIndex){
		case 1:
			priceFirstLayout.setPressed(true);
			break;

		case 2:
			priceSecondLayout.setPressed(true);
			break;
		case 3:
			priceThirdLayout.setPressed(true);
			break;
		case 4:
			priceFourthLayout.setPressed(true);
			break;
		}
    }
	private void sendBillSetting() {
		JSONObject json = new JSONObject();
		try {
			// The update body holds "kind" 1, the base value from the fetch, and all 24 hourly
			// prices. A JSON failure is reported through onError under the update command, and
			// nothing is sent.
			json.put("kind", 1);
			json.put("base", basePrice);
			JSONArray jArray = new JSONArray();
			for (int h = 0; h < 24; h++) {
				jArray.put(hourlyPrices.get(h));
			}
			json.put("hour", jArray);
		} catch (JSONException e) {
			e.printStackTrace();
			onError("setting/billSetting", -1, ResultCodes.ERROR_GENERAL);
			return;
		}
    	// 処理中ダイアログ表示
    	showProgress(getString(R.string.progress_unit_price));
		apiClient.registerBillSetting(
				appliance.serialNumber,
				AppModel.getInstance().getAppSecret(),
				json,
				this, true);
	}

	private String readPriceInputs() {
		Button button[] = new Button[4];
		button[0] = (Button) findViewById(R.id.btnFirst);
		button[1] = (Button) findViewById(R.id.btnSecond);
		button[2] = (Button) findViewById(R.id.btnThird);
		button[3] = (Button) findViewById(R.id.btnFourth);

		Integer time[] = new Integer[4];
		for (int i = 0; i < 4; i++) {
			// Slot hours come from the button text before the first ':'.
			time[i] = Integer.valueOf(button[i].getText().toString().split(":")[0]);
		}

		// 時刻4から開始時刻に戻る単価を下の計算で補間する

		EditText priceFirst = (EditText) findViewById(R.id.priceFirst);
		EditText priceSecond = (EditText) findViewById(R.id.priceSecond);
		EditText priceThird = (EditText) findViewById(R.id.priceThird);
		EditText priceFourth = (EditText) findViewById(R.id.priceFourth);
		EditText price[] = new EditText[4];
		price[0] = priceFirst;
		price[1] = priceSecond;
		price[2] = priceThird;
		price[3] = priceFourth;
		String[] textArray = new String[4];
		// An empty field stops with EMPTY_INPUT before any number is checked.
		for (int i = 0; i < 4; i++) {
			textArray[i] = price[i].getText().toString();
			if (textArray[i].isEmpty()) {
				return ResultCodes.EMPTY_INPUT;
			}
		}
		
		// 数値チェック
		double[] values = new double[4];
		// A value that does not parse, or is below 1, gives INVALID_FORMAT. Decimals are accepted,
		// and nothing is changed until all four values pass.
		for (int i = 0; i < 4; i++) {
			try{
				values[i] = Double.parseDouble(textArray[i]);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				return ResultCodes.INVALID_FORMAT;
			}
			if (values[i] < 1.0D){
				return ResultCodes.INVALID_FORMAT;
			}
		}

		// Each of the four button hours is mapped to the price typed in its row.
		priceByHour.clear();
		for (int i = 0; i < 4; i++) {
			priceByHour.put(time[i], Double.valueOf(values[i]));
		}

		// Hours before the first slot take the last slot's price, found as the greatest key below
		// 24, so the schedule wraps past midnight. Example: slots 7, 10, 17, 23 priced 20, 30, 25,
		// 15 give 15 for hours 0 to 6, 20 for 7 to 9, 30 for 10 to 16, 25 for 17 to 22 and 15 for
		// 23.
		Double currentPrice = priceByHour.get(priceByHour.lowerKey(24));
		hourlyPrices.clear();
		for (int h = 0; h < 24; h++) {
			if (priceByHour.containsKey(h)) {
				currentPrice = priceByHour.get(h);
			}
			hourlyPrices.add(currentPrice);
		}
		// Returned on success; priceByHour and hourlyPrices now hold the new schedule for
		// sendBillSetting.
		return "";
    }
    private void showCompleteDialog() {
    	// Shown after the update succeeded and the slot hours were saved; answering it opens
    	// appliance control and closes this screen.
    	String message = getString(R.string.complete_unit_price);
    	showMessage(message, new MessageListener() {
    		@Override
    		public void onResult(int which) {
    			finishAndNavigate();
    		}
    	});
    }

    protected void showError(final String command, final int erroCode, final String resultCode) {
    	// メッセージ
    	String message;

    	// Code -1 marks errors that carry a result code, from the API or raised in this class;
    	// these map to cloud, timeout, relogin or general messages. Any other code shows the
    	// general message and logs the code.
    	if (erroCode == -1) {
    		// APIエラーコード
    		if (resultCode.equals(ResultCodes.ERROR_NETWORK)) {
    			// サーバ側エラー
    			message = getString(R.string.error_cloud);
    			if (DebugLog.warnEnabled) {
    				DebugLog.logError(getClass(), getString(R.string.error_cloud));
    			}
    		} else if (resultCode.equals(ResultCodes.ERROR_TIMEOUT)) {
    			// 通信エラー
    			message = getString(R.string.error_timeout);
    			if (DebugLog.warnEnabled) {
    				DebugLog.logError(getClass(), getString(R.string.error_timeout));
    			}
    		} else if (resultCode.equals(ResultCodes.ERROR_RELOGIN)) {
    			// 再ログイン
    			message = getString(R.string.error_relogin);
    			if (DebugLog.warnEnabled) {
    				DebugLog.logError(getClass(), getString(R.string.error_relogin));
    			}
				// Makes the dialog's handler reset this flag and go to the appliance list instead
				// of the command-specific handling.
				isInitialized = true;
            } else {
    			// 一般エラーメッセージ
    			message = getString(R.string.error_system);
    			if (DebugLog.warnEnabled) {
    				DebugLog.logError(getClass(), getString(R.string.error_system));
    			}
    		}
    	} else {
    		message = getString(R.string.error_system);
    		if (DebugLog.warnEnabled) {
    			DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + erroCode);
    		}
    	}

    	// エラーダイアログ
    	showMessage(message, new MessageListener() {

    		@Override
    		public void onResult(int which) {

    			// リダイレクトチェック
    			if (isInitialized) {
    				isInitialized = false;
    				// 機器一覧画面へ遷移
    				ActivityNavigator.getInstance().toApplianceListMode(asBaseDialogActivity());
    			} else if (command.compareTo("setting/billSetting_GET") == 0) {
    				// A fetch error closes the screen unless applyPrices raised it after
    				// correcting prices; either way the flag is cleared. Update errors leave the
    				// screen open.
    				if (!settingRequested)
    					finish();
    				settingRequested = false;
   				}
    		}
    	});
    }


}
