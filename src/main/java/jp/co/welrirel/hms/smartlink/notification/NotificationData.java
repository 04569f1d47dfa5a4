/*
 * Builds a notification model from a received JSON object. Every key except last_update is
 * optional and guarded by has(). Missing last_update makes getString throw JSONException, which
 * aborts construction. The expiration string goes through parseDate and is stored as epoch
 * milliseconds. An actions object that fails to parse is logged and skipped, so the rest of the
 * notification is still kept.
 */
package jp.co.welrirel.hms.smartlink.notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知JSONモデル。
 */
public class NotificationData extends BaseNotification {
    /**
     * 有効期限（日時）。
     */
    long expirationTime;

    /**
     * constructor
     * @param data message
     * @throws JSONException failed to parse json.
     */
    public NotificationData(JSONObject data) throws JSONException {
        if (data.has("title"))
            this.title = data.getString("title");
        if (data.has("box_id"))
            this.boxId = data.getString("box_id");
        // A missing appliance_id is stored as 0 rather than left unset.
        if (data.has("appliance_id"))
            this.applianceId = data.getInt("appliance_id");
        else
            this.applianceId = 0;
        if (data.has("text"))
            this.message = data.getString("text");
        this.lastUpdate = data.getString("last_update");
        if (data.has("icon"))
            this.icon = data.getString("icon");
        if (data.has("type"))
            this.type = data.getString("type");
        if (data.has("log"))
            this.log = data.getInt("log");
        if (data.has("expiration"))
            this.expirationTime = parseDate(data.getString("expiration")).getTime();
        if (data.has("serviceName")) {
            this.detail = data.getString("serviceName");
        }
        

        if (data.has("actions")) {
            // The JSONException is caught here so that a malformed actions block does not discard
            // the fields already read.
            try {
                this.parseActions(data.getJSONObject("actions"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 受信日付の文字列をDateに変換。
     * @param formatted 日付文字列
     * @return 変換後のDateインスタンス。
     */
    public static Date parseDate(String formatted) {
        Date d;
        // The expected form is four-digit year, month and day, a literal T, then hours, minutes
        // and seconds, then a literal Z. A new formatter is created on each call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // The trailing Z is matched as a literal rather than parsed as a zone, so UTC has to be
        // set explicitly for the result to be correct.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            d = dateFormat.parse(formatted);
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure the method falls back to epoch 0, so callers always get a
            // non-null Date.
            d = new Date(0);
        }

        return d;
    }

    /**
     * 有効期限日時を取得。
     * @return 有効期限日時のミリ秒。
     */
    public long getExpirationTime() {
        return expirationTime;
    }
}
