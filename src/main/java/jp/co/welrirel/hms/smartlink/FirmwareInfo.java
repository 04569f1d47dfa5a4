/*
 * Holds one firmware entry as five strings and carries it between Android components as a
 * Parcelable. The Parcel constructor reads the strings back in the order writeToParcel writes
 * them: model, version, url, eoj, year.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ファームウェア情報ファイルの 1 件 (型番、バージョン、イメージの URI、EOJ、年式)。
 */
public class FirmwareInfo implements Parcelable {
    private String model;
    private String version;
    private String url;
    private String eoj;
    private String year;

    public FirmwareInfo(String model, String version, String url, String eoj, String year) {
        this.model = model;
        this.version = version;
        this.url = url;
        this.eoj = eoj;
        this.year = year;
    }

    protected FirmwareInfo(Parcel in) {
        // Java evaluates these arguments left to right, so the read order matches writeToParcel.
        // Adding a field means adding it at the same position in both places.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getEoj() {
        return eoj;
    }

    public String getYear() {
        return year;
    }

    /** 保存するファイル名: URI の最後の部分 */
    public String getFileName() {
        // Takes the text after the last slash, so "a/b/fw.bin" gives "fw.bin". With no slash,
        // lastIndexOf returns -1 and the whole url comes back.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(model);
        dest.writeString(version);
        dest.writeString(url);
        dest.writeString(eoj);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<FirmwareInfo> CREATOR = new Parcelable.Creator<FirmwareInfo>() {
        @Override
        public FirmwareInfo createFromParcel(Parcel in) {
            return new FirmwareInfo(in);
        }

        @Override
        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };
}
