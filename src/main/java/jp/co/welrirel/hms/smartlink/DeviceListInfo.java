/*
 * Carries an id plus parallel arrays of names and levels through an Android Parcel, on top of the
 * fields FirmwareInfo already writes.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceListInfo extends FirmwareInfo implements Parcelable {
    private String[] names = new String[6];
    private int[] levels = new int[6];
    /**
     * Passes the id and four empty strings to FirmwareInfo, then keeps the caller's arrays in
     * place of the six-slot defaults, so the getters hand back those same arrays.
     */
    public DeviceListInfo(String id, String[] names, int[] levels){
        super(id, "", "", "", "");

        this.names = names;
        this.levels = levels;
    }
    public int[] getLevels() {
        return levels;
    }

    public String[] getNames() {
        return names;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order matters: superclass data first, then names, then levels. The Parcel constructor reads
     * them back in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(this.names);
        dest.writeIntArray(this.levels);
    }

    DeviceListInfo(Parcel in) {
        super(in);
        this.names = in.createStringArray();
        this.levels = in.createIntArray();

    }

    public static final Parcelable.Creator<DeviceListInfo> CREATOR = new Parcelable.Creator<DeviceListInfo>() {
        @Override
        public DeviceListInfo createFromParcel(Parcel in) {
            return new DeviceListInfo(in);
        }

        @Override
        public DeviceListInfo[] newArray(int size) {
            return new DeviceListInfo[size];
        }
    };


}
