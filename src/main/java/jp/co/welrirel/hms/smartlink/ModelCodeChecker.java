/*
 * Answers three support questions about appliances: whether a model code is in a fixed list of
 * exact codes, which prefix/suffix pattern a code matches first, and whether an appliance's status
 * data reaches a minimum level. Its only state is matchedIndex, which keeps the most recent
 * findPatternIndex result.
 */
package jp.co.welrirel.hms.smartlink;

import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;

public class ModelCodeChecker {

    /**
     * Exact, case-sensitive codes checked by isKnownModel.
     */
    public static final String[] KNOWN_MODEL_CODES = {
        "KIHP100",
        "KIHX75",
        "KIJHX7",
        "KIH75YX",
        "KIJH8Y",
        "KIX75E5",
        "KIJH8E",
        "KIHS70",
        "KIHS50",
        "KIS50E5"
    };

    /** モデルコードパターン（前方一致, 後方一致） */
    private final String[][] PATTERNS = new String[][] {
            { "AY-D", "EX-W" },
            { "AY-D", "DG" },
            { "AC-", "4FD2" },
            { "AY-D", "SD-W"}
    };

    /**
     * マッチするパターンを取得する。マッチするものがなければ-1を返す。
     *
     * @param modelCode modelCode
     * @param patterns マッチパターン
     * @return マッチしたパターンのインデックス
     */
    private int matchPatternIndex(String modelCode, String[][] patterns) {
        if (modelCode == null) {
            return -1;
        }
        // Patterns are tried in order and the first match wins. Example: AY-D20EX-W gives 0,
        // AC-10-4FD2 gives 2, and AY-D20XX matches none and gives -1.
        for (int i = 0, len = patterns.length; i < len; i++) {
            if (modelCode.startsWith(patterns[i][0])
                    && modelCode.endsWith(patterns[i][1])) {
                return i;
            }
        }
        return -1;
    }

    private int matchedIndex = -1;

    /**
     * 対応機器かどうかを調べる
     *
     * @param info 機器情報
     * @return 対応機器の場合にtrue
     */
    public boolean isSupportedDevice(ApplianceInfo info) {
        if(info == null) {
            return false;
        }
        // deviceClass must be non-null. Air conditioners need a FeatureFrameParser status value of
        // at least 24 from the raw data; other devices need a parsed DeviceStatus level of at
        // least 3.
        boolean isAirConDevice = info.deviceClass.equals("AIR_CON");
        String deviceStatus = info.getRawData();
        if(isAirConDevice) {
            return FeatureFrameParser.readStatusValue(deviceStatus) >= 24;
        }
        return DeviceStatus.parse(deviceStatus).getLevel() >= 3;
    }

    /**
     * マッチするパターンを取得する
     *
     * @param modelCode modelCode
     * @return マッチするパターンのインデックス.該当するパターンがない場合は-1
     */
    public int findPatternIndex(String modelCode) {
        // Overwrites any earlier result held in matchedIndex, including with -1.
        matchedIndex = matchPatternIndex(modelCode, PATTERNS);
        return matchedIndex;
    }

    /**
     * modelCodeがこちらの把握出来る範囲のものかどうかを確認する。
     * nullはfalseになる
     *
     * @param modelCode
     * @return 把握出来る範囲ならtrue
     */
    public boolean isKnownModel(String modelCode) {

        // A null modelCode never equals a listed string, so it falls through to false.
        for (String known : KNOWN_MODEL_CODES) {
            if (known.equals(modelCode)) {
                return true;
            }
        }

        return false;
    }
}
