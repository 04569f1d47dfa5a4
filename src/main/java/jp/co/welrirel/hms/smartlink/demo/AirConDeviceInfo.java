/*
 * Holds the identity and status of one appliance and carries it between components as a
 * Parcelable. setModelCodeFromAttr and setManufactureYearFromProperty fill model code and
 * manufacture year by decoding the stored Echonet attribute and property frames through
 * parseFrame. writeToParcel and the private Parcel constructor must keep the same field order and
 * types, because reading is positional. The frames, deviceInfo, label and status are not written,
 * so a rebuilt copy has null frames and deviceInfo and status 0.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.os.Parcel;
import android.os.Parcelable;


import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ModelCodeChecker;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.api.MacAddress;
import jp.co.welrirel.hms.smartlink.discovery.DeviceLink;
import jp.co.welrirel.hms.smartlink.discovery.EchonetFrame;
import jp.co.welrirel.hms.smartlink.discovery.EchonetMessage;

public class AirConDeviceInfo extends ApplianceInfo implements Parcelable {
  @Override
  public void setModelCodeFromAttr() {

    // Without an attribute frame nothing is decoded and modelCode2 is left as it is.
    if (echonetAttrFrame == null) {
      if (DebugLog.isInfoEnabled) DebugLog.logWarning(AirConDeviceInfo.class, "setModelCodeFromAttr " +
          " echonetAttr is null.");
      return;
    }

    // A non-empty modelCode2 is kept, so later calls do not re-read the frame.
    if (modelCode2 != null && modelCode2.length() != 0) {
      return;
    }

    EchonetMessage frame = parseFrame(echonetAttrFrame);
    if (frame == null || frame.properties == null) {
      if (DebugLog.isInfoEnabled) DebugLog.logWarning(AirConDeviceInfo.class, "setModelCodeFromAttr " +
          " echonetAttrFrame.properties is null.");
      return;
    }
    for (int idx = 0, max = frame.properties.length; idx < max; idx++) {
      EchonetMessage.Property property = frame.properties[idx];
      // If several properties carry this code, the last one wins.
      if (property.code == (byte)0x8c) {
        // Modelname
        String modelName = property.getText();

        ModelCodeChecker checker = new ModelCodeChecker();
        // Any name the checker matches is stored as "1"; unmatched names are stored as read.
        if (checker.findPatternIndex(modelName) != -1) {
          modelName = "1";
        }
        modelCode2 = modelName;
      }
    }
  }

  @Override
  public void setManufactureYearFromProperty() {
    if (echonetPropertyFrame == null) {
      if (DebugLog.isInfoEnabled) DebugLog.logWarning(AirConDeviceInfo.class, "setManufactureYearFromProperty " +
          " echonetProperty is null.");
      return;
    }

    EchonetMessage frame = parseFrame(echonetPropertyFrame);
    if (frame == null || frame.properties == null) {
      if (DebugLog.isInfoEnabled) DebugLog.logWarning(AirConDeviceInfo.class, "setManufactureYearFromProperty " +
          " echonetPropertyFrame.properties is null.");
      return;
    }
    for (int idx = 0, max = frame.properties.length; idx < max; idx++) {
      EchonetMessage.Property property = frame.properties[idx];
      // Expects at least five data bytes and takes the fifth, rendered by
      // AppUtils.byteToHexString. Unlike the model code, this overwrites on every call.
      if (property.code == (byte)0xF0) {
        manufactureYear2 = AppUtils.byteToHexString(property.data[4]);
      }
    }
  }

  /**
   * A creator for AirConDeviceInfo
   */
  public static final Creator<ApplianceInfo> CREATOR = new Creator<ApplianceInfo>() {
    @Override
    public ApplianceInfo createFromParcel(Parcel in) {
      // Goes through the private constructor, which reads fields in writeToParcel's order.
      return new AirConDeviceInfo(in);
    }

    @Override
    public ApplianceInfo[] newArray(int size) {
      return new ApplianceInfo[size];
    }
  };

  public String category2;
  public String manufacturer2;
  public String productName2;
  public int deviceType;
  public String manufactureYear2;
  public int revision2;
  public String version;
  public String label;
  /**
   * Backs getStatus/setStatus and is not parcelled.
   */
  private int mode = 0;
  private boolean enabledFlag = false;
  private boolean secondaryFlag = false;
  public String makerCode;
  public String modelSuffix;
  public MacAddress macAddress;
  public String productCode;
  public String modelCode2;
  public String group;
  public String family;
  public String subGroup;
  public BoxId boxId;
  public DeviceLink deviceInfo;
  public byte[] rawBytes;
  public byte[] echonetPropertyFrame;
  public byte[] echonetAttrFrame;
  public String tag;
  private String extraText;
  public String[] extras;

  public AirConDeviceInfo() {
    // Gives the holders non-null defaults, which writeToParcel relies on when it calls
    // macAddress.toString(). rawBytes holds one zero byte and extras six nulls.
    macAddress = new MacAddress("");
    boxId = new BoxId("");
    rawBytes = new byte[1];
    manufacturer2 = "SHARP";
    extras = new String[6];
  }

  @Override
  public void setStatus(int status) {
    this.mode = status;
  }

  @Override
  public String getKey() {
    // Example: makerCode "A" and modelSuffix "B" give "A:B"; a null part appears as the text
    // "null".
    return makerCode + ":" + modelSuffix;
  }

  @Override
  public int getStatus() {
    return mode;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean hasSerialNumber() {
    // A missing holder, a null id or an empty id all count as no serial number.
    if (boxId != null) {
      String id = boxId.getBoxId();
      if (id != null && !id.equals("")) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isActive() {
    return secondaryFlag;
  }

  /**
   * Checks whether makerCode or modelSuffix is missing.
   *
   * @return true if either is null or empty
   */
  @Override
  public boolean isIncomplete() {
    return makerCode == null
        || modelSuffix == null
        || makerCode.length() == 0
        || modelSuffix.length() == 0;
  }

  @Override
  public boolean isAirCleanerLegacy() {
    if ("AIR_CLEANER".equals(category2)) {
      // An air cleaner whose linked device id is "HW-A01" is legacy regardless of model name.
      if (deviceInfo != null && "HW-A01".equals(deviceInfo.getDeviceId())) {
        return true;
      }
    }

    // Otherwise an air cleaner is legacy unless its model name, read as hex, is 6 or above
    if ("AIR_CLEANER".equals(category2)) {
      try {
        // Example: model name "0A" parses to 10, so not legacy; "5" or unparseable text such as
        // "X1" counts as legacy.
        if (Integer.parseInt(getModelName(), 16) >= 6) {
          return false;
        }
      } catch (NumberFormatException e) { }

      return true;
    }

    return false;
  }

  @Override
  public boolean isSupported() {
    return enabledFlag;
  }

  @Override
  public boolean isSupportedAndComplete() {
    // Needs both the supported flag and non-empty makerCode and modelSuffix.
    return enabledFlag && !isIncomplete();
  }

  @Override
  public boolean hasExtraData() {
    // Only a missing holder is treated as false; otherwise the id's length decides.
    if (boxId == null) return false;
    String id = boxId.getBoxId();
    return id.length() != 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Every write here has a matching read at the same position in the Parcel constructor; adding
    // or moving a field means changing both.
    dest.writeString(manufacturer2);
    dest.writeString(productName2);
    dest.writeInt(deviceType);
    dest.writeString(group);
    dest.writeString(subGroup);
    dest.writeString(family);
    dest.writeString(category2);
    dest.writeString(macAddress.toString());
    dest.writeString(productCode);
    dest.writeString(modelCode2);
    dest.writeString(makerCode);
    dest.writeString(modelSuffix);
    dest.writeInt(revision2);
    dest.writeString(version);
    dest.writeString(manufactureYear2);
    // Booleans travel as 1/0 ints and are read back by comparing with 1.
    dest.writeInt(enabledFlag?1:0);
    dest.writeInt(secondaryFlag?1:0);
    dest.writeString(boxId == null ? null : boxId.getBoxId());
    dest.writeByteArray(rawBytes);
    dest.writeString(tag);
    dest.writeStringArray(extras);
    dest.writeString(extraText);
  }

  /**
   * Rebuilds from writeToParcel's sequence. deviceInfo is set to null, and the frames, label and
   * status keep their defaults because they were never written.
   */
  private AirConDeviceInfo(Parcel in) {
    manufacturer2 = in.readString();
    productName2 = in.readString();
    deviceType = in.readInt();
    group = in.readString();
    subGroup = in.readString();
    family = in.readString();
    category2 = in.readString();
    macAddress = new MacAddress(in.readString());
    productCode = in.readString();
    modelCode2 = in.readString();
    makerCode = in.readString();
    modelSuffix = in.readString();
    revision2 = in.readInt();
    version = in.readString();
    manufactureYear2 = in.readString();
    enabledFlag = (in.readInt() == 1);
    secondaryFlag = (in.readInt() == 1);
    boxId = new BoxId(in.readString());
    rawBytes = in.createByteArray();
    tag = in.readString();
    deviceInfo = null;
    extras = in.createStringArray();
    extraText = in.readString();
  }

  @Override
  public void setActive(boolean active) {
    secondaryFlag = active;
  }

  @Override
  public void setSupported(boolean enabled) {
    enabledFlag = enabled;
  }

  private EchonetFrame parseFrame(byte[] body) {
    // Returns null when decodeBody reports a non-zero result; both callers treat null as nothing
    // to read.
    EchonetFrame echonetFrame = new EchonetFrame((short) 0);
    if (echonetFrame.decodeBody(body) != 0) {
      return null;
    }
    return echonetFrame;
  }
}
