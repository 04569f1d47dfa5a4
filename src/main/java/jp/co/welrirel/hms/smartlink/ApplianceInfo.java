package jp.co.welrirel.hms.smartlink;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.hms.smartlink.api.AppInfo;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.api.MacAddress;
import jp.co.welrirel.hms.smartlink.aircon.frame.FeatureFrameParser;
import jp.co.welrirel.hms.smartlink.discovery.DeviceLink;
import jp.co.welrirel.hms.smartlink.discovery.EchonetFrame;
import jp.co.welrirel.hms.smartlink.discovery.EchonetMessage;

/**
 * A wrapper for appliance information.
 */
public class ApplianceInfo implements Parcelable {

    public static final Parcelable.Creator<ApplianceInfo> CREATOR = new Parcelable.Creator<ApplianceInfo>() {

        @Override
        public ApplianceInfo createFromParcel(Parcel in) {
            return new ApplianceInfo(in);
        }

        @Override
        public ApplianceInfo[] newArray(int size) {
            return new ApplianceInfo[size];
        }
    };


    /**
     * Instance object of the DeviceController
     */
    public DeviceController controller;

    /**
     * A country code.
     */
    public String countryCode = "JP";

    /**
     * Extra data.
     */
    public byte[] extraData;

    private int status = 0;
    /** class manufacturer definition */
    public String manufacturer;
    /** class modelName definition */
    public String modelName;
    /** class modelCode definition */
    public String modelCode;
    /** class groupCode definition */
    public String groupCode;
    /** class objectCode definition */
    public String objectCode;
    /** class productCode definition　 */
    public int productCode;
    /** class zipCode definition */
    public String zipCode;
    /** class deviceClass definition */
    public String deviceClass;

    /** class nodeId definition */
    public MacAddress nodeId;
    /** class deviceName definition */
    public String deviceName;

    /** class series definition　 */
    public String series;
    /** class instanceCode definition　 */
    public int instanceCode;
    /** class category definition　 */
    public String category;
    /** class applianceName definition　 */
    public String applianceName;
    /** class subCategory definition　 */
    public String subCategory;

    /** class echonetAttr definition　 */
    public byte[] echonetAttr;
    /** class echonetProperty definition　 */
    public byte[] echonetProperty;

    /** class manufactureDate definition                             */
    public Calendar manufactureDate;

    /** class manufactureYear definition */
    public String manufactureYear;

    private List<AppInfo> properties = new ArrayList<>();
    private String cachedModelName;

    public String lastUpdate;
    private boolean supported = false;
    private boolean active = false;

    /** Serial number. */
    public BoxId serialNumber = new BoxId("");

    public String rawData;

    public int revision;

    public String serialText = null;
    /** The link to the appliance's adapter that discovery found */
    public DeviceLink deviceLink;

    public String[] flags = new String[6];

    /** Time zone of the appliance's box (BoxInfo.timezone). */
    public String timezone;


    private ApplianceInfo(Parcel parcel) {
        manufacturer = parcel.readString();
        series = parcel.readString();
        instanceCode = parcel.readInt();
        category = parcel.readString();
        applianceName = parcel.readString();
        subCategory = parcel.readString();
        deviceClass = parcel.readString();
        nodeId = new MacAddress(parcel.readString());
        modelName = parcel.readString();
        modelCode = parcel.readString();
        groupCode = parcel.readString();
        objectCode = parcel.readString();
        productCode = parcel.readInt();
        zipCode = parcel.readString();
        countryCode = parcel.readString();
        deviceName = parcel.readString();
        manufactureYear = parcel.readString();
        cachedModelName = parcel.readString();
        status = parcel.readInt();
        supported = parcel.readInt() == 1;
        active = parcel.readInt() == 1;
        serialNumber = new BoxId(parcel.readString());
        extraData = parcel.createByteArray();
        rawData = parcel.readString();
        revision = parcel.readInt();
        flags = parcel.createStringArray();
        timezone = parcel.readString();
        deviceLink = null;
    }

    /**
     * Constructor.
     */
    public ApplianceInfo() {
        super();
        nodeId = new MacAddress("");
        extraData = new byte[1];
        manufacturer = "ACME";
    }

    /**
     * Constructor.
     * @param other {@link ApplianceInfo}
     */
    public ApplianceInfo(ApplianceInfo other) {
        manufacturer = other.manufacturer;
        series = other.series;
        instanceCode = other.instanceCode;
        category = other.category;
        applianceName = other.applianceName;
        subCategory = other.subCategory;
        deviceClass = other.deviceClass;
        nodeId = new MacAddress(other.nodeId.toString());
        modelName = other.modelName;
        modelCode = other.modelCode;
        groupCode = other.groupCode;
        objectCode = other.objectCode;
        productCode = other.productCode;
        zipCode = other.zipCode;
        countryCode = other.countryCode;
        deviceName = other.deviceName;
        echonetAttr = other.echonetAttr;
        echonetProperty = other.echonetProperty;
        manufactureDate = other.manufactureDate;
        manufactureYear = other.manufactureYear;
        cachedModelName = other.cachedModelName;
        lastUpdate = other.lastUpdate;
        serialText = other.serialText;
        status = other.status;
        properties = other.properties;
        supported = other.supported;
        active = other.active;
        serialNumber = other.serialNumber == null ? new BoxId("") : new BoxId(other.serialNumber.getBoxId());
        extraData = other.extraData;
        rawData = other.rawData;
        revision = other.revision;
        deviceLink = other.deviceLink;
        flags = other.flags;
        timezone = other.timezone;
    }

    /**
     * setModelCodeFromAttr.
     */
    public void setModelCodeFromAttr() {
        if (echonetAttr == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "setModelCodeFromAttr  echonetAttr is null.");
            }
            return;
        }

        if ((modelCode == null) || (modelCode.length() == 0)) {
            EchonetMessage echonetAttrFrame = EchonetFrame.parse(echonetAttr);
            if ((echonetAttrFrame != null) && (echonetAttrFrame.properties != null)) {
                for (int j = 0; j < echonetAttrFrame.properties.length; j++) {
                    if (echonetAttrFrame.properties[j].code == (byte) 0x8C) {
                        String newModelCode = echonetAttrFrame.properties[j].getText();
                        ModelCodeChecker modelCodeChecker = new ModelCodeChecker();
                        int num = modelCodeChecker.findPatternIndex(newModelCode);
                        if (num != -1) {
                            newModelCode = "1";                     // a matching pattern fixes the model code to 1
                        }
                        modelCode = newModelCode;
                    }
                }
            } else {
                if (DebugLog.infoEnabled) {
                    DebugLog.logWarning(getClass(), "setModelCodeFromAttr  echonetAttrFrame.properties is null.");
                }
            }
        }
    }

    /**
     * setProperties.
     * @param list list of {@link AppInfo}
     */
    public void setProperties(List<AppInfo> list) {
        properties = list;
    }

    /**
     * setStatus.
     * @param state state
     */
    public void setStatus(int state) {
        status = state;
    }

    /**
     * device name setter.
     * @param name name
     */
    public void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * get key.
     * @return key
     */
    public String getKey() {
        return groupCode + ":" + objectCode;
    }

    /**
     * Returns the model name.
     * @return model name
     */
    public String getModelName() {
        if (cachedModelName == null) {
            String spec = PreferenceStore.getSpecProperty(AppModel.getInstance(), modelCode);
            if (spec.equals("0000000000000000000000000000000000000000000000000000000000000000")) {
                return manufactureYear;
            }
            String modelName = FeatureFrameParser.readModelCode(spec);
            cachedModelName = modelName.charAt(0) == '0' ? String.valueOf(modelName.charAt(1)) : modelName;
        }
        return cachedModelName;
    }

    /**
     * getProperties.
     * @return list of {@link AppInfo}
     */
    public List<AppInfo> getProperties() {
        return properties;
    }

    /**
     * getStatus.
     * @return status
     */
    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getRawData.
     * @return raw data
     */
    public String getRawData() {
        return PreferenceStore.getSpecProperty(AppModel.getInstance(), modelCode);
    }

    /**
     * Returns true for ID, MY, PH, SG, TH, VN, IN and BD, false for TW, US, EG, JP and CA;
     * for any other country, returns true only when the feature is disabled.
     * @return country check result
     */
    public boolean isNotJapan() {
        if (countryCode.equals("ID") ||
                countryCode.equals("MY") ||
                countryCode.equals("PH") ||
                countryCode.equals("SG") ||
                countryCode.equals("TH") ||
                countryCode.equals("VN") ||
                countryCode.equals("IN") ||
                countryCode.equals("BD")) {
            return true;
        }
        if (countryCode.equals("TW") ||
                countryCode.equals("US") ||
                countryCode.equals("EG") ||
                countryCode.equals("JP") ||
                countryCode.equals("CA")) {
            return false;
        }
        return !AppUtils.isFeatureEnabled();
    }

    /**
     * Returns if the appliance's country is Egypt.
     * @return true: Egypt, false: not Egypt
     */
    public boolean isEgypt() {
        return countryCode.equals("EG");
    }

    /**
     * Returns if the appliance's country is USA or Canada.
     * @return true: USA or Canada, false: not USA nor Canada
     */
    public boolean isUsOrCanada() {
        return countryCode.equals("US") || countryCode.equals("CA");
    }

    /**
     * Returns if the appliance's country is Taiwan.
     * @return true: Taiwan, false: not Taiwan
     */
    public boolean isTaiwan() {
        return countryCode.equals("TW");
    }

    /**
     * Returns if the appliance has serial number.
     * @return true: has serial number, false: not has serial number
     */
    public boolean hasSerialNumber() {
        return serialNumber != null
                && serialNumber.getBoxId() != null
                && !serialNumber.getBoxId().equals("");
    }

    /**
     * Returns if the appliance is active.
     * @return true: active, false: not active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Returns if the appliance is incomplete.
     * @return true: incomplete, false: not incomplete
     */
    public boolean isIncomplete() {
        return (groupCode == null || objectCode == null) || (groupCode.length() == 0 || objectCode.length() == 0);
    }

    /**
     * Returns if the appliance is air cleaner legacy.
     * @return true: air cleaner legacy, false: not air cleaner legacy
     */
    public boolean isAirCleanerLegacy() {
        if ("AIR_CLEANER".equals(deviceClass)) {
            if (id_AirCleaner.equals(deviceLink != null ? deviceLink.getDeviceId() : null)) {
                return true;
            }
        }

        if ("AIR_CLEANER".equals(deviceClass)) {
            try {
                int value = Integer.parseInt(getModelName(), 16);
                if (value >= 0x06) {
                    return false;
                }
            } catch (NumberFormatException ignore) { }
            return true;
        }

        return false;
    }

    private static final String id_AirCleaner = "HW-A01";

    /**
     * Returns if the appliance is supported.
     * @return true: supported, false: not supported
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * Set if the appliance is supported.
     * @param supported supported flag
     */
    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    /**
     * Returns if the appliance is supported and complete.
     * @return true: is supported and complete, false: not support and complete
     */
    public boolean isSupportedAndComplete() {
        return supported && !isIncomplete();
    }

    /**
     * Returns if the serial number is not empty.
     * @return true: not empty, false: empty or missing
     */
    public boolean hasExtraData() {
        return serialNumber != null
                && serialNumber.getBoxId().length() != 0;
    }

    /**
     * Set the active flag.
     * @param active active flag
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns if the succeed data is target of the appliance.
     * @param succeedDataBeforeAppliance the appliances before replaced
     * @return true: target, false: not target
     */
    public boolean isSucceededFor(ApplianceInfo succeedDataBeforeAppliance) {
        if (succeedDataBeforeAppliance == null
                || succeedDataBeforeAppliance.modelCode == null
                || succeedDataBeforeAppliance.manufactureYear == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "isSucceedDataTargetAppliance  succeedDataBeforeAppliance or parameter is null.");
            }
            return false;
        }
        String modelCodeTemp = modelCode;
        ModelCodeChecker modelCodeChecker = new ModelCodeChecker();
        int num = modelCodeChecker.findPatternIndex(modelCode);
        if (num != -1) {
            modelCodeTemp = "1";                     // a matching pattern fixes the model code to 1
        }
        return groupCode != null               &&
                !groupCode.equals(succeedDataBeforeAppliance.groupCode) &&
                deviceLink != null             &&
                succeedDataBeforeAppliance.modelCode.equals(modelCodeTemp)     &&
                succeedDataBeforeAppliance.manufactureYear.equals(manufactureYear);
    }

    /**
     * Set country code.
     */
    public void setCountryCodeFromProperty(){
        if (echonetProperty == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "setCountryCodeFromProperty  echonetProperty is null.");
            }
            countryCode = "JP";
            return;
        }
        EchonetMessage echonetPropertyFrame = EchonetFrame.parse(echonetProperty);
        if ((echonetPropertyFrame != null) && (echonetPropertyFrame.properties != null)) {
            for(int j = 0; j < echonetPropertyFrame.properties.length; j++) {
                if (echonetPropertyFrame.properties[j].code != (byte) 0xF0) {
                    continue;
                }
                byte[] buf2 = {echonetPropertyFrame.properties[j].data[27],
                        echonetPropertyFrame.properties[j].data[28]};
                if (buf2[0] != 0x00 && buf2[1] != 0x00) {
                    countryCode = AppUtils.decodeUsAscii(buf2);
                } else {
                    countryCode = "JP";
                }
                break;
            }
        } else {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "setCountryCodeFromProperty  echonetPropertyFrame.properties is null.");
            }
            countryCode = "JP";
        }
    }

    /**
     * Set manufacture year.
     */
    public void setManufactureYearFromProperty() {
        if (echonetProperty == null) {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "setManufactureYearFromProperty  echonetProperty is null.");
            }
            return;
        }
        EchonetMessage echonetPropertyFrame = EchonetFrame.parse(echonetProperty);
        if ((echonetPropertyFrame != null) && (echonetPropertyFrame.properties != null)) {
            for(int j = 0; j < echonetPropertyFrame.properties.length; j++) {
                if (echonetPropertyFrame.properties[j].code != (byte) 0xF0) {
                    continue;
                }
                manufactureYear = AppUtils.byteToHexString(echonetPropertyFrame.properties[j].data[4]);
            }
        } else {
            if (DebugLog.infoEnabled) {
                DebugLog.logWarning(getClass(), "setManufactureYearFromProperty  echonetPropertyFrame.properties is null.");
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(manufacturer);
        parcel.writeString(series);
        parcel.writeInt(instanceCode);
        parcel.writeString(category);
        parcel.writeString(applianceName);
        parcel.writeString(subCategory);
        parcel.writeString(deviceClass);
        parcel.writeString(nodeId.toString());
        parcel.writeString(modelName);
        parcel.writeString(modelCode);
        parcel.writeString(groupCode);
        parcel.writeString(objectCode);
        parcel.writeInt(productCode);
        parcel.writeString(zipCode);
        parcel.writeString(countryCode);
        parcel.writeString(deviceName);
        parcel.writeString(manufactureYear);
        parcel.writeString(cachedModelName);
        parcel.writeInt(status);
        parcel.writeInt(supported ? 1 : 0);
        parcel.writeInt(active ? 1 : 0);
        parcel.writeString(serialNumber == null ? null : serialNumber.getBoxId());
        parcel.writeByteArray(extraData);
        parcel.writeString(rawData);
        parcel.writeInt(revision);
        parcel.writeStringArray(flags);
        parcel.writeString(timezone);
    }

}
