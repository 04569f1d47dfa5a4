/*
 * Holds a display name, room key, text and the UTC time of its last update. isExpired treats it as
 * stale once it is older than 22 minutes, or no newer than the firmware update time recorded for
 * the given box.
 */
package jp.co.welrirel.hms.smartlink;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.discovery.FirmwareUpdater;

public class ExpiringInfo {

    public String name = "";
    public String roomKey = "";

    public String text = "";

    public Calendar updatedAt;

    /**
     * Returns false when updatedAt is null. Example: at 10:30 UTC the limit is 10:08, so an update
     * at 10:00 is expired, while one at 10:15 goes on to the firmware-time check.
     */
    public boolean isExpired(BoxId boxId) {
        boolean expired = false;
        if (updatedAt != null) {
            Calendar limit = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            limit.add(Calendar.MINUTE, -22);
            if (updatedAt.compareTo(limit) < 0) {
                return true;
            }
            // 現在のファームが新しい場合。
            Calendar updatedTime = FirmwareUpdater.getUpdateTime(boxId);
            if (updatedTime != null) {
                if (updatedAt.compareTo(updatedTime) <= 0) {
                    return true;
                }
            }
        }
        return expired;
    }

}
