/*
 * Builds a notification from a string map of push payload items, filling the BaseNotification
 * fields and using defaults for entries that are missing or cannot be parsed. The actions item is
 * parsed as JSON into tap and buttons. Category is kept here, and the appliance id can be offset
 * for use alongside an appliance list.
 */
package jp.co.welrirel.hms.smartlink.notification;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMessage extends BaseNotification {

	private int category;


	public NotificationMessage(final Map<String, String> items) {

		final Set<String> key_set = items.keySet();

		for (final String key : key_set) {
			System.out.println(key);
			final String value = items.get(key);
		}


		/*
		 * タイトル
		 */
		if (items.containsKey("title")) {
			// A missing title becomes empty, but a missing message stays null.
			title = items.get("title");
		} else {
			title = "";
		}

		/*
		 * メッセージ本文
		 */
		setMessage( items.get("message") );

		/*
		 * 通知種類
		 */
		try {
			// Integer.valueOf(null) also throws NumberFormatException, so a missing category
			// becomes -1, the same as a non-numeric one.
			category = Integer.valueOf(items.get("category"));
		} catch (final NumberFormatException e) {
			category = -1;
			e.printStackTrace();
		}

		/*
		 * ApplianceID
		 */
		try {
			if (items.containsKey("appliance_id")) {
				// 0 also stands for "no appliance", which hasApplianceId relies on.
				applianceId = Integer.valueOf(items.get("appliance_id"));
			} else {
				applianceId = 0;
			}
		} catch (final NumberFormatException e) {
			applianceId = 0;
			e.printStackTrace();
		}

		/*
		 * 最終更新日付
		 */
		if (items.containsKey("last_update")) {
			lastUpdate = items.get("last_update");
		} else {
			lastUpdate = "";
		}

		/*
		 * 有効期限
		 */
		if (items.containsKey("expiration")) {
			final String value = items.get("expiration");
		}

		/*
		 * type ... メッセージ種別
		 */
		try {
			if (items.containsKey("type")) {
				setType( items.get("type") );
			} else {
				setType ("");
			}
		} catch (final NumberFormatException e) {
			setType ("");
			e.printStackTrace();
		}

		/*
		 * actions
		 */
		try {
			if( items.containsKey("actions")) {
				// actions holds a JSON object as text; malformed text leaves tap and buttons null.
				final JSONObject jsonData = new JSONObject(items.get("actions"));
				parseActions(jsonData);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		try {
			/*
			 * box id
			 */
			if (items.containsKey("box_id")) {
				boxId = items.get("box_id");
			} else {
				boxId = "";
			}
		} catch ( final Exception e) {
			boxId = "";
			e.printStackTrace();
		}

		try {
			/*
			 * log
			 */
			if (items.containsKey("log")) {
				// log stays 0 when the item is absent or cannot be parsed.
				log = Integer.valueOf(items.get("log"));
			}
		} catch ( final Exception e) {
			e.printStackTrace();
		}

		/*
		 * アイコン種別
		 */
		try {
			if (items.containsKey("icon")) {
				// Without an icon item the default "1" from BaseNotification remains.
				setIcon( items.get("icon") );
			}
		} catch (final NumberFormatException e) {
			e.printStackTrace();
		}

	}

	/*
	 * public accessors
	 */
	@Override
	public int getApplianceId() {
		return applianceId;
	}

	@Override
	public String getLastUpdate() {
		return lastUpdate;
	}

	/*
	 * inner utilities
	 */
	public int offsetApplianceId(final int applianceInfoSize) {
		// Example: applianceId 3 with 5 appliance entries gives 3 + 5 + 1 = 9.
		return this.applianceId + applianceInfoSize + 1;
	}

	public int getCategory() {
		return category;
	}

	public boolean hasApplianceId() {
		return applianceId != 0;
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "category:%d, message:%s", category, getMessage());
	}

}
