/*
 * Stores a numeric mode with its value, extra and enabled arguments and turns them into a
 * JSONArray request by delegating to the devicestatus package's CommandBuilder, which shares this
 * class's simple name and so is written fully qualified. Many modes reuse the same builder and
 * differ only in a fixed two-digit hex argument. The public fields are read when buildRequest
 * runs, so changes after construction affect the next build.
 */
package jp.co.welrirel.hms.smartlink.api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * コマンド組み立てクラス
 *
 */
public class CommandBuilder {
    /**
     * value is passed only for modes 3, 6, 7, 8 and 100 to 103, extra only for 3 and 8, and
     * enabled only for 3; other modes ignore them.
     */
    public String value;
    public int mode;
    public String extra;
    public boolean enabled = false;
    public CommandBuilder(int mode, String value, boolean enabled, String extra) {
        this.mode = mode;
        this.value = value;
        this.enabled = enabled;
        this.extra = extra;
    }
    public JSONArray buildRequest(DeviceApi deviceApi) throws JSONException {
        // Modes pair up by builder: 1 and 2 give buildPairedCommand FF or 00, 4 and 5 do the same
        // for buildToggleCommand, 13 and 14 for buildFlagCommand, 100 and 101 pass 20 or 10 to
        // buildCodeCommand, 102 and 103 pass 08 or 04 to buildCodedCommand, and 201 to 203 pass
        // F0, 10 or 00 to buildModeCommand; 9 to 12 take only deviceApi.
        switch (mode) {
        case 1:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildPairedCommand(deviceApi, "FF");
        case 2:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildPairedCommand(deviceApi, "00");
        case 3:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildOptionCommand(deviceApi, value, extra, enabled);
        case 4:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildToggleCommand(deviceApi, "FF");
        case 5:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildToggleCommand(deviceApi, "00");
        case 6:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildKeyedCommand(deviceApi, value);
        case 7:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildStringCommand(deviceApi, value);
        case 8:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildRawCommand(deviceApi, value, extra);
        case 9:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildThirdCommand(deviceApi);
        case 10:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildFourthCommand(deviceApi);
        case 11:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildSecondCommand(deviceApi);
        case 12:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildFirstCommand(deviceApi);
        case 13:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildFlagCommand(deviceApi, "FF");
        case 14:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildFlagCommand(deviceApi, "00");
        case 100:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildCodeCommand(deviceApi, "20", value);
        case 101:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildCodeCommand(deviceApi, "10", value);
        case 102:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildCodedCommand(deviceApi, "08", value);
        case 103:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildCodedCommand(deviceApi, "04", value);
        case 201:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildModeCommand(deviceApi, "F0");
        case 202:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildModeCommand(deviceApi, "10");
        case 203:
            return jp.co.welrirel.hms.smartlink.devicestatus.CommandBuilder.buildModeCommand(deviceApi, "00");
        }
        // Any mode not listed, such as 0, 15 or 104, ends here, reported as a JSONException so
        // callers handle it like a build failure.
        throw new JSONException("unexpected mode!");
    }
}
