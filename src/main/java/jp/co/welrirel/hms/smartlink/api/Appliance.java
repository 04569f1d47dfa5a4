/*
 * Models one appliance entry from the box service: identifiers (maker, series, model, serial
 * number, device ID), ECHONET node and object strings, hex-decoded attribute and property bytes, a
 * property update timestamp kept as text, and a PlaceInfo holding the label data. parseJson fills
 * the fields from a JSON object, while toJson writes back only the six string identifiers. The
 * label accessors delegate to labelData, and parseJson swaps in a new PlaceInfo, so label values
 * set before parsing are lost. The timestamp is parsed only when getPropertyUpdatedCalendar is
 * called, in the caller's zone.
 */
package jp.co.welrirel.hms.smartlink.api;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.welrirel.hms.smartlink.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ボックスで登録されている家電
 * スマートリンクネットワークの情報取得のサービス用Appliances分
 *
 */
public class Appliance {
    private String maker;
    private String model;
    private String series;
    private String serialNumber;
    private int deviceId;
    /**
     * プロパティ情報
     */
    private byte[] echonetProperty;
    /**
     * プロパティ更新日時 yyyy-MM-ddTHH:mm:ss
     * タイムゾーン未指定時は Asia/Tokyo として扱います。
     */
    private String propertyUpdatedAt;

    private String echonetNode;
    private String echonetObject;
    private byte[] echonetAttr;

    /**
     * Created eagerly so the label setters and getters work on a fresh instance before parseJson
     * runs; parseJson replaces this object rather than updating it.
     */
    private PlaceInfo labelData = new PlaceInfo();

    /**
     * 
     * @param a ラベルデータの種別
     */
    public void setLabelPartA(String a) {
        this.labelData.setDeviceType(a);
    }

    /**
     * 
     * @param c ラベルデータの名前
     */
    public void setLabelPartC(String c) {
        this.labelData.setName(c);
    }

    /**
     * 
     * @param place ラベルデータの場所
     */
    public void setLabelPartD(String place) {
        this.labelData.setPlace(place);
    }

    /**
     * 
     * @param yomi ラベルデータの読み
     */
    public void setLabelPartE(String yomi) {
        this.labelData.setYomi(yomi);
    }

    /**
     * 
     * @param zipCode ラベルデータの郵便番号
     */
    public void setLabelPartF(String zipCode) {
        this.labelData.setZipCode(zipCode);
    }

    public void setEchonetNode(String node) {
        this.echonetNode = node;
    }

    public void setEchonetObject(String object) {
        this.echonetObject = object;
    }

    public void setMaker(String reason) {
        this.maker = reason;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * @return ラベルデータの種別
     */
    public String getLabelPartA() {
        return this.labelData.getDeviceType();
    }

    public byte[] getEchonetAttr() {
        return this.echonetAttr;
    }

    public String getEchonetNode() {
        return this.echonetNode;
    }

    public String getEchonetObject() {
        return this.echonetObject;
    }

    public byte[] getEchonetProperty() {
        return this.echonetProperty;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    /**
     * 
     * @return ラベルデータ
     */
    public PlaceInfo getLabelData() {
        return this.labelData;
    }

    /**
     * @return ラベルデータのID
     */
    public int getLabelPartB() {
        return this.labelData.getId();
    }

    public String getMaker() {
        return this.maker;
    }

    public String getModel() {
        return this.model;
    }

    /**
     * @return ラベルデータの名前
     */
    public String getLabelPartC() {
        return this.labelData.getName();
    }

    /**
     * 
     * @return ラベルデータの場所
     */
    public String getLabelPartD() {
        return this.labelData.getPlace();
    }

    /**
     * プロパティ更新日時を取得します。
     *
     * @param timezone タイムゾーンID（null の場合は Asia/Tokyo）
     * @return プロパティ更新日時
     */
    public Calendar getPropertyUpdatedCalendar(String timezone) {
        try {
            // The pattern has no zone field, so the zone set below decides which instant the
            // wall-clock text means; for example a value ending in T09:00:00 read in the default
            // Tokyo zone (UTC+9) yields a calendar showing 00:00 UTC on the same day.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            if(timezone != null) {
                // An unrecognized zone ID makes TimeZone.getTimeZone fall back to GMT rather than
                // fail.
                f.setTimeZone(TimeZone.getTimeZone(timezone));
            } else {
                f.setTimeZone(DEFAULT_ZONE);
            }
            // The returned calendar is set to UTC, so its field values reflect UTC even though the
            // text was read in another zone; only the instant is carried over.
            Calendar r = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // If parseJson never stored a timestamp this field is null and parse throws, which the
            // catch turns into a null result, just as for text that does not match the pattern.
            r.setTime(f.parse(this.propertyUpdatedAt));
            return r;
        } catch(Exception e) {
            //　不正な文字列の場合は null を返す
            return null;
        }
    }

    private static final TimeZone DEFAULT_ZONE = TimeZone.getTimeZone("Asia/Tokyo");

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getSeries() {
        return this.series;
    }

    /**
     * 
     * @return ラベルデータの読み
     */
    public String getLabelPartE() {
        return this.labelData.getYomi();
    }

    /**
     * 
     * @return ラベルデータの郵便番号
     */
    public String getLabelPartF() {
        return this.labelData.getZipCode();
    }

    public JSONObject toJson(boolean isRencharge) throws JSONException {
        JSONObject appliance = new JSONObject();
        // org.json's put drops the key when the value is null, so unset fields are simply absent;
        // deviceId, the byte arrays, the timestamp and the label data are not written.
        appliance.put("maker", getMaker());
        appliance.put("series", getSeries());
        appliance.put("model", getModel());
        appliance.put("serialNumber", getSerialNumber());
        appliance.put("echonetNode", getEchonetNode());
        appliance.put("echonetObject", getEchonetObject());
        return appliance;
    }

    public void parseJson(JSONObject json) throws JSONException {
        // getString and getInt throw JSONException for a missing key, so the six strings, deviceId
        // and labelData are required; fields assigned before the failing key keep their new
        // values.
        this.maker = json.getString("maker");
        this.series = json.getString("series");
        this.model = json.getString("model");
        this.serialNumber = json.getString("serialNumber");
        this.echonetNode = json.getString("echonetNode");
        this.echonetObject = json.getString("echonetObject");
        // deviceId
        this.deviceId = json.getInt("deviceId");
        // echonetAttr
        if (!json.isNull("echonetAttr")) {
            // isNull is true both for a missing key and for JSON null, so each of these three
            // optional fields keeps its previous value in either case.
            this.echonetAttr = AppUtils.hexStringToBytes(json.getString("echonetAttr"));
        }
        // echonetProperty
        if (!json.isNull("echonetProperty")) {
            this.echonetProperty = AppUtils.hexStringToBytes(json.getString("echonetProperty"));
        }
        // propertyUpdatedAt
        if (!json.isNull("propertyUpdatedAt")) {
            this.propertyUpdatedAt = json.getString("propertyUpdatedAt");
        }
        // labelData
        this.labelData = new PlaceInfo();
        this.labelData.readJson(json.getJSONObject("labelData"));
    }
}
