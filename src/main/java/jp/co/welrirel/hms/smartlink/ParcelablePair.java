package jp.co.welrirel.hms.smartlink;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.welrirel.hms.smartlink.api.BoxId;

public class ParcelablePair implements Parcelable {

    protected BoxId value;

    protected String label;

    /**
     * Starts with an empty value and label, so setValue never meets a null BoxId.
     */
    public ParcelablePair(){
        this.value = new BoxId("");
        this.label = "";

    }

    private ParcelablePair(Parcel source){
        this.value = new BoxId(source.readString());
        this.label = source.readString();
    }

    /**
     * Changes the string inside the existing BoxId instead of replacing the BoxId object.
     */
    public void setValue(String value) {
        this.value.setBoxId(value);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value.getBoxId());
        dest.writeString(this.label);
    }
    public static final Parcelable.Creator<ParcelablePair> CREATOR =
        new Parcelable.Creator<ParcelablePair>() {
            @Override
            public ParcelablePair createFromParcel(Parcel source) {
                return new ParcelablePair(source);
            }

            @Override
            public ParcelablePair[] newArray(int size) {
                return new ParcelablePair[size];
            }
        };
}
