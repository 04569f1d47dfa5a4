/*
 * Holds the fields shared by parsed push notifications: title, message, type, icon, update time,
 * appliance and box ids, log flag and detail. It also holds the tap action and the buttons built
 * from an actions JSON object. Subclasses fill the protected fields in their constructors and call
 * parseActions, which creates NotificationButton objects, and callers then read everything through
 * the getters.
 */
package jp.co.welrirel.hms.smartlink.notification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNotification {

	static {
		new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	}

	/*
	 * FOR check expression
	 * ^\d{8}T\d{6}Z$
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMdd'T'HHmmss'Z'");

	/*
	 * 共通字化要素
	 */
	protected String title;
	protected String message;
	protected String type;
	/**
	 * Stays "1" unless a subclass overwrites it, as NotificationMessage does only when an icon
	 * item is present.
	 */
	protected String icon = "1";
	protected String lastUpdate;
	protected int applianceId;
	protected String boxId;

	protected int log = 0;

	/**
	 * Both stay null until parseActions finds the matching key, so callers must handle null; a
	 * buttons array that is empty or holds only incomplete buttons gives an empty list instead.
	 */
	private NotificationButton tap = null;
	private List<NotificationButton> buttons = null;

	protected String detail;

	/*
	 * public accessors
	 */
	public int getApplianceId() {
		return applianceId;
	}

	public String getBoxId() {
		return boxId;
	}

	public List<NotificationButton> getButtons(){

		return buttons;
	}

	public String getIcon() {
		return icon;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public String getMessage() {
		return message;
	}

	public int getLog() {
		return log;
	}

	public String getDetail() {
		return detail;
	}

	public NotificationButton getTap(){
		return tap;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}


	/*
	 * inner utilities
	 */
	protected void parseActions(final JSONObject actions){
		try {
			// isNull is true for a missing key as well as for a JSON null, so either case skips
			// the tap action.
			if (!actions.isNull("tap")) {
				final JSONObject jsonButton = actions.getJSONObject("tap");
				tap = new NotificationButton(jsonButton);
			}
			if (!actions.isNull("buttons")) {
				buttons = new ArrayList<>();
				final JSONArray jsonArray = actions.getJSONArray("buttons");
				for (int i = 0; i < jsonArray.length(); i++) {
					if (!jsonArray.isNull(i)) {
						final JSONObject jsonButton = jsonArray.getJSONObject(i);

						final NotificationButton btn =  new NotificationButton(jsonButton);
						// Buttons lacking a label or cmd are dropped, while the tap action is kept
						// even when it is incomplete.
						if(!btn.isIncomplete()){
							buttons.add(btn);
						}
					}
				}
			}
		} catch (final JSONException e) {
			// A JSONException, for example when tap is not an object, stops parsing; tap and any
			// buttons added so far are kept.
			e.printStackTrace();
		}

	}

	public void setIcon( final String icon){
		this.icon = icon;
	}

	public void setMessage( final String message){
		this.message = message;
	}

	public void setType( final String type){
		this.type = type;
	}
}
