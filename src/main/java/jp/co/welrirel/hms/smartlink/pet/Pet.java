/*
 * Holds a pet's profile, passes it between Android components as a Parcelable, and converts it to
 * JSON. Sex and kind are stored as strings but can also be read or set as 0/1 indexes, and the
 * index methods translate between the two forms.
 */
package jp.co.welrirel.hms.smartlink.pet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Pet implements Parcelable {

    public static final Parcelable.Creator<Pet> CREATOR = new Parcelable.Creator<Pet>() {
        public Pet createFromParcel(Parcel in) {
            return new Pet(in);
        }

        public Pet[] newArray(int size) {
            return new Pet[size];
        }
    };
    /**
     * No setter is declared, so a Pet built with the public constructor keeps 0 here.
     */
    long createdAt = 0;

    private int age = 0;

    private String name = null;

    private String sex = "male";

    private String kind = "dog";

    private String variety = null;

    public Pet() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them (long, int, then name, kind, sex,
     * variety); swapping two reads would swap their values.
     */
    private Pet(Parcel in) {
        createdAt = in.readLong();
        age = in.readInt();
        name = in.readString();
        kind = in.readString();
        sex = in.readString();
        variety = in.readString();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    /**
     * Any kind other than exactly "dog" gives 1, so "cat" and unknown strings both map to 1.
     */
    public int getKindIndex() {
        if (kind.compareTo("dog") == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSexIndex() {
        if (sex.compareTo("male") == 0) {
            return 0;
        }
        return 1;
    }

    public String getSex() {
        return sex;
    }

    public String getVariety() {
        return variety;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setKindIndex(int index) {
        // Every index other than 0 becomes "cat"; for example, 2 also gives "cat".
        this.kind = (index == 0 ? "dog" : "cat");
    }

    public void setSexIndex(int index) {
        this.sex = (index == 0 ? "male" : "female");
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setVariety(String variety) {
        this.variety = variety;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg) {
        dest.writeLong(createdAt);
        dest.writeInt(age);
        dest.writeString(name);
        dest.writeString(kind);
        dest.writeString(sex);
        dest.writeString(variety);
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("kind", kind);
            // Variety falls back to "" so its key is always present; age and createdAt are not
            // exported.
            jsonObject.put("variety", variety != null ? variety : "");
            jsonObject.put("sex", sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
